// Host stand-in: a grid control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {
    protected final EntryState entryState = new EntryState();
    protected final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public EntryState getEntryState() {
        return entryState;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int[] rows, int focus) {
        entryState.setSelectedRows(rows);
        entryState.setFocusRow(focus);
    }

    public void clearSelection() {
        entryState.setSelectedRows(new int[0]);
    }

    public void hyperLinkClick(String fieldName, int row) {
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }
}
