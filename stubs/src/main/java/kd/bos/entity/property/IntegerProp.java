// Host stand-in: an integer field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
    }

    public IntegerProp(String name) {
        super(name, Integer.class, 0);
    }

    protected IntegerProp(String name, Class<?> type, Object defaultValue) {
        super(name, type, defaultValue);
    }
}
