// Host stand-in: the rows of a report list.
package kd.bos.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IReportListModel {
    int getRowCount();

    DynamicObjectCollection getRowData(int start, int count, boolean all);
}
