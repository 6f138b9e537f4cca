// Host stand-in: the batch state of a report queried batch by batch.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.Row;

public interface IReportBatchQueryInfo {
    List<Row> getCurrentBatchRows();

    void setCountPerBatch(int count);

    void setMaxRowCountCached(int count);
}
