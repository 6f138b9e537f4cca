/*
 * Creates and overwrites iscx_resource rows of data models. Every write goes through fill, which
 * sets number, the current-language name, remark, catalog and details serialized as JSON. Creation
 * also resolves the type id, inserting a type row when none exists. saveEpmResource is the upsert
 * entry that the other helpers use. buildResModel reads table columns from the epm.dw route and
 * upserts one DataTable resource per table.
 */
package kd.epm.epdm.business.datamodel.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.util.D;

/**
 * Writes the integration resources (iscx_resource) of data models.
 */
public class ResEditorUtil {
    /**
     * Entity name of the resource rows that every method here reads and writes.
     */
    private static final String RES = "iscx_resource";

    /**
     * Creates a resource of the type in the catalog; params may carry source_app and customResId.
     *
     * @return the new resource id
     */
    public static long createResourceWithParam(String type, String number, Map<String, String> name, String remark,
                                               DynamicObject catalog, Map<String, Object> details, Map<String, Object> params) {
        DynamicObject res = BusinessDataServiceHelper.newDynamicObject(RES);
        // A customResId lets the caller fix the primary key. When it is 0 or absent, the save
        // assigns the key.
        long customId = params == null ? 0L : D.l(params.get("customResId"));
        if (customId != 0L) {
            res.set("id", customId);
        }
        // Resolving the type may insert a new iscx_resource_type row as a side effect.
        res.set("type", typeId(type));
        res.set("source_app", params == null ? null : D.s(params.get("source_app")));
        fill(res, number, name, remark, catalog, details);
        // The new id is the primary key of the single saved object.
        return D.l(SaveServiceHelper.save(new DynamicObject[]{res})[0].getPkValue());
    }

    /**
     * Overwrites every field that fill sets. A null remark or null details is written as given,
     * not skipped.
     */
    public static void updateResource(DynamicObject res, String number, Map<String, String> name, String remark,
                                      DynamicObject catalog, Map<String, Object> details) {
        fill(res, number, name, remark, catalog, details);
        SaveServiceHelper.save(new DynamicObject[]{res});
    }

    /**
     * Loads the full row by id, then delegates, so the fields fill does not touch keep their
     * stored values.
     */
    public static void updateResource(long resId, String number, Map<String, String> name, String remark,
                                      DynamicObject catalog, Map<String, Object> details) {
        updateResource(BusinessDataServiceHelper.loadSingle(resId, RES), number, name, remark, catalog, details);
    }

    /**
     * Creates the EPM resource of the number (source_app epm), or overwrites the one of that number (and filters).
     *
     * @return its id
     */
    public static long saveEpmResource(String type, String number, Map<String, String> name, DynamicObject catalog,
                                       Map<String, Object> details, QFilter... filters) {
        // Extra filters are ANDed onto the number match. Without them, any resource with that
        // number matches, whatever its type or catalog.
        QFilter filter = new QFilter("number", "=", number);
        for (QFilter f : filters) {
            filter.and(f);
        }
        DynamicObject old = QueryServiceHelper.queryOne(RES, "id", filter.toArray());
        if (old == null) {
            Map<String, Object> params = new HashMap<>(2);
            params.put("source_app", "epm");
            // Only new rows get source_app "epm" and the type. An existing row keeps its own type.
            return createResourceWithParam(type, number, name, null, catalog, details, params);
        }
        // The overwrite passes a null remark, so the stored remark is cleared.
        updateResource(old.getLong("id"), number, name, null, catalog, details);
        return old.getLong("id");
    }

    /**
     * Reads each table's columns through the link and creates or overwrites its DataTable resource.
     *
     * @return per table, in order, {"id": id} or {"id": null, "error": message}
     */
    public static List<Map<String, Object>> buildResModel(DynamicObject link, List<String> tableNames, Long catalogId) {
        // One result map per table, in the order of tableNames. A missing table gives an error
        // entry instead of stopping the loop.
        List<Map<String, Object>> result = new ArrayList<>(tableNames.size());
        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(catalogId, "iscx_catalog");
        for (String table : tableNames) {
            Map<String, Object> one = new HashMap<>(4);
            one.put("id", null);
            // Everything before the first "@" is the physical table. For example, "t_x@a" reads
            // the columns of "t_x" but names the resource "t_x@a".
            String physical = table.contains("@") ? table.substring(0, table.indexOf('@')) : table;
            List<Map<String, Object>> fields = columns(physical);
            // No columns in INFORMATION_SCHEMA is taken to mean the table does not exist. Its id
            // stays null.
            if (fields.isEmpty()) {
                one.put("error", String.format(ResManager.loadKDString("数据表%s不存在。", "ResEditorUtil_0", "epm-epdm-business"), table));
            } else {
                Map<String, Object> details = new HashMap<>(8);
                details.put("field", table);
                details.put("label", table);
                details.put("data_type", "STRUCT");
                details.put("table_name", physical);
                details.put("link", link.getString("number"));
                details.put("fields", fields);
                Map<String, String> name = new HashMap<>(2);
                // The name is keyed by the current language so that fill finds it.
                name.put(Lang.get().name(), table);
                // The catalog filter scopes the upsert. The same table saved into another catalog
                // becomes a separate resource.
                one.put("id", saveEpmResource(ResourceTypeEnum.DataTable.getNumber(), table, name, catalog, details,
                        new QFilter("catalog", "=", catalogId)));
            }
            result.add(one);
        }
        return result;
    }

    /**
     * Table names are compared case-insensitively. Columns come in ORDINAL_POSITION order and are
     * lowercased, and their raw database type is kept as data_type. A column named FID in any case
     * is marked as primary key.
     */
    private static List<Map<String, Object>> columns(String table) {
        return DB.query(new DBRoute("epm.dw"), "select COLUMN_NAME, DATA_TYPE from INFORMATION_SCHEMA.COLUMNS where upper(TABLE_NAME) = upper(?) order by ORDINAL_POSITION",
                new Object[]{table}, rs -> {
                    List<Map<String, Object>> list = new ArrayList<>();
                    while (rs.next()) {
                        Map<String, Object> f = new HashMap<>(8);
                        String col = rs.getString(1).toLowerCase();
                        f.put("field", col);
                        f.put("label", col);
                        f.put("data_type", rs.getString(2));
                        if ("fid".equals(col)) {
                            f.put("is_primary_key", true);
                        }
                        list.add(f);
                    }
                    return list;
                });
    }

    private static void fill(DynamicObject res, String number, Map<String, String> name, String remark,
                             DynamicObject catalog, Map<String, Object> details) {
        res.set("number", number);
        // Only the current language's name is stored. A missing map or entry stores "".
        res.set("name", name == null || name.get(Lang.get().name()) == null ? "" : name.get(Lang.get().name()));
        res.set("remark", remark);
        res.set("catalog", catalog);
        res.set("details", JSON.toJSONString(details));
    }

    /** The id of the resource type ("DataModel.Entity" is the type DataEntity); its row is made when missing. */
    private static Object typeId(String typeNumber) {
        // Drops the 10-character "DataModel." prefix and puts "Data" in front, so
        // "DataModel.Entity" becomes "DataEntity". Other numbers pass through unchanged.
        String number = typeNumber.startsWith("DataModel.") ? "Data" + typeNumber.substring(10) : typeNumber;
        DynamicObject type = QueryServiceHelper.queryOne("iscx_resource_type", "id", new QFilter[]{new QFilter("number", "=", number)});
        if (type != null) {
            return type.getLong("id");
        }
        // An unknown type number gets a row whose name equals its number. Its freshly saved key is
        // returned.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("iscx_resource_type");
        row.set("number", number);
        row.set("name", number);
        return SaveServiceHelper.save(new DynamicObject[]{row})[0].getPkValue();
    }
}
