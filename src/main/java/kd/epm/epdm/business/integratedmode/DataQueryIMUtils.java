/*
 * Works with integrated models that are not deployed. It fetches all rows of an analysis's model
 * by running the model's designed flow through IntegratedModeHelper, and it adds the model's
 * output fields that a field tree list does not yet have as new root entries.
 */
package kd.epm.epdm.business.integratedmode;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;

/** Query of an analysis over an integrated model that is not deployed: the model's flow is run. */
public final class DataQueryIMUtils {

    private DataQueryIMUtils() {
    }

    /** All rows of the analysis's undeployed integrated model. */
    public static List<JSONObject> query(DynamicObject analysis) {
        // No filter, a page size of Integer.MAX_VALUE and page 1 (offset 0) make the flow query
        // return every row in one call; item2 of the result holds the rows and the column list is
        // dropped.
        return IntegratedModeHelper.get()
                .query(IntegratedModeUtils.getUiData(analysis.getLong("model_id")), null, Integer.MAX_VALUE, 1)
                .getData().item2;
    }

    /**
     * Adds the output fields of an undeployed integrated model (its design's "fields": field, label, data_type) that
     * the list lacks, as root items of the field tree.
     */
    public static void getFields(long dataModelId, List<Map<String, Object>> list) {
        JSONArray fields = DataModelServiceHelper.get().getDataModelFields((Object) dataModelId);
        Set<Object> have = new HashSet<>();
        // Existing entries are matched by "fullnumber", and new entries set fullnumber to the
        // field number, so both old and new entries block duplicates.
        list.forEach(f -> have.add(f.get("fullnumber")));
        for (Object o : fields) {
            JSONObject f = (JSONObject) o;
            // Set.add returns false for a number already seen, which skips fields already listed
            // and any field that repeats in the model's field list.
            if (have.add(f.getString("field"))) {
                Map<String, Object> item = new HashMap<>(16);
                // A fresh id for each new entry, and pid 0 makes it a root of the tree.
                item.put("id", ID.genLongId());
                item.put("pid", 0L);
                item.put("field", f.getString("field"));
                item.put("label", f.getString("label"));
                item.put("fulllabel", f.getString("label"));
                item.put("fullnumber", f.getString("field"));
                item.put("srcfield", f.getString("field"));
                item.put("data_type", f.getString("data_type"));
                list.add(item);
            }
        }
    }
}
