// Host stand-in: a form operation.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
}
