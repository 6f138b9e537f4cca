// Host stand-in: a toolbar.
package kd.bos.form.control;

public class Toolbar extends Control {
}
