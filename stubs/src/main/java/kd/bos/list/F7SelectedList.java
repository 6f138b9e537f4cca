// Host stand-in: the list of items picked in a tree list F7.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.host.Out;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();
    private final List<String> shown = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeAllListeners.add(listener);
    }

    /** Appends the items to those shown and prints all shown. */
    public void addItems(List<ValueTextItem> items) {
        for (ValueTextItem item : items) {
            shown.add(item.getValue());
        }
        Out.line("value", key + " " + shown);
    }

    public void removeAllItems() {
        shown.clear();
    }

    /** Removes one item (null: all) as the front end does. */
    public void remove(Object param) {
        for (F7SelectedListRemoveListener l : new ArrayList<>(param == null ? removeAllListeners : removeListeners)) {
            l.RemoveClick(new F7SelectedListRemoveEvent(this, param));
        }
    }
}
