/*
 * Serves the integrated-model designer page and its child forms. Front-end events are answered by
 * pushing an event object into the page's custom control. query runs a design by finding its end
 * node, selecting that node's checked output fields from their source tables and joining those
 * tables on field names they share. execute uses query to rewrite a model's physical table, and
 * the remaining methods open child dialogs, relay their results back to the page, or read and save
 * a model's basic info, storage scheme and variables. Model ids reach the form methods through the
 * page's "datamodel" custom parameter.
 */
package kd.epm.epdm.business.integratedmode;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.integratedmode.IntegratedModeConverter;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.business.model.memberf7.NewMemberF7Utils;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.bean.epdm.IMVariableConfig;
import kd.epm.epbs.common.enums.epdm.StorageTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.integratedmode.EPDM_UNDM_TASK;
import kd.epm.epbs.common.integratedmode.EpdmPluginCallbackEvent;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.IMColumn;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Services of the integrated (combined) model designer and its child forms.
 */
public class IntegratedModeHelper {

    /** App id used for the operation log. */
    public static final String APP_ID = "epdm";

    /**
     * Resource bundle of the texts loaded through ResManager.
     */
    private static final String BUNDLE = "epm-epml-business";
    private static final String DATAMODEL = "datamodel";
    /**
     * Route for the model data tables: execute, query and doDeleteTable all run on it.
     */
    private static final DBRoute DW = new DBRoute("epm.dw");

    /**
     * One shared instance; the class keeps no fields that change, so callers share it through
     * get().
     */
    private static final IntegratedModeHelper INSTANCE = new IntegratedModeHelper();

    public static IntegratedModeHelper get() {
        return INSTANCE;
    }

    /** Runs the materialisation of a scheme now: the model's flow rows replace its table's rows. */
    public static void execute(EPDM_UNDM_TASK task, Long id) {
        // The scheme points at its model through the link id, and the model's saved design drives
        // the query.
        Long dataModelId = task.getLinkmodelid();
        UiData data = IntegratedModeUtils.getUiData(dataModelId);
        // Rows are copied only when a design exists and the check on the model id passes;
        // otherwise the scheme is only marked as run.
        if (data != null && IntegratedModeUtils.isDDL(dataModelId)) {
            String table = IntegratedModeUtils.getTableName(data.getNumber());
            // Integer.MAX_VALUE with page 1 fetches every row of the design at once.
            List<JSONObject> rows = get().query(data, null, Integer.MAX_VALUE, 1).getData().item2;
            // Every old row is deleted before the new ones are inserted, so the table ends up
            // holding exactly the query's rows.
            DB.execute(DW, "delete from " + table);
            for (JSONObject row : rows) {
                List<String> cols = new ArrayList<>(row.keySet());
                // One placeholder for fid plus one per column. Example: 3 columns give "?,?,?,?".
                StringBuilder marks = new StringBuilder("?");
                for (int i = 1; i <= cols.size(); i++) {
                    marks.append(",?");
                }
                List<Object> values = new ArrayList<>();
                // Each row gets a fresh id in fid, placed before the column values to match the
                // column list.
                values.add(ID.genLongId());
                cols.forEach(c -> values.add(row.get(c)));
                DB.execute(DW, "insert into " + table + "(fid," + String.join(",", cols) + ") values(" + marks + ")",
                        values.toArray());
            }
        }
        // Run status and save happen even when no rows were copied.
        task.setRunstatus("1");
        IntegratedModeUtils.saveOrUpdateByLinkedModeId(task);
    }

    /** Answers DATA_INIT: the saved design and the model label. */
    public void initialize(IFormView view) {
        // A missing "datamodel" parameter becomes id 0.
        Long id = IDUtils.toLong(view.getFormShowParameter().getCustomParams().getOrDefault(DATAMODEL, "0"));
        UiData data = IntegratedModeUtils.getUiData(id);
        // A model with no saved design still opens, with an empty design that carries the model's
        // number and name when the model row exists.
        if (data == null) {
            data = new UiData();
            DynamicObject dm = QueryServiceHelper.queryOne("epdm_dm", "number,name",
                    new QFilter("id", "=", id).toArray());
            if (dm != null) {
                data.setNumber(dm.getString("number"));
                data.setName(dm.getString("name"));
            }
        }
        setLabel(view, data.getNumber(), data.getName());
        SendToVue(view, new EpdmPluginCallbackEvent<>("DATA_INIT", data));
    }

    /** Answers EVENT_TREE_INIT with the data models the canvas can use. */
    public void treeInit(IFormView view) {
        JSONArray nodes = new JSONArray();
        // All models ordered by number; pid carries the catalog id so the page can place each
        // model in its catalog.
        for (DynamicObject dm : QueryServiceHelper.query("epdm_dm", "id,number,name,catalog", null, "number")) {
            JSONObject node = new JSONObject();
            node.put("id", dm.getString("id"));
            node.put("pid", dm.getString("catalog"));
            node.put("number", dm.getString("number"));
            node.put("name", dm.getString("name"));
            nodes.add(node);
        }
        SendToVue(view, new EpdmPluginCallbackEvent<>("EVENT_TREE_INIT", nodes));
    }

    public void setLabel(IFormView view, String number, String name) {
        Label label = view.getControl("labelap");
        if (label != null) {
            // Null parts show as empty, so the label always has a space between the number and the
            // name.
            label.setText((number == null ? "" : number) + " " + (name == null ? "" : name));
        }
        // Made visible even when the label control is missing.
        view.setVisible(true, "labelap");
    }

    public void SendToVue(IFormView view, Object event) {
        // The page receives events only through this control; setting its data is how each answer
        // reaches the front end.
        CustomControl custom = view.getControl("customcontrolap");
        custom.setData(event);
    }

    /**
     * Runs the designed flow: the checked output fields of the last node over its source table,
     * one page of rows.
     */
    public EPDMDataResponse<Tuple<List<IMColumn>, List<JSONObject>>> query(UiData data, Object filter, int pageSize,
            int page) {
        List<IMColumn> columns = new ArrayList<>();
        List<JSONObject> rows = new ArrayList<>();
        // A missing design or one with no nodes gives an empty column list and an empty row list.
        if (data == null || CollectionUtils.isEmpty(data.getFlowNodes())) {
            return EPDMDataResponse.success(new Tuple<>(columns, rows));
        }
        // The end node starts as the last node in the list. A later loop picks the last node in
        // list order that has an incoming edge and no outgoing edge. Example: with edges A->B and
        // B->C, only C qualifies, so C is used.
        FlowNodeSerialize last = data.getFlowNodes().get(data.getFlowNodes().size() - 1);
        for (FlowNodeSerialize node : data.getFlowNodes()) {
            boolean in = data.getFlowEdges().stream().anyMatch(e -> node.getId().equals(e.getTarget()));
            if (in && data.getFlowEdges().stream().noneMatch(e -> node.getId().equals(e.getSource()))) {
                last = node;
            }
        }
        List<String> cols = new ArrayList<>();
        List<String> tables = new ArrayList<>();
        // The fields reaching the end node, which covers both checked and unchecked ones.
        List<TableField> fields = IntegratedModeUtils.getFields(last, data.getFlowNodes(), data.getFlowEdges());
        for (TableField f : fields) {
            if (f.getChecked()) {
                // The output name applies the end node's renames and becomes both the column
                // number and the SQL alias, so rows are read back by the same name.
                String out = IntegratedModeConverter.getRenameMapOutputNumber(f, IntegratedModeUtils.getFieldUniqueName(f),
                        last.getFieldRenames());
                columns.add(new IMColumn(out, f.getName(), f.getDataType()));
                cols.add(f.getFromTable() + "." + f.getNumber() + " as " + out);
                // Tables are kept in the order their first checked field appears; the first one
                // starts the FROM clause.
                if (!tables.contains(f.getFromTable())) {
                    tables.add(f.getFromTable());
                }
            }
        }
        // If no field is checked, or any source table is missing, the columns come back without
        // running SQL.
        if (tables.isEmpty() || !tables.stream().allMatch(IntegratedModeUtils::tableExists)) {
            return EPDMDataResponse.success(new Tuple<>(columns, rows));
        }
        // Several source tables are joined on the fields they share (a cross join when none).
        StringBuilder from = new StringBuilder(tables.get(0));
        for (int i = 1; i < tables.size(); i++) {
            String t = tables.get(i);
            List<String> on = new ArrayList<>();
            for (TableField f : fields) {
                for (TableField g : fields) {
                    // For table t, each of its fields is paired with fields of any earlier table
                    // that have the same number, ignoring case. All fields count here, not only
                    // the checked ones.
                    if (t.equals(f.getFromTable()) && tables.indexOf(g.getFromTable()) >= 0
                            && tables.indexOf(g.getFromTable()) < i && f.getNumber().equalsIgnoreCase(g.getNumber())) {
                        on.add(g.getFromTable() + "." + g.getNumber() + " = " + t + "." + f.getNumber());
                    }
                }
            }
            from.append(on.isEmpty() ? " cross join " + t : " join " + t + " on " + String.join(" and ", on));
        }
        // The row limit is passed as a parameter, and so is the offset.
        String sql = "select " + String.join(",", cols) + " from " + from + " limit ? offset ?";
        // The offset is computed in long so a large page size does not overflow. Example: pageSize
        // 20 and page 3 skip 40 rows.
        DB.query(DW, sql, new Object[] {pageSize, (long) pageSize * (page - 1)}, rs -> {
            while (rs.next()) {
                // A LinkedHashMap keeps each row's keys in column order; execute relies on this
                // order when it builds its inserts.
                JSONObject row = new JSONObject(new LinkedHashMap<>());
                for (IMColumn c : columns) {
                    row.put(c.getNumber(), rs.getObject(c.getNumber()));
                }
                rows.add(row);
            }
            return null;
        });
        return EPDMDataResponse.success(new Tuple<>(columns, rows));
    }

    /** Whether the table of the request exists and holds rows. */
    public boolean hasData(BizTableRequest request) {
        // Returns false at once for a missing table, so no count query is run against it.
        String table = request.getTable();
        if (!IntegratedModeUtils.tableExists(table)) {
            return false;
        }
        // The count runs on the request's own route, not on the model data route. An empty result
        // set counts as 0.
        Integer count = DB.query(new DBRoute(request.getDbRout()), "select count(1) from " + table,
                rs -> rs.next() ? rs.getInt(1) : 0);
        return count != null && count > 0;
    }

    /** Creates or alters the model's physical table with the output fields. */
    public EPDMDataResponse<Map<String, Object>> modifyModel(String number, String name, Long mainModelId,
            List<TableField> fields) {
        // Any failure while creating or altering the table is returned as a failed response
        // carrying the exception message instead of being thrown.
        try {
            String table = IntegratedModeUtils.modifyTable(number, fields);
            Map<String, Object> result = new HashMap<>(4);
            result.put("table", table);
            result.put("mainModelId", mainModelId);
            return EPDMDataResponse.success(result);
        } catch (Exception e) {
            return EPDMDataResponse.fail(e.getMessage());
        }
    }

    /** Clears the data table of the host's model. */
    public void doDeleteTable(AbstractFormPlugin host) {
        IFormView view = host.getView();
        Long id = IDUtils.toLong(view.getFormShowParameter().getCustomParams().getOrDefault(DATAMODEL, "0"));
        UiData data = IntegratedModeUtils.getUiData(id);
        // Rows are deleted only when a design exists and its table exists; the table itself is
        // kept.
        String table = data == null ? null : IntegratedModeUtils.getTableName(data.getNumber());
        if (table != null && IntegratedModeUtils.tableExists(table)) {
            DB.execute(DW, "delete from " + table);
        }
        view.showSuccessNotification(ResManager.loadKDString("清除数据成功。", "IntegratedModeHelper_1", BUNDLE));
    }

    /** Sends the scheme's variable configuration of a model to the designer. */
    public void updateVariables(IFormView view, String dataModelId, String responseType) {
        EPDM_UNDM_TASK task = IntegratedModeUtils.getStorageScheme(dataModelId);
        // A scheme with no variable config sends an empty list; the caller picks the event type
        // the page receives.
        List<IMVariableConfig> configs = StringUtils.isEmpty(task.getVarcfg()) ? new ArrayList<>()
                : JSONUtils.parseArray(task.getVarcfg(), IMVariableConfig.class);
        SendToVue(view, new EpdmPluginCallbackEvent<>(responseType, configs));
    }

    /** A scheme materialised by variable must have its variables configured. */
    public void checkVariableNotConfig(EPDM_UNDM_TASK task) {
        // Only the merge, replace and overwrite storage types need variables.
        if (isVariableType(task.getType()) && StringUtils.isEmpty(task.getVarcfg())) {
            throw new KDBizException(ResManager.loadKDString("物化类型是按变量条件，请先配置变量。", "IntegratedModeHelper_2", BUNDLE));
        }
    }

    /** A model whose scheme materialises by variable must keep its variables configured. */
    public void checkVariableNotUsed(EPDM_UNDM_TASK task) {
        // Applies only to variable-type schemes whose deploy status is "3".
        if (isVariableType(task.getType()) && "3".equals(task.getDepstatus()) && StringUtils.isEmpty(task.getVarcfg())) {
            throw new KDBizException(ResManager.loadKDString("已启用的物化方案使用了变量，不能删除变量。", "IntegratedModeHelper_3", BUNDLE));
        }
    }

    private static boolean isVariableType(String type) {
        return StorageTypeEnum.merge.getCode().equals(type) || StorageTypeEnum.replace.getCode().equals(type)
                || StorageTypeEnum.overwrite.getCode().equals(type);
    }

    /** Opens the derived-field editor for a field the designer sends. */
    public void calcFields(AbstractFormPlugin host, JSONObject payload, String actionId, String formId) {
        // The payload may arrive wrapped under "data"; the inner object is used when present.
        JSONObject data = payload == null ? new JSONObject() : payload;
        if (data.get("data") instanceof JSONObject) {
            data = data.getJSONObject("data");
        }
        Map<String, Object> params = new HashMap<>(16);
        // Keys missing from the payload are passed as null values.
        for (String key : new String[]{"field", "script", "returntype", "fieldname", "$row", "fields"}) {
            params.put(key, data.get(key));
        }
        params.put("modelid", host.getView().getFormShowParameter().getCustomParams().get(DATAMODEL));
        // actionId is the close-callback key, so the page's handler for that key must call
        // calcFieldCallback.
        FormOpener.showForm(host, formId, ResManager.loadKDString("计算字段", "IntegratedModeHelper_4", BUNDLE), params,
                actionId, ShowType.Modal);
    }

    public void calcFieldCallback(AbstractFormPlugin host, ClosedCallBackEvent event) {
        // A dialog closed without a result sends nothing to the page.
        if (event.getReturnData() != null) {
            SendToVue(host.getView(), new EpdmPluginCallbackEvent<>("EVENT_CALC_FIELD", event.getReturnData()));
        }
    }

    /** Opens the member F7 of a dimension field ({model, dimension}). */
    public void f7Click(AbstractFormPlugin host, JSONObject payload) {
        JSONObject p = payload == null ? new JSONObject() : payload;
        // The model and dimension ids are read from the payload; the result comes back under
        // "memberf7_callback", which the host must route to f7ClickCallback.
        NewMemberF7Utils.openF8(host.getView(), NewMemberF7Utils.createParmater(p.getLong("model"), p.getLong("dimension")),
                new CloseCallBack(host, "memberf7_callback"));
    }

    public void f7ClickCallback(AbstractFormPlugin host, ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            SendToVue(host.getView(), new EpdmPluginCallbackEvent<>("EVENT_F7", event.getReturnData()));
        }
    }

    /** Opens the basic-info form to edit the model. */
    public void editBasicInfoForm(AbstractFormPlugin host, Map<String, Object> params) {
        // A copy is made so the caller's map is left unchanged while edit=true is added; the form
        // reports back under "refresh_form".
        Map<String, Object> p = new HashMap<>(params);
        p.put("edit", true);
        FormOpener.showForm(host, "epdm_integrated_mode_add", ResManager.loadKDString("基础信息", "IntegratedModeHelper_5", BUNDLE),
                p, "refresh_form", ShowType.Modal);
    }

    /** Opens the storage scheme of the host's model. */
    public void storageScheme(AbstractFormPlugin host) {
        Map<String, Object> p = new HashMap<>(4);
        // Only the model id is passed on; the callback key is the same as the form id.
        p.put(DATAMODEL, host.getView().getFormShowParameter().getCustomParams().get(DATAMODEL));
        FormOpener.showForm(host, "epdm_dm_storage_scheme", ResManager.loadKDString("物化方案", "IntegratedModeHelper_6", BUNDLE),
                p, "epdm_dm_storage_scheme", ShowType.Modal);
    }

    /** Number, name and catalog id of a model. */
    public ThreeTuple<String, String, Long> getBasicInfo(Long id) {
        DynamicObject dm = BusinessDataServiceHelper.loadSingle(id, "epdm_dm");
        // A model with no catalog gives a null catalog id.
        DynamicObject catalog = dm.getDynamicObject("catalog");
        return new ThreeTuple<>(dm.getString("number"), dm.getString("name"), catalog == null ? null : (Long) catalog.getPkValue());
    }

    /** Field values of the basic-info form for a model. */
    public Map<String, Object> getBasicInfoMap(Long id) {
        ThreeTuple<String, String, Long> info = getBasicInfo(id);
        Map<String, Object> map = new LinkedHashMap<>(4);
        map.put("number", info.item1);
        map.put("name", info.item2);
        // The catalog goes under the basic-info form's key "templatecatalog".
        map.put("templatecatalog", info.item3);
        return map;
    }

    /** Renames a model and moves it to another catalog. */
    public void editBasicInfo(Long dataModelId, String name, Long catalogId) {
        DynamicObject dm = BusinessDataServiceHelper.loadSingle(dataModelId, "epdm_dm");
        dm.set("name", name);
        dm.set("catalog", catalogId);
        // The model row is saved first; the saved design is then updated only if one exists.
        SaveServiceHelper.save(new DynamicObject[]{dm});
        UiData data = IntegratedModeUtils.getUiData(dataModelId);
        if (data != null) {
            // Only the name is copied into the design, so the label that initialize builds from
            // the design shows the new name; the catalog lives on the model row alone.
            data.setName(name);
            IntegratedModeUtils.saveConfig(dataModelId, JSONUtils.toString(data));
        }
    }
}
