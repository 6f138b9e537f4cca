// Host stand-in: a big integer field.
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
    public BigIntProp() {
    }

    public BigIntProp(String name) {
        super(name, Long.class, 0L);
    }

    protected BigIntProp(String name, Class<?> type, Object defaultValue) {
        super(name, type, defaultValue);
    }
}
