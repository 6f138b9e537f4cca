// Stand-in for the maker's shared library: the business-model link of a data model.
package kd.epm.epbs.business.integratedmode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class mdModelExt {

    public static mdModelExt get() {
        return new mdModelExt();
    }

    /** {modelId, busModelId, app} as kept in the data model's details; null when it has none. */
    public JSONObject queryDataModelBizExt(long dataModelId) {
        DynamicObject dm = Store.load(IntegratedModeUtils.DM, dataModelId);
        String details = dm == null ? null : dm.getString("details");
        JSONObject json = details == null || details.isEmpty() ? new JSONObject() : JSON.parseObject(details);
        JSONObject ext = new JSONObject();
        if (json.containsKey("modelId")) {
            ext.put("modelId", json.get("modelId"));
            ext.put("busModelId", json.containsKey("busModelId") ? json.get("busModelId") : json.get("bizModelId"));
            ext.put("app", json.getString("app"));
        }
        return ext.isEmpty() ? null : ext;
    }
}
