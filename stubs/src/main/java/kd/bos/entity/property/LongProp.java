// Host stand-in: a long field.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
    }

    public LongProp(String name) {
        super(name, Long.class, 0L);
    }

    protected LongProp(String name, Class<?> type, Object defaultValue) {
        super(name, type, defaultValue);
    }
}
