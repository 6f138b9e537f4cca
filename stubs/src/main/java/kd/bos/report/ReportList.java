// Host stand-in: the list control of a report.
package kd.bos.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.AbstractGrid;
import kd.bos.host.HostView;
import kd.bos.host.Out;

public class ReportList extends AbstractGrid {
    private List<DynamicObject> rows = new ArrayList<>();

    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
        Out.line("list", key + " " + rows.size() + " rows");
        for (DynamicObject row : rows) {
            Out.line("list", HostView.describe(row));
        }
    }

    public IReportListModel getReportModel() {
        return new IReportListModel() {
            @Override
            public int getRowCount() {
                return rows.size();
            }

            @Override
            /** The rows in the range; with selectedOnly, only the selected ones (row numbers from 1). */
            public DynamicObjectCollection getRowData(int start, int count, boolean selectedOnly) {
                DynamicObjectCollection data = new DynamicObjectCollection(
                    rows.isEmpty() ? null : rows.get(0).getDynamicObjectType(), null);
                int[] selected = getEntryState().getSelectedRows();
                for (int i = start; i < rows.size() && i < start + count; i++) {
                    final int n = i + 1;
                    if (!selectedOnly || selected != null && Arrays.stream(selected).anyMatch(r -> r == n)) {
                        data.add(rows.get(i));
                    }
                }
                return data;
            }
        };
    }

    public int getTotalRecords() {
        return rows.size();
    }

    /** Runs the report's query again. */
    public void refresh() {
        ((HostView) view).queryReport(this);
    }
}
