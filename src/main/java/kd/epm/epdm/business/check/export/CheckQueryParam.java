/*
 * Holds the inputs of one check report export as a mutable, serializable bean: scenario and period
 * ids, the picked row ids, the report type, a query filter, a sort string and the fields to write
 * out. All fields start as null and nothing is validated here.
 */
package kd.epm.epdm.business.check.export;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.epm.epdm.common.check.enums.ReportType;

/**
 * Input of the export of a check report.
 */
public class CheckQueryParam implements Serializable {
    /**
     * Fixed at 1; changing it makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    private Long scenarioId;
    private Long periodId;
    /**
     * Stored by reference: the setter keeps the caller's list, so later changes to that list show
     * through here, and the same holds for exportFields.
     */
    private List<Long> selectedIds;
    private ReportType reportType;
    private QFilter filter;
    private String orderBy;
    private List<String> exportFields;

    public Long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(Long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public List<Long> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(List<Long> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public ReportType getReportType() {
        return reportType;
    }

    public void setReportType(ReportType reportType) {
        this.reportType = reportType;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public List<String> getExportFields() {
        return exportFields;
    }

    public void setExportFields(List<String> exportFields) {
        this.exportFields = exportFields;
    }
}
