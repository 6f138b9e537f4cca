/*
 * Gives data-model services over the integration resources (iscx_resource) and the EPM data models
 * through a single shared instance. Most methods start from queryDataModel, read its "details" or
 * "bizext" JSON, and turn it into field lists, label maps or an MDModel. Other methods build
 * filters and a catalog tree, or read property types from entity metadata.
 */
package kd.epm.epdm.business.datamodel.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.business.datamodel.bean.DataModelBean;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epbs.common.enums.epdm.CataLogPresetEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;

/**
 * Data-model services over the integration resources.
 */
public class DataModelServiceHelper {
    /** Data models kept out of the data-model list: the ClickHouse multi-dimensional data. */
    public static Long[] CkFilterEntity = new Long[]{DataModelPresetEnum.T_BCM_MDDATA.getId()};
    /**
     * Single shared instance returned by get(); the class keeps no state of its own.
     */
    private static final DataModelServiceHelper INSTANCE = new DataModelServiceHelper();

    public static DataModelServiceHelper get() {
        return INSTANCE;
    }

    /**
     * @return the filter on data models made by EPM
     */
    public QFilter getEPMFilter() {
        return new QFilter("source_app", "=", "epm");
    }

    public QFilter getEPMFilter(String billFormId) {
        // Only epdm_dm and iscx_resource lists are limited to EPM models; for any other form, the
        // "id is not null" filter matches every row.
        return "epdm_dm".equals(billFormId) || "iscx_resource".equals(billFormId) ? getEPMFilter() : new QFilter("id", "is not null", null);
    }

    /**
     * Preset catalogs of the apps (CM, BGMD, RPT) may be edited; other presets not.
     */
    public boolean isModifyCatalogPreset(String longNumber) {
        CataLogPresetEnum preset = CataLogPresetEnum.getByLongNumber(longNumber);
        return preset == CataLogPresetEnum.EPM_CM || preset == CataLogPresetEnum.EPM_BGMD || preset == CataLogPresetEnum.EPM_RPT;
    }

    /**
     * @return the integration data-model resource of the id
     */
    public DynamicObject queryDataModel(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
    }

    /**
     * @return the fields of the data model's details ({field, label, data_type, is_required, ...}), empty when none
     */
    public JSONArray getDataModelFields(DynamicObject dataModel) {
        String details = dataModel == null ? null : dataModel.getString("details");
        // A null model, empty details or details without a "fields" key all give an empty array.
        JSONArray fields = details == null || details.isEmpty() ? null : JSON.parseObject(details).getJSONArray("fields");
        return fields == null ? new JSONArray() : fields;
    }

    public JSONArray getDataModelFields(Object pk) {
        return getDataModelFields(pk == null ? null : queryDataModel(Long.valueOf(pk.toString())));
    }

    /**
     * @return field -> label of the data model
     */
    public Map<String, String> getLabelMappingById(long id) {
        Map<String, String> map = new HashMap<>(16);
        // The cast to Object selects the overload that loads the resource by primary key.
        for (Object o : getDataModelFields((Object) id)) {
            JSONObject f = (JSONObject) o;
            map.put(f.getString("field"), f.getString("label"));
        }
        return map;
    }

    /**
     * Fills the empty label cells of an entry from the field -> label map.
     */
    public void autoFillDataModelLabel(Map<String, String> labels, IFormView view, IDataModel model, String entry,
            String fieldKey, String labelKey) {
        for (DynamicObject row : model.getEntryEntity(entry)) {
            String label = labels.get(row.getString(fieldKey));
            String old = row.getString(labelKey);
            // Only empty label cells are filled, so labels the user typed are kept; fields missing
            // from the map are skipped.
            if (label != null && (old == null || old.isEmpty())) {
                row.set(labelKey, label);
            }
        }
        // The view of the entry is refreshed after the loop, because the rows were changed in the
        // model without updating the view.
        view.updateView(entry);
    }

    /**
     * @return the multi-dimensional extension (EPM model, business model, app) stored on the data model, or null
     */
    public MDModel queryDataModelBizExt(Long dataModelId) {
        DynamicObject dm = dataModelId == null ? null : queryDataModel(dataModelId);
        // Null when the id is null, the resource doesn't exist or its bizext is empty.
        return dm == null ? null : toMDModel(dm.getString("bizext"));
    }

    /**
     * @return the extension of a data model's bizext JSON {modelId, bizModelId, app}, null when empty
     */
    public MDModel toMDModel(String bizext) {
        JSONObject ext = bizext == null || bizext.isEmpty() ? null : JSON.parseObject(bizext);
        // For example, {"modelId":1,"bizModelId":2,"app":"x"} gives an MDModel of 1, 2 and "x".
        return ext == null ? null : new MDModel(ext.getLong("modelId"), ext.getLong("bizModelId"), ext.getString("app"));
    }

    /**
     * @return the extension of a preset data model (the same data model here)
     */
    public MDModel queryDataModelBizExtByPreModel(Long dataModelId) {
        return queryDataModelBizExt(dataModelId);
    }

    /**
     * Multi-language text fields are offered as plain text fields.
     */
    public JSONArray addMlFields(JSONArray fields) {
        for (Object o : fields) {
            JSONObject f = (JSONObject) o;
            // The type is changed in place on the given array, which is also the array returned.
            if ("ml_string".equals(f.getString("data_type"))) {
                f.put("data_type", "string");
            }
        }
        return fields;
    }

    /**
     * @return the data model (its name) of the id, null when absent
     */
    public DataModelBean getDataModel(Object id) {
        DynamicObject dm = id == null ? null : queryDataModel(Long.valueOf(id.toString()));
        return dm == null ? null : new DataModelBean(dm.getString("name"));
    }

    /**
     * @return the data type of an entity property (decimal, int, boolean, datetime or varchar), null when absent
     */
    public String getFiledDataType(MainEntityType entityType, String field) {
        Object prop = entityType == null || field == null ? null : entityType.getProperties().get(field);
        if (prop == null) {
            return null;
        }
        // The type comes from the simple class name of the property: a name starting with Amount
        // becomes decimal, one starting with Long becomes int, one starting with Date becomes
        // datetime, and anything not matched becomes varchar.
        String kind = prop.getClass().getSimpleName();
        if (kind.startsWith("Decimal") || kind.startsWith("Amount") || kind.startsWith("Qty")) {
            return "decimal";
        }
        if (kind.startsWith("Integer") || kind.startsWith("Long") || kind.startsWith("BigInt")) {
            return "int";
        }
        if (kind.startsWith("Boolean")) {
            return "boolean";
        }
        return kind.startsWith("Date") ? "datetime" : "varchar";
    }

    /**
     * Fills the tree with the EPM catalogs and their data models under "root"; a search text keeps the models whose
     * number or name holds it.
     */
    public void initDataModelTree(TreeView tree, String search, boolean showRoot, boolean expand) {
        tree.deleteAllNodes();
        TreeNode root = new TreeNode("", "root", "root");
        tree.addNode(root);
        // Only catalogs whose long number starts with EPM are used, minus the hidden ones.
        QFilter catalogFilter = new QFilter("long_number", "like", "EPM%").and(CataLogPresetEnum.hideCatalogFilter());
        List<Object> catalogIds = new ArrayList<>();
        for (DynamicObject c : QueryServiceHelper.query("iscx_catalog", "id,name,parent",
                catalogFilter.toArray(), "long_number")) {
            catalogIds.add(c.get("id"));
            Object parent = c.get("parent");
            // Catalogs come sorted by long number, so the first one is hung under root whatever
            // its parent is; the others go under their parent's id.
            String pid = parent == null || catalogIds.size() == 1 ? "root" : parent.toString();
            tree.addNode(new TreeNode(pid, c.getString("id"), c.getString("name")));
        }
        for (DynamicObject m : QueryServiceHelper.query("epdm_dm", "id,number,name,catalog",
                new QFilter("catalog", "in", catalogIds).toArray(), "number")) {
            String text = m.getString("name");
            // The search matches part of the number or the name and is case-sensitive; an empty
            // search keeps every model of the listed catalogs.
            if (search == null || search.isEmpty() || m.getString("number").contains(search) || text.contains(search)) {
                tree.addNode(new TreeNode(m.getString("catalog"), m.getString("id"), text));
            }
        }
        tree.setRootVisible(showRoot);
    }
    /**
     * @return the property of a field of the entity, null when it has none
     */
    public IDataEntityProperty getFieldProp(MainEntityType entityType, String field) {
        return entityType == null || field == null ? null : entityType.getProperties().get(field);
    }
}
