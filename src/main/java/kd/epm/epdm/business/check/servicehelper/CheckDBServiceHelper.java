/*
 * Resolves a scenario and model type to the model's entity through the scenario route, then
 * queries, counts or updates that entity's rows. queryDataSet is the only query path:
 * batchQueryDetailDataSet builds a fresh parameter and calls it.
 */
package kd.epm.epdm.business.check.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.model.ddl.IFormRouteBean;
import kd.epm.epdm.business.check.util.CheckDBUtil;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * Reads and writes the rows of the models of a check scenario.
 */
public class CheckDBServiceHelper {
    /**
     * Balance rows in a fixed order: their ids follow which pool thread stored first, while the rows
     * of one org and template are stored together.
     */
    public static final String BALANCE_ORDER = "fentity,checktmpl,id";

    public static String getFormNum(Long sceneId, CheckMainModelTypeEnum type) {
        // The route is loaded again on every call, once per query, count or update.
        IFormRouteBean route = CheckDBUtil.searchFormRouteBean(CheckSceneServiceHelper.loadSceneRoute(sceneId), type);
        return route.getFormNum();
    }

    public static DataSet queryDataSet(CheckBizModelQueryParam param) {
        String formNum = getFormNum(param.getSceneId(), param.getModelType());
        // Select keys are joined in set order; balance rows sort by BALANCE_ORDER and all other
        // models by id, so pages are cut from a stable order.
        DataSet ds = QueryServiceHelper.queryDataSet("check", formNum, String.join(",", param.getSelectFieldKeys()),
                param.getFilters().toArray(new QFilter[0]), param.getModelType() == CheckMainModelTypeEnum.BALANCE ? BALANCE_ORDER : "id");
        BizDataModelRequest.Pager pager = param.getPaper();
        if (pager != null) {
            // Pages are 1-based: curPage 3 with pageLength 50 gives range(100, 50), which is rows
            // 100 to 149.
            ds = ds.range((pager.getCurPage() - 1) * pager.getPageLength(), pager.getPageLength());
        }
        return ds;
    }

    public static DataSet batchQueryDetailDataSet(String keyField, List<?> ids, CheckBizModelQueryParam param) {
        // Works on a new parameter so that the caller's filter list is not extended; no page is
        // copied, so all matching rows come back.
        CheckBizModelQueryParam p = new CheckBizModelQueryParam(param.getSceneId(), param.getModelType());
        p.getSelectFieldKeys().addAll(param.getSelectFieldKeys());
        p.getFilters().addAll(param.getFilters());
        p.getFilters().add(new QFilter(keyField, "in", ids));
        return queryDataSet(p);
    }

    public static int count(Long sceneId, CheckMainModelTypeEnum type, List<QFilter> filters) {
        // Loads the id of each matching row and returns how many there are.
        return QueryServiceHelper.query(getFormNum(sceneId, type), "id", filters.toArray(new QFilter[0])).size();
    }

    public static void update(CheckBizModelMultParam param, Map<String, Object> fieldValues, QFilter filter) {
        String formNum = getFormNum(param.getSceneId(), param.getModelType());
        DynamicObject[] rows = BusinessDataServiceHelper.load(formNum, "id," + String.join(",", fieldValues.keySet()), filter.toArray());
        List<DynamicObject> changed = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            // Character values are stored as trimmed strings, so ' ' becomes an empty string;
            // other values go in unchanged. Every loaded row is saved, whether or not a value
            // differed.
            fieldValues.forEach((k, v) -> row.set(k, v instanceof Character ? String.valueOf(v).trim() : v));
            changed.add(row);
        }
        // No matching rows means no save call.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
