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

    /** The cube of a business model of the app (its "cube"). */
    public static String getAppCube(String app, DynamicObject model, DynamicObject bizModel) {
        return bizModel == null || !bizModel.getDynamicObjectType().getProperties().containsKey("cube")
                ? null : bizModel.getString("cube");
    }

    /** The cube of a business model given by model show number and business-model number, as the app's open API answers. */
    public static CustomApiResult<Object> getAppCubeByOpenApi(String app, String modelNum, String bizModelNum,
            DynamicObject link) {
        for (DynamicObject model : Store.query("epm_model", new QFilter("shownumber", "=", modelNum))) {
            for (DynamicObject biz : Store.query("emr_bizmodel", new QFilter("model", "=", model.getLong("id")),
                    new QFilter("number", "=", bizModelNum))) {
                Map<String, Object> data = new HashMap<>();
                data.put("cube", biz.getString("cube"));
                return CustomApiResult.success(data);
            }
        }
        return CustomApiResult.fail("404", ResManager.loadKDString("未找到业务模型。", "DataModelHelper_0", "epm-epbs-business"));
    }
}
