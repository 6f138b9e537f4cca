/*
 * Adds select fields, filters and an optional page to the scenario and model address, and
 * CheckDBServiceHelper.queryDataSet turns all of it into one data set query.
 */
package kd.epm.epdm.business.check.model.ddl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * Query on one model of a check scenario.
 */
public class CheckBizModelQueryParam extends CheckBizModelMultParam {
    /**
     * A LinkedHashSet keeps insertion order, which becomes the column order of the select list,
     * and drops repeated keys.
     */
    private Set<String> selectFieldKeys = new LinkedHashSet<>();
    private List<QFilter> filters = new ArrayList<>();
    /**
     * Null means no paging, and queryDataSet then returns every matching row.
     */
    private BizDataModelRequest.Pager paper;

    public CheckBizModelQueryParam(Long sceneId, CheckMainModelTypeEnum modelType) {
        super(sceneId, modelType);
    }

    public Set<String> getSelectFieldKeys() {
        return selectFieldKeys;
    }

    public void setSelectFieldKeys(Set<String> selectFieldKeys) {
        this.selectFieldKeys = selectFieldKeys;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public BizDataModelRequest.Pager getPaper() {
        return paper;
    }

    public void setPaper(BizDataModelRequest.Pager paper) {
        this.paper = paper;
    }
}
