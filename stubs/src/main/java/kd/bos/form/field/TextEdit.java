// Host stand-in: a text field.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
