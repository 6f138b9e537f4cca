/*
 * Turns a data model's nested field JSON into a flat tree list for the ETL field selector and
 * moves that list into grid rows. addFields walks the JSON depth-first. parseJSONArray can prune
 * the result to the requested fields and their ancestors. fillData copies items into rows, and
 * showFieldSelectorForm opens the selector form with its parameters.
 */
package kd.epm.epdm.business.etl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;

/**
 * Field trees of data models for the ETL field selector.
 */
public class EtlFieldSelectFormPluginHelper {

    private EtlFieldSelectFormPluginHelper() {
    }

    /**
     * @return the data model's fields as tree items (id, pid, field, label, fulllabel, fullnumber, data_type,
     *         is_required, srcfield), only those of filterList and their parents when it is given; a mutable list
     */
    public static List<Map<String, Object>> getFieldsByDataModel(long dataModelId, List<String> selectList,
            List<String> filterList) {
        return parseJSONArray(DataModelServiceHelper.get().getDataModelFields((Object) dataModelId), selectList,
                filterList, null);
    }

    /**
     * @return the fields of a JSON array (field, label, data_type, is_required, fields) as tree items, only those of
     *         filterList and their parents when it is given
     */
    public static List<Map<String, Object>> parseJSONArray(JSONArray fields, List<String> selectList,
            List<String> filterList, Object unused) {
        List<Map<String, Object>> list = new ArrayList<>();
        // Top-level items get pid 0 and no number or label prefix.
        addFields(list, fields, 0L, "", "");
        if (filterList != null) {
            Set<Object> parents = new HashSet<>();
            // Walks backwards. An item's descendants always come after it, so by the time a parent
            // is reached, each kept child has already put the parent's id into parents. With items
            // 1 a, 2 a.b (pid 1), 3 c and filterList [a.b]: c is removed, a.b is kept and adds 1,
            // and then a is kept as its parent.
            for (int i = list.size() - 1; i >= 0; i--) {
                Map<String, Object> f = list.get(i);
                if (filterList.contains(String.valueOf(f.get("fullnumber"))) || parents.contains(f.get("id"))) {
                    parents.add(f.get("pid"));
                } else {
                    list.remove(i);
                }
            }
        }
        return list;
    }

    /**
     * Writes the items into the grid rows of the same position, each key into the column of that name.
     */
    public static void fillData(List<Map<String, Object>> items, DynamicObjectCollection rows) {
        // Stops at the shorter of the two lists; extra items or rows are left alone.
        for (int i = 0; i < items.size() && i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            for (Map.Entry<String, Object> e : items.get(i).entrySet()) {
                // The item's id is only its tree position, so it never overwrites the row's id;
                // keys with no matching column are skipped.
                if (!"id".equals(e.getKey()) && row.getDataEntityType().getProperties().containsKey(e.getKey())) {
                    row.set(e.getKey(), e.getValue());
                }
            }
        }
    }

    /**
     * Opens the field selector on the data model's fields; it answers under actionId with customData {"$row": row}.
     */
    public static void showFieldSelectorForm(AbstractFormPlugin plugin, IDataModel model, long dataModelId,
            List<String> selectList, String actionId, List<String> filterList, List<String> chooseList, int row,
            String caption) {
        Map<String, Object> params = new HashMap<>(8);
        params.put("resourceId", dataModelId);
        Map<String, Object> customData = new HashMap<>(4);
        // The row index travels in customData, so the answer under actionId can be matched to that
        // row.
        customData.put("$row", row);
        params.put("customData", customData);
        params.put("selectList", selectList);
        params.put("filterList", filterList);
        params.put("chooseList", chooseList);
        FormOpener.showForm(plugin, "epdm_etl_field_select", caption == null ? "" : caption, params, actionId);
    }

    private static void addFields(List<Map<String, Object>> list, JSONArray fields, long pid, String parentNumber,
            String parentLabel) {
        for (Object o : fields) {
            JSONObject f = (JSONObject) o;
            Map<String, Object> item = new HashMap<>(16);
            // Ids are preorder positions counting up from 1, so a parent's id is always smaller
            // than its descendants' ids.
            long id = list.size() + 1L;
            // Numbers and labels join the path with dots: field b under a gives fullnumber a.b.
            String number = parentNumber + f.getString("field");
            String label = parentLabel + f.getString("label");
            item.put("id", id);
            item.put("pid", pid);
            item.put("field", f.getString("field"));
            item.put("label", f.getString("label"));
            item.put("fulllabel", label);
            item.put("fullnumber", number);
            item.put("srcfield", number);
            item.put("data_type", f.getString("data_type"));
            // Only an explicit true counts; a missing or false flag gives false.
            item.put("is_required", Boolean.TRUE.equals(f.getBoolean("is_required")));
            item.put("is_primary_key", Boolean.TRUE.equals(f.getBoolean("is_primary_key")));
            list.add(item);
            JSONArray children = f.getJSONArray("fields");
            if (children != null) {
                // Children get this item's id as pid, and its full number and label plus a dot as
                // their prefix.
                addFields(list, children, id, number + ".", label + ".");
            }
        }
    }
}
