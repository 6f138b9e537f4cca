// Stand-in for the maker's shared library: data models, their main model rows and the cubes of other apps' models.
package kd.epm.epbs.business.datamodel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.host.Store;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;

public final class DataModelHelper {

    private DataModelHelper() {
    }

    /** data model id -> id of its main model row (epdm_datamodel); models without one are left out. */
    public static Map<Long, Long> getDataModelMainIdMap(List<Long> dataModelIds) {
        Map<Long, Long> map = new LinkedHashMap<>();
        for (DynamicObject row : Store.query("epdm_datamodel", new QFilter("datamodel", "in", dataModelIds))) {
            map.putIfAbsent(row.getLong("datamodel"), row.getLong("id"));
        }
        return map;
    }

    /** The cube of the app's chosen model: of its business model (emr, bgmd) or of the model row itself (cm, rpt). */
    public static String getAppCube(String app, DynamicObject model, DynamicObject bizModel) {
        return model == null || bizModelEntity(app) != null && bizModel == null ? null
                : cube(app, new QFilter("id", "=", model.getLong("id")), bizModel == null ? null : new QFilter("id", "=", bizModel.getLong("id")));
    }

    /** The cube of the app's model given by model show number and business-model number, as the app's open API answers. */
    public static CustomApiResult<Object> getAppCubeByOpenApi(String app, String modelNum, String bizModelNum,
            DynamicObject link) {
        String cube = cube(app, new QFilter("shownumber", "=", modelNum), new QFilter("number", "=", bizModelNum));
        if (cube != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("cube", cube);
            return CustomApiResult.success(data);
        }
        return CustomApiResult.fail("404", ResManager.loadKDString("未找到业务模型。", "DataModelHelper_0", "epm-epbs-business"));
    }

    private static String bizModelEntity(String app) {
        return "emr".equals(app) ? "emr_bizmodel" : "bgmd".equals(app) ? "eb_businessmodel" : null;
    }

    private static String cube(String app, QFilter modelFilter, QFilter bizModelFilter) {
        String bizEntity = bizModelEntity(app);
        for (DynamicObject model : Store.query("epm_model", modelFilter)) {
            if (bizEntity == null) {
                return model.getString("cube");
            }
            for (DynamicObject biz : Store.query(bizEntity, new QFilter("model", "=", model.getLong("id")), bizModelFilter)) {
                return biz.getString("cube");
            }
        }
        return null;
    }
}
