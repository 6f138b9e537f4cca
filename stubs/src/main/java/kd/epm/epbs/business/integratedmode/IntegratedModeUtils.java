// Stand-in for the maker's shared library: integrated (combined) models, their designs, storage schemes and tables.
package kd.epm.epbs.business.integratedmode;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.integratedmode.EPDM_UNDM_TASK;
import kd.epm.epbs.common.integratedmode.FlowEdge;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.JSONUtils;

/**
 * The design of an integrated model is the "details" JSON of its data model (epdm_dm); its storage scheme is an
 * epdm_undm_task row (linkmodelid = data model id); each deployment is an epdm_dm_deploy_manage row.
 */
public final class IntegratedModeUtils {

    static final String DM = "epdm_dm";
    static final String TASK = "epdm_undm_task";
    static final String DEPLOY = "epdm_dm_deploy_manage";
    static final String DESIGN_FORM = "epdm_integrated_mode";
    static final String ADD_FORM = "epdm_integrated_mode_add";

    private IntegratedModeUtils() {
    }

    public static UiData getUiData(Long dataModelId) {
        DynamicObject dm = dataModelId == null ? null : Store.load(DM, dataModelId);
        return dm == null ? null : JSONUtils.parse(dm.getString("details"), UiData.class);
    }

    public static void saveConfig(Long dataModelId, String json) {
        DynamicObject dm = Store.load(DM, dataModelId);
        dm.set("details", json);
        Store.save(dm);
    }

    public static void saveConfig(IFormView view, String json) {
        saveConfig(D.l(view.getFormShowParameter().getCustomParam("datamodel")), json);
    }

    /** Creates the data model of a new design in the catalog (a number already stored is refused); returns its id. */
    public static Long saveOrUpdateByLinkedModeId(UiData data, String catalog) {
        if (data.getName() == null || data.getName().trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("名称不能为空。", "IntegratedModeUtils_0", "epm-epbs-business"));
        }
        if (catalog == null || catalog.isEmpty() || "0".equals(catalog)) {
            throw new KDBizException(ResManager.loadKDString("请选择模型目录。", "IntegratedModeUtils_1", "epm-epbs-business"));
        }
        if (!Store.query(DM, new QFilter("number", "=", data.getNumber())).isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码%s已存在。", "IntegratedModeUtils_2", "epm-epbs-business"), data.getNumber()));
        }
        DynamicObject dm = Store.newObject(DM);
        dm.set("source_app", "epm");
        dm.set("number", data.getNumber());
        dm.set("name", data.getName());
        dm.set("catalog", Store.load("iscx_catalog", D.l(catalog)));
        List<DynamicObject> types = Store.query("iscx_resource_type", new QFilter("number", "=", ResourceTypeEnum.DataComb.getNumber()));
        if (!types.isEmpty()) {
            dm.set("type", types.get(0));
        }
        dm.set("details", JSONUtils.toString(data));
        return D.l(Store.save(dm)[0]);
    }

    /** The storage scheme of a data model; a new one (not yet saved: full table, daily at 0:00) when it has none. */
    public static EPDM_UNDM_TASK getStorageScheme(String dataModelId) {
        List<DynamicObject> rows = Store.query(TASK, new QFilter("linkmodelid", "=", D.l(dataModelId)));
        if (rows.isEmpty()) {
            EPDM_UNDM_TASK task = new EPDM_UNDM_TASK();
            task.setLinkmodelid(D.l(dataModelId));
            task.setAct("1");
            task.setType("0");
            task.setMinute("0");
            task.setHour("0");
            task.setDay("*");
            task.setMonth("*");
            task.setWeek("?");
            return task;
        }
        return toTask(rows.get(0));
    }

    public static EPDM_UNDM_TASK getStorageSchemeById(Long id) {
        DynamicObject row = id == null ? null : Store.load(TASK, id);
        return row == null ? null : toTask(row);
    }

    /** Saves the scheme over the one of its data model (if any); returns its id. */
    public static Long saveOrUpdateByLinkedModeId(EPDM_UNDM_TASK task) {
        List<DynamicObject> rows = Store.query(TASK, new QFilter("linkmodelid", "=", task.getLinkmodelid()));
        DynamicObject row = rows.isEmpty() ? Store.newObject(TASK) : rows.get(0);
        Map<String, Object> values = JSON.parseObject(JSON.toJSONString(task));
        values.remove("id");
        values.forEach(row::set);
        Long id = D.l(Store.save(row)[0]);
        task.setId(id);
        return id;
    }

    private static EPDM_UNDM_TASK toTask(DynamicObject row) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String f : new String[] {"id", "number", "name", "type", "runstatus", "depstatus", "month", "week", "day",
            "hour", "minute", "act", "linkmodelid", "schedule", "content", "varcfg"}) {
            values.put(f, row.get(f));
        }
        return JSON.parseObject(JSON.toJSONString(values), EPDM_UNDM_TASK.class);
    }

    /** Deployed: a deployment version of the data model is kept. */
    public static boolean isDeploy(Long dataModelId) {
        return !Store.query(DEPLOY, new QFilter("linkedmodelid", "=", dataModelId)).isEmpty();
    }

    public static Map<Long, Boolean> isDeploy(List<Long> ids) {
        Map<Long, Boolean> map = new LinkedHashMap<>();
        ids.forEach(id -> map.put(id, isDeploy(id)));
        return map;
    }

    /** DDL done: the model's table exists. */
    public static boolean isDDL(Long dataModelId) {
        DynamicObject dm = dataModelId == null ? null : Store.load(DM, dataModelId);
        return dm != null && tableExists(getTableName(dm.getString("number")));
    }

    public static Map<Long, Boolean> isDDL(List<Long> ids) {
        Map<Long, Boolean> map = new LinkedHashMap<>();
        ids.forEach(id -> map.put(id, isDDL(id)));
        return map;
    }

    /** Whether the data model is an integrated (DataComb) model. */
    public static boolean isCombo(Long dataModelId) {
        DynamicObject dm = dataModelId == null ? null : Store.load(DM, dataModelId);
        DynamicObject type = dm == null ? null : dm.getDynamicObject("type");
        return type != null && ResourceTypeEnum.DataComb.getNumber().equalsIgnoreCase(type.getString("number"));
    }

    public static boolean tableExists(String table) {
        return table != null && Store.tableExists(table);
    }

    /** Creates the model's table (fid + the fields) or adds the fields it lacks; returns the table name. */
    public static String modifyTable(String number, List<TableField> fields) {
        String table = getTableName(number);
        DBRoute route = new DBRoute("epm.dw");
        if (!tableExists(table)) {
            DB.execute(route, "create table " + table + " (fid bigint primary key)");
        }
        List<String> columns = new ArrayList<>();
        DB.getColumnNames(route, table).forEach(c -> columns.add(c.toLowerCase()));
        for (TableField f : fields) {
            String column = f.getNumber().toLowerCase();
            if (!columns.contains(column)) {
                DB.execute(route, "alter table " + table + " add column " + column + " " + sqlType(f));
                columns.add(column);
            }
        }
        return table;
    }

    private static String sqlType(TableField f) {
        String t = f.getDataType() == null ? "" : f.getDataType().toLowerCase();
        switch (t) {
            case "long": case "bigint":
                return "bigint";
            case "int": case "integer":
                return "int";
            case "decimal": case "number": case "currency": case "amount":
                return "decimal(23,10)";
            case "date": case "datetime": case "timestamp":
                return "timestamp";
            default:
                return "varchar(" + (f.getLength() > 0 ? f.getLength() : 255) + ")";
        }
    }

    public static String getTableName(String number) {
        return "t_epdm_im_" + (number == null ? "" : number.toLowerCase());
    }

    /** The fields a node puts out: its own table fields, else those of the nodes that flow into it. */
    public static List<TableField> getFields(FlowNodeSerialize node, List<FlowNodeSerialize> nodes, List<FlowEdge> edges) {
        List<TableField> fields = new ArrayList<>();
        if (node == null) {
            return fields;
        }
        if (node.getConfig() != null && !node.getConfig().getTableFields().isEmpty()) {
            fields.addAll(node.getConfig().getTableFields());
            return fields;
        }
        for (FlowEdge edge : edges) {
            if (Objects.equals(edge.getTarget(), node.getId())) {
                nodes.stream().filter(n -> Objects.equals(n.getId(), edge.getSource())).findFirst()
                        .ifPresent(src -> fields.addAll(getFields(src, nodes, edges)));
            }
        }
        return fields;
    }

    public static String getFieldUniqueName(TableField field) {
        return field.getFromTable() + "." + field.getNumber();
    }

    /** Opens the design page of a model, or the new-model page in a catalog. */
    public static void openForm(AbstractFormPlugin host, Long catalogId, Long dataModelId) {
        Map<String, Object> params = new LinkedHashMap<>();
        if (dataModelId != null) {
            params.put("datamodel", dataModelId);
            FormOpener.showForm(host, DESIGN_FORM, null, params, "refresh_list", ShowType.MainNewTabPage,
                    DESIGN_FORM + dataModelId);
        } else {
            params.put("catalog", catalogId);
            FormOpener.showForm(host, ADD_FORM, null, params, "to_integrated_model");
        }
    }

    /** The form that edits (or copies) a model. */
    public static String getEmrCMModelEntityKey(Long dataModelId, Object option, boolean copy) {
        return copy ? ADD_FORM : DESIGN_FORM;
    }

    /** Whether two JSON texts hold the same data. */
    public static boolean equals(String a, String b) {
        return Objects.equals(a == null ? null : JSON.parse(a), b == null ? null : JSON.parse(b));
    }
}
