// Host stand-in: a multi-select basedata field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
