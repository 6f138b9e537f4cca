// Host stand-in: an entry grid.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;

public class EntryGrid extends AbstractGrid {
    private final List<CellClickListener> cellListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectListeners = new ArrayList<>();

    public void addCellClickListener(CellClickListener listener) {
        cellListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowListeners.add(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectListeners.add(listener);
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    /**
     * The body is empty in this stub, so the column, property and value are ignored and nothing
     * changes, unlike the platform's grid, which applies the property to that column on the
     * client.
     */
    public void setColumnProperty(String column, String property, Object value) {
    }

    /** The user checks the rows "0,2" (all others unchecked): selects them and runs the select-rows listeners. */
    public void selectByUser(String rows) {
        List<Integer> list = new ArrayList<>();
        for (String r : rows.split(",")) {
            list.add(Integer.parseInt(r.trim()));
        }
        selectRows(list.stream().mapToInt(Integer::intValue).toArray(), list.get(list.size() - 1));
        for (SelectRowsEventListener l : new ArrayList<>(selectListeners)) {
            l.selectRowsChange(new SelectRowsEvent(this, new ArrayList<>(list)));
        }
    }

    /** A cell click: selects the row, then runs the cell and row click listeners. */
    public void cellClick(String fieldKey, int row) {
        selectRows(row);
        if (view != null && view.getModel() != null) {
            view.getModel().setEntryCurrentRowIndex(key, row);
        }
        for (CellClickListener l : new ArrayList<>(cellListeners)) {
            l.cellClick(new CellClickEvent(this, fieldKey, row));
        }
        for (RowClickEventListener l : new ArrayList<>(rowListeners)) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
        for (SelectRowsEventListener l : new ArrayList<>(selectListeners)) {
            l.selectRowsChange(new SelectRowsEvent(this, new ArrayList<>(Arrays.asList(row))));
        }
    }
}
