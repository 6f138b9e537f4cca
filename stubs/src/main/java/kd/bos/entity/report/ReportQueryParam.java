// Host stand-in: the parameters of a report query (custom params, filter, sort, batch state).
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;

public class ReportQueryParam implements Serializable {
    private Map<String, Object> customParam = new HashMap<>();
    private FilterInfo filter = new FilterInfo();
    private String sortInfo;
    private final BatchInfo batchInfo = new BatchInfo();

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }

    public IReportBatchQueryInfo byBatchInfo() {
        return batchInfo;
    }

    /** The batch state: the rows of the current batch are set by whoever runs the query. */
    public static class BatchInfo implements IReportBatchQueryInfo, Serializable {
        private List<Row> currentBatchRows = new ArrayList<>();
        private int countPerBatch = 1000;
        private int maxRowCountCached;

        @Override
        public List<Row> getCurrentBatchRows() {
            return currentBatchRows;
        }

        public void setCurrentBatchRows(List<Row> rows) {
            this.currentBatchRows = rows;
        }

        @Override
        public void setCountPerBatch(int count) {
            this.countPerBatch = count;
        }

        public int getCountPerBatch() {
            return countPerBatch;
        }

        @Override
        public void setMaxRowCountCached(int count) {
            this.maxRowCountCached = count;
        }

        public int getMaxRowCountCached() {
            return maxRowCountCached;
        }
    }
}
