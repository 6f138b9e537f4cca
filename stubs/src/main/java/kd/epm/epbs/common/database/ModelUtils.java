// Stand-in for the maker's shared library: checks of data-model resources and field names.
package kd.epm.epbs.common.database;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public final class ModelUtils {

    private ModelUtils() {
    }

    /** The JSON of the resource's "details" (sql, sql_tag, fields); fields is never null. */
    public static JSONObject getDataModelDetails(DynamicObject resource) {
        Object text = resource == null ? null : resource.get("details");
        JSONObject details = text == null || text.toString().isEmpty() ? new JSONObject() : JSON.parseObject(text.toString());
        if (details.getJSONArray("fields") == null) {
            details.put("fields", new JSONArray());
        }
        return details;
    }

    /** A field name starts with a letter or underscore, then letters, digits or underscores. */
    public static void validityField(String field) {
        if (field == null || !field.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段名“%s”不合法：只能包含字母、数字和下划线，且不能以数字开头。",
                    "ModelUtils_0", "epm-epbs-common"), field));
        }
    }
}
