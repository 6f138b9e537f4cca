/*
 * Holds the inputs for fetching check report data: the scenario and period as Long/String pairs,
 * the report type, a list of query filters, an order-by string, the column-building parameter and
 * paging settings. It is a plain serializable carrier. Every field is set and read through a
 * matching getter and setter, with no validation or derived values.
 */
package kd.epm.epdm.formplugin.check.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.common.check.enums.ReportType;
import kd.sdk.epm.epml.check.reportform.colmn.CheckCreateColumnParam;

/**
 @description: 核对报表 -取数参数
 */
public class CheckReportQueryParam implements Serializable {
    private Pair<Long, String> scenarioPair;
    private Pair<Long, String> periodPair;
    private ReportType reportType;
    /**
     * Starts as an empty mutable list, so filters can be added to it without calling the setter.
     * setFilters replaces the list outright and stores whatever is passed, including null.
     */
    private List<QFilter> filters = new ArrayList<>(16);
    private String orderBy;
    private CheckCreateColumnParam createColumnParam;

    // 分页参数
    private int pageLength = 20;
    /**
     * Paging defaults to page 1 with 20 rows per page. The setters accept any int, including zero
     * or negative values, without checking.
     */
    private int curPage = 1;

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public CheckCreateColumnParam getCreateColumnParam() {
        return createColumnParam;
    }

    public void setCreateColumnParam(CheckCreateColumnParam createColumnParam) {
        this.createColumnParam = createColumnParam;
    }

    public ReportType getReportType() {
        return reportType;
    }

    public void setReportType(ReportType reportType) {
        this.reportType = reportType;
    }

    public Pair<Long, String> getScenarioPair() {
        return scenarioPair;
    }

    public void setScenarioPair(Pair<Long, String> scenarioPair) {
        this.scenarioPair = scenarioPair;
    }

    public Pair<Long, String> getPeriodPair() {
        return periodPair;
    }

    public void setPeriodPair(Pair<Long, String> periodPair) {
        this.periodPair = periodPair;
    }

    public void setPageLength(int pageLength) {
        this.pageLength = pageLength;
    }

    public void setCurPage(int curPage) {
        this.curPage = curPage;
    }

    public int getPageLength() {
        return pageLength;
    }

    public int getCurPage() {
        return curPage;
    }

}
