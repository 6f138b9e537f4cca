// Host stand-in: a large text field.
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
    public LargeTextProp() {
    }

    public LargeTextProp(String name) {
        super(name, String.class, "");
    }

    protected LargeTextProp(String name, Class<?> type, Object defaultValue) {
        super(name, type, defaultValue);
    }
}
