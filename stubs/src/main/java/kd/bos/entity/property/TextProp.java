// Host stand-in: a text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
    }

    public TextProp(String name) {
        super(name, String.class, "");
    }

    protected TextProp(String name, Class<?> type, Object defaultValue) {
        super(name, type, defaultValue);
    }
}
