// Host stand-in: a check box field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
    }

    public BooleanProp(String name) {
        super(name, Boolean.class, Boolean.FALSE);
    }

    protected BooleanProp(String name, Class<?> type, Object defaultValue) {
        super(name, type, defaultValue);
    }
}
