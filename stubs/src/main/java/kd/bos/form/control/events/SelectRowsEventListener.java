// Host stand-in: the row selection listener.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    default void selectRowsChange(SelectRowsEvent e) {
    }
}
