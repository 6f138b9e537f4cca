/*
 * Builds, fills and saves main-model records of the MAIN form for data-model resources, and
 * creates their physical tables over the epm.dw route. Entity and table models take their columns
 * from the fields list of a details map through fill, which leaves saving to the caller; view
 * models take them from entry rows through setView, which saves itself. Both rewrite the whole
 * fields entry, so each save replaces the old columns rather than merging them. The table helpers
 * find a model by its datamodel reference to a preset id and read its tablename and fields.
 */
package kd.epm.epdm.business.etl.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.common.enums.form.EpdmDatamodelTableEnum;

/**
 * Creates and updates the EPM main models of data-model resources, and their ClickHouse tables.
 */
public class MainModelCreateServiceHelper {
    private static final String MAIN = EpdmDatamodelTableEnum.getFormId();
    /**
     * Route named epm.dw; the table existence check and the create statement both run on it.
     */
    private static final DBRoute DW = new DBRoute("epm.dw");

    public static String getTableNameSuffix() {
        return "@epm";
    }

    /**
     * Creates a new entity model; details must hold table_name and a fields list of maps, and the
     * catalog is loaded from iscx_catalog by catalogId.
     */
    public static void saveEntityModel(String number, Map<String, String> name, long resId, long catalogId, String remark, Map<String, Object> details) {
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject(MAIN);
        main.set("number", number);
        main.set("datamodel", resId);
        main.set("modeltype", "entity");
        main.set("tablename", D.s(details.get("table_name")));
        fill(main, name, BusinessDataServiceHelper.loadSingle(catalogId, "iscx_catalog"), remark, (List<Map<String, Object>>) details.get("fields"));
        SaveServiceHelper.save(new DynamicObject[]{main});
    }

    /**
     * Number, model type and table name stay as stored; only the resource link, name, catalog,
     * remark and columns are rewritten.
     */
    public static void updateEntityModel(long mainId, Map<String, String> name, DynamicObject catalog, String remark, Map<String, Object> details, long resId) {
        DynamicObject main = BusinessDataServiceHelper.loadSingle(mainId, MAIN);
        main.set("datamodel", resId);
        fill(main, name, catalog, remark, (List<Map<String, Object>>) details.get("fields"));
        SaveServiceHelper.save(new DynamicObject[]{main});
    }

    /**
     * Creates or updates the main model of a reverse-engineered data table resource.
     */
    public static void saveEpdmDataModelFromIscx(DynamicObject res, boolean overwrite, String linkNumber, boolean isView) {
        // details is parsed from the resource's JSON text; its table_name and fields feed the
        // model.
        Map<String, Object> details = JSON.parseObject(res.getString("details"));
        DynamicObject main = getDataModel(res.getString("number"));
        // An existing model is left untouched unless overwrite is set.
        if (main != null && !overwrite) {
            return;
        }
        // getDataModel queries only id, number and name, so an existing model is loaded in full by
        // its id before it is changed and saved.
        main = main == null ? BusinessDataServiceHelper.newDynamicObject(MAIN) : BusinessDataServiceHelper.loadSingle(main.getLong("id"), MAIN);
        main.set("number", res.getString("number"));
        main.set("datamodel", res.getLong("id"));
        main.set("modeltype", isView ? "view" : "table");
        main.set("tablename", D.s(details.get("table_name")));
        main.set("linknumber", linkNumber);
        Map<String, String> name = new HashMap<>(2);
        // Only the zh_CN name is filled from the resource.
        name.put("zh_CN", res.getString("name"));
        fill(main, name, res.getDynamicObject("catalog"), res.getString("remark"), (List<Map<String, Object>>) details.get("fields"));
        SaveServiceHelper.save(new DynamicObject[]{main});
    }

    /**
     * @return the main model of the number (with its id), or null
     */
    public static DynamicObject getDataModel(String number) {
        // The number is matched exactly; the result carries only id, number and name.
        return QueryServiceHelper.queryOne(MAIN, "id,number,name", new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * Only bundles the view arguments into a map; nothing is saved here.
     */
    public static Map<String, Object> fillViewInfo(String number, Object name, long catalogId, String remark, String sql, String sqlTag, DynamicObjectCollection fields) {
        Map<String, Object> info = new HashMap<>(16);
        info.put("number", number);
        info.put("name", name);
        info.put("catalog", catalogId);
        info.put("remark", remark);
        info.put("sql", sql);
        info.put("sqltag", sqlTag);
        info.put("fields", fields);
        return info;
    }

    public static void saveModel(Map<String, Object> viewInfos) {
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject(MAIN);
        main.set("number", viewInfos.get("number"));
        main.set("datamodel", viewInfos.get("resMainId"));
        main.set("modeltype", "view");
        main.set("sql", viewInfos.get("sql"));
        main.set("sqltag", viewInfos.get("sqltag"));
        // setView fills name, catalog, remark and columns and then saves the record.
        setView(main, viewInfos.get("name"), BusinessDataServiceHelper.loadSingle(viewInfos.get("catalog"), "iscx_catalog"),
                (String) viewInfos.get("remark"), (DynamicObjectCollection) viewInfos.get("fields"));
    }

    /**
     * A model with mainModelId must exist, since it is loaded rather than created; setView saves
     * it.
     */
    public static void updateView(Long mainModelId, long resId, Object name, DynamicObject catalog, String remark, DynamicObjectCollection fields) {
        DynamicObject main = BusinessDataServiceHelper.loadSingle(mainModelId, MAIN);
        main.set("datamodel", resId);
        setView(main, name, catalog, remark, fields);
    }

    /**
     * Makes sure a database link of the ClickHouse route exists.
     *
     * @return a message when it cannot be made
     */
    public static Optional<String> createDBLinkByClickHouse(String link) {
        // A missing link name returns a message naming the database type and creates nothing.
        if (link == null || link.isEmpty()) {
            return Optional.of("ClickHouse");
        }
        // The link record is created only when no record with that number exists, so repeated
        // calls create it once.
        if (!QueryServiceHelper.exists("isc_database_link", new QFilter[]{new QFilter("number", "=", link)})) {
            DynamicObject dbLink = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
            dbLink.set("number", link);
            dbLink.set("name", link);
            dbLink.set("database_type", "KD_ClickHouse");
            dbLink.set("source_app", "epm");
            SaveServiceHelper.save(new DynamicObject[]{dbLink});
        }
        return Optional.empty();
    }

    public static boolean tableExistByClickHouse(Long presetId, String link) {
        String table = presetTable(presetId);
        // False when no main model refers to the preset id; otherwise the route is asked whether
        // the table exists.
        return table != null && DB.exitsTable(DW, table);
    }

    /**
     * Creates the physical table of a preset data model from the fields of its main model.
     */
    public static void createTableByClickHouse(Long presetId, String link) {
        String table = presetTable(presetId);
        if (table == null) {
            return;
        }
        // Every table starts with a bigint fid column and every other field becomes varchar(255)
        // whatever its data_type. Example: fields fid, org, amount give "create table t (fid
        // bigint, org varchar(255), amount varchar(255))".
        StringBuilder ddl = new StringBuilder("create table ").append(table).append(" (fid bigint");
        // Only the id is queried here; the full record is loaded below because the fields entry is
        // needed.
        DynamicObject main = QueryServiceHelper.queryOne(MAIN, "id", new QFilter[]{new QFilter("datamodel", "=", presetId)});
        if (main != null) {
            for (DynamicObject f : BusinessDataServiceHelper.loadSingle(main.getLong("id"), MAIN).getDynamicObjectCollection("fields")) {
                // A field named fid in any letter case is skipped so the column is not declared
                // twice.
                if (!"fid".equalsIgnoreCase(f.getString("field"))) {
                    ddl.append(", ").append(f.getString("field")).append(" varchar(255)");
                }
            }
        }
        DB.execute(DW, ddl.append(')').toString());
    }

    private static String presetTable(Long presetId) {
        // The main model whose datamodel is presetId supplies the table name; null when there is
        // none.
        DynamicObject main = QueryServiceHelper.queryOne(MAIN, "tablename", new QFilter[]{new QFilter("datamodel", "=", presetId)});
        return main == null ? null : main.getString("tablename");
    }

    private static void setView(DynamicObject main, Object name, DynamicObject catalog, String remark, DynamicObjectCollection rows) {
        // name may be a language map, whose zh_CN entry is used, or any other value, which is
        // passed through D.s.
        main.set("name", name instanceof Map ? ((Map<?, ?>) name).get("zh_CN") : D.s(name));
        main.set("catalog", catalog);
        main.set("remark", remark);
        DynamicObjectCollection fields = main.getDynamicObjectCollection("fields");
        // Clearing first makes rows replace the old columns; a column missing from rows is
        // dropped.
        fields.clear();
        for (DynamicObject row : rows) {
            DynamicObject f = fields.addNew();
            f.set("field", row.getString("field"));
            f.set("label", row.getString("label"));
            f.set("data_type", row.getString("data_type"));
        }
        SaveServiceHelper.save(new DynamicObject[]{main});
    }

    private static void fill(DynamicObject main, Map<String, String> name, DynamicObject catalog, String remark, List<Map<String, Object>> list) {
        // A null name map leaves the name null.
        main.set("name", name == null ? null : name.get("zh_CN"));
        main.set("catalog", catalog);
        main.set("remark", remark);
        DynamicObjectCollection fields = main.getDynamicObjectCollection("fields");
        fields.clear();
        // A null fields list leaves the model with no columns after the clear.
        if (list != null) {
            for (Map<String, Object> one : list) {
                DynamicObject f = fields.addNew();
                f.set("field", D.s(one.get("field")));
                f.set("label", D.s(one.get("label")));
                f.set("data_type", D.s(one.get("data_type")));
                // Unlike setView, fill also records is_primary_key and does not save.
                f.set("is_primary_key", D.x(one.get("is_primary_key")));
            }
        }
    }
}
