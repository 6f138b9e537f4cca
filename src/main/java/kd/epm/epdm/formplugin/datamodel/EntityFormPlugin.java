/*
 * Edits a data-model entity resource: binding fills the header, a tree of field rows in
 * treeentryentity, and the operations and events entries from a details map, and
 * collectResourceDetails rebuilds the same nested map from those entries at save. The field tree
 * is flat in the grid: each row's pid holds its parent row's id, and top-level rows use pid 0, so
 * saving groups rows by pid and recurses down from 0. Only REF, ENTRIES, REF(?) and STRUCT rows
 * may own children; row clicks and data-type edits show or hide the insertentry button to match,
 * and a parent with children cannot be switched to a simple type. Before save, the code fills a
 * default digest format, requires each reference node to have exactly one primary-key child, and
 * rejects duplicate field names under one parent. Metadata sync replaces every entry from a lookup
 * by entity number, and the enum editor round-trips through cellClick and closedCallBack.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.datamodel.util.CommonUtil;
import kd.epm.epdm.business.datamodel.util.EntityUtil;
import kd.epm.epdm.business.datamodel.util.FormUtil;
import kd.epm.epdm.common.enums.EditorMode;

/**
 * Registers itself on the treeentryentity grid in registerListener, so entryRowClick and cellClick
 * only fire for that grid.
 */
public class EntityFormPlugin extends AbstractResourceEditorFormPlugin implements RowClickEventListener, CellClickListener {

    //引入Log对象
    private static final Log log = LogFactory.getLog(EntityFormPlugin.class);

    @Override
    protected String getResourceType() {
        // Type key that this editor reports to the base class through this override.
        return "DataModel.Entity";
    }

    @Override
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        //导入数据单独处理
        details = bindDataByImport(details);
        getModel().setValue("digest_format", details.get("digest_format"));
        // 只读模式隐藏操作栏日操作栏
        getView().setVisible(EditorMode.VIEW != mode, new String[]{"op_toolbarap", "evt_toolbarap", "fields_toolbarap"});
        // 扩展属性（已存的业务操作）
        getView().getFormShowParameter().setCustomParam("operations", details.get("operations"));
        // 扩展属性（已存的业务事件）
        getView().getFormShowParameter().setCustomParam("events", details.get("events"));
        // 扩展属性（只读模式）
        getView().getFormShowParameter().setCustomParam("dm_readOnly", EditorMode.VIEW == mode);
        // A new entity has no id yet, so one is generated here and stays fixed for the life of the
        // page; setBasicInfo reads it back from the page cache at save.
        String id = details.get("id") != null ? D.s(details.get("id")) : D.s(IDService.get().genLongId());
        // 实体ID将在保存时使用。页面缓存即可
        getPageCache().put("ID", id);
        // Top-level rows carry pid 0; coverToMap and returnJson start from the same 0 key, so both
        // sides must agree on it.
        Long pid = 0L;
        Object fields = details.get("fields");

        // 特殊属性渲染
        createFieldEntry(pid, fields, false, false);
        // 业务操作渲染
        setEntries(details, "operations", "operation_number", "operation_label", false);
        // 业务事件渲染
        setEntries(details, "events", "event_number", "event_label", false);
        // 重设页面缓存以便保存时使用
        getView().cacheFormShowParameter();

        FormUtil.setCatalogDisplayName(getView(), getModel());
    }

    /**
     * Two import modes: add-new keeps details and only seeds number, name and remark from
     * meta_Info; update swaps details for importMeta_details when that is a Map. In any other case
     * details come back unchanged.
     */
    private Map<String, Object> bindDataByImport(Map<String, Object> details) {
        // 1.导入新增的时候，给一些默认值
        if (D.x(getView().getFormShowParameter().getCustomParams().get("IsByImport_addNew"))) {
            Object meta_Info = getView().getFormShowParameter().getCustomParams().get("meta_Info");
            if (meta_Info instanceof Map) {
                Map<String, Object> info = (Map) meta_Info;
                getModel().setValue("number", info.get("number"));
                getModel().setValue("name", info.get("name"));
                getModel().setValue("remark", info.get("remark"));
            }
        } else if (D.x(getView().getFormShowParameter().getCustomParams().get("IsByImport_update"))) {
            // 2. 导入覆盖的时候，数据需要全部替换掉，从导入的details中获取
            Object importMeta_details = getView().getFormShowParameter().getCustomParams().get("importMeta_details");
            if (importMeta_details instanceof Map) {
                details = (Map) importMeta_details;
            }
        }
        return details;
    }

    /**
     * Rebuilds one entry from the list stored under the same key in details, copying only the
     * number and label columns per row. If the value is not a List, the entry is left untouched
     * rather than cleared.
     */
    private void setEntries(Map<String, Object> details, String entity, String number, String label, boolean updateView) {
        Object object = details.get(entity);
        if (object instanceof List) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) object;
            DynamicObjectCollection entries = getModel().getEntryEntity(entity);
            entries.clear();
            for (Map<String, Object> map : list) {
                DynamicObject item = entries.addNew();
                item.set(number, map.get(number));
                item.set(label, map.get(label));
            }
            if (updateView) {
                getView().updateView(entity);
            }
        }
    }

    /**
     * @param clear      是否删除当前level的所有数据
     */
    private void createFieldEntry(Long pid, Object fieldData, boolean updateView, boolean clear) {
        // Writes fields depth-first: each row is added before its children, which get the parent
        // field's id as pid. Example: an ENTRIES field with id 10 and children a and b yields rows
        // (pid 0, id 10), (pid 10, a), (pid 10, b). Recursive calls pass false for both flags, so
        // only the outermost call clears or refreshes.
        DynamicObjectCollection treeentryentity = getModel().getEntryEntity("treeentryentity");
        if (clear) {
            // 仅同步元数据时使用
            treeentryentity.clear();
        }
        if (fieldData instanceof List) {
            List<Map<String, Object>> fields = (List<Map<String, Object>>) fieldData;
            for (Map<String, Object> field : fields) {
                DynamicObject item = treeentryentity.addNew();
                item.set("pid", pid);
                item.set("id", field.get("id"));
                Object data_type = field.get("data_type");
                item.set("field", field.get("field"));
                item.set("label", field.get("label"));
                item.set("data_type", data_type);
                item.set("is_multiple", D.x(field.get("is_multiple")));
                item.set("is_required", D.x(field.get("is_required")));
                item.set("is_primary_key", D.x(field.get("is_primary_key")));
                item.set("is_private", D.x(field.get("is_private")));
                item.set("data_model", field.get("data_model"));
                Object enum_values = field.get("enum_values");
                if (enum_values != null) {
                    // Stored in the cell as a JSON string; coverToMap parses it back into a Map on
                    // save.
                    item.set("enum_values", SerializationUtils.toJsonString(enum_values, true));
                }
                Object children = field.get("fields");
                // Children listed under a non-container type are not written to the grid and so
                // are lost on the next save.
                if (children != null && ("REF".equals(data_type) || "ENTRIES".equals(data_type) || "REF(?)".equals(data_type) || "STRUCT".equals(data_type))) {
                    createFieldEntry(D.l(field.get("id")), children, false, false);
                }
            }
            if (updateView) {
                getView().updateView("treeentryentity");
            }
        }
    }

    /**
     * 这里的字段与表单映射保持一致
     */
    @Override
    protected Map<String, Object> collectResourceDetails() {
        // The result describes the entity itself as a REF node whose children sit under "fields",
        // the same shape as a nested field.
        Map<String, Object> details = new HashMap<>();
        setBasicInfo(details);
        // 字段信息
        Map<Long, List<Map<String, Object>>> coverToMap = coverToMap(getModel().getEntryEntity("treeentryentity"));
        // 业务操作
        returnEntries(details, "operations", "operation_number", "operation_label");
        // 业务事件
        returnEntries(details, "events", "event_number", "event_label");
        // 返回值准备
        returnJson(details, coverToMap, 0L);
        return details;
    }

    /**
     * Maps the entity's number and name onto field and label with data_type REF, so the top level
     * matches a field node's keys.
     */
    private void setBasicInfo(Map<String, Object> details) {
        String id = D.s(getPageCache().get("ID"));
        // 实体的属性 number|name
        String number = D.s(getModel().getValue("number"));
        String name = D.s(getModel().getValue("name"));

        details.put("id", id);
        details.put("field", number);
        details.put("label", name);
        details.put("data_type", "REF");
        details.put("digest_format", D.s(getModel().getValue("digest_format")));
    }

    /**
     * Row ids come from the saved list in the form parameter, indexed by number through
     * CommonUtil.convertToMap. Example: saved operation "audit" with id 5 keeps id 5; a new row
     * "submit" gets a fresh id. Changing a row's number therefore gives it a new id.
     */
    private void returnEntries(Map<String, Object> details, String entityName, String numberColm, String labelColm) {
        // 扩展属性---取已保存的数据，按编码沿用原有ID
        Object pmtObject = getView().getFormShowParameter().getCustomParams().get(entityName);
        Map<String, Object> map = CommonUtil.convertToMap(pmtObject, numberColm);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityName);
        List<Map<String, Object>> returnValue = new ArrayList<>(entryEntity.size());
        for (DynamicObject row : entryEntity) {
            String number = D.s(row.get(numberColm));
            // Rows whose number reads as null are left out of the result.
            if (number == null) {
                continue;
            }
            Map<String, Object> data = new HashMap<>();
            Object value = map.get(number);
            if (value != null) {
                data.put("id", ((Map<String, Object>) value).get("id"));
            } else {
                data.put("id", IDService.get().genLongId());
            }
            data.put(numberColm, number);
            data.put(labelColm, D.s(row.get(labelColm)));
            returnValue.add(data);
        }
        details.put(entityName, returnValue);
    }

    /**
     * Takes the rows grouped under pid and, for container types, recurses with that row's id,
     * attaching its children to the row map's own "fields" key. A pid with no rows returns without
     * touching details, and an empty list never sets "fields".
     */
    private void returnJson(Map<String, Object> details, Map<Long, List<Map<String, Object>>> coverToMap, Long pid) {
        List<Map<String, Object>> list = coverToMap.get(pid);
        if (list == null) {
            return;
        }
        List<Map<String, Object>> fields = new ArrayList<>(list.size());
        for (Map<String, Object> map : list) {
            Object data_type = map.get("data_type");
            if ("REF".equals(data_type) || "ENTRIES".equals(data_type) || "REF(?)".equals(data_type) || "STRUCT".equals(data_type)) {
                returnJson(map, coverToMap, D.l(map.get("id")));
            }
            fields.add(map);
        }
        if (!fields.isEmpty()) {
            details.put("fields", fields);
        }
    }

    /**
     * Groups rows by pid, keeping grid order inside each group. Flags are only written when true
     * and data_model only when present, so absent keys mean false or unset.
     */
    private Map<Long, List<Map<String, Object>>> coverToMap(DynamicObjectCollection entryEntity) {
        Map<Long, List<Map<String, Object>>> struct = new HashMap<>();
        for (DynamicObject item : entryEntity) {
            Long pid = item.getLong("pid");
            Map<String, Object> map = new HashMap<>();
            map.put("id", item.getPkValue());
            map.put("field", item.getString("field"));
            map.put("label", item.getString("label"));
            map.put("data_type", item.getString("data_type"));
            CommonUtil.putIfValueIsTrue(item.get("is_multiple"), map, "is_multiple");
            CommonUtil.putIfValueIsTrue(item.get("is_required"), map, "is_required");
            CommonUtil.putIfValueIsTrue(item.get("is_primary_key"), map, "is_primary_key");
            CommonUtil.putIfValueIsTrue(item.get("is_private"), map, "is_private");
            if (D.s(item.get("data_model")) != null) {
                map.put("data_model", item.get("data_model"));
            }
            if(StringUtils.isNotEmpty(D.s(item.get("enum_values")))){
                map.put("enum_values", SerializationUtils.fromJsonString(D.s(item.get("enum_values")), Map.class));
            }
            List<Map<String, Object>> list = struct.get(pid);
            if (list == null) {
                List<Map<String, Object>> newList = new ArrayList<>();
                newList.add(map);
                struct.put(pid, newList);
            } else {
                list.add(map);
            }
        }
        return struct;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both listeners are needed: row clicks toggle insertentry, and cell clicks open the enum
        // editor.
        EntryGrid treeentryentity = (EntryGrid) this.getView().getControl("treeentryentity");
        treeentryentity.addCellClickListener(this);
        treeentryentity.addRowClickListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate) args.getSource();
            // Adding a child is only allowed under a container-type row; otherwise a tip is shown
            // and the operation cancelled.
            if ("insertentry".equals(oper.getOperateKey())) {
                // 行的当前节点的字段数据类型
                int rowIndex = getModel().getEntryCurrentRowIndex("treeentryentity");
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("treeentryentity");
                String dataType = entryEntity.get(rowIndex).getString("data_type");
                if ("REF".equals(dataType) || "ENTRIES".equals(dataType) || "REF(?)".equals(dataType) || "STRUCT".equals(dataType)) {
                } else {
                    getView().showTipNotification(ResManager.loadKDString("当前选中行：字段数据类型非【单据分录】、【单据引用(F7)】或【结构（字典）】，不能添加子节点。", "EntityFormPlugin_0", "epm-epml-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            } else if ("save".equals(oper.getOperateKey())) {
                DynamicObjectCollection treeentryentity = getModel().getEntryEntity("treeentryentity");
                try {
                    Map<Long, List<Map<String, Object>>> coverToMap = coverToMap(treeentryentity);
                    chechDigestFormat(coverToMap);
                    checkRef(args, treeentryentity, coverToMap);
                    // Uses CommonUtil's grouping that carries each row's seq, which the duplicate
                    // message reports.
                    checkDuplicateFromSameLevel(args, CommonUtil.coverToMapWithSeq(treeentryentity));
                } catch (Exception e) {
                    log.error(e);
                    getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败，原因为：%s", "EntityFormPlugin_11", "epm-epml-formplugin", new Object[0]), e.getMessage()));
                    args.setCancel(true);
                }
            } else if ("sync_metadata".equals(oper.getOperateKey())) {
                // 添加校验数据模型集和编码
                String number = (String) getModel().getValue("number");
                if (StringUtils.isEmpty(number)) {
                    getView().showTipNotification(ResManager.loadKDString("请先设置编码。", "EntityFormPlugin_1", "epm-epml-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // 校验数据模型集
                DynamicObject dynamicObject = (DynamicObject) getModel().getValue("catalog");
                if (dynamicObject == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先设置模型集。", "EntityFormPlugin_5", "epm-epml-formplugin", new Object[0]));
                    args.setCancel(true);
                }

            }
        }
    }

    /**
     * Only acts when digest_format is empty and top-level fields exist. Collects top-level fields
     * named like common number or name columns, case-insensitively. Example: fields number, name
     * and amount give {number, name}.
     */
    private void chechDigestFormat(Map<Long, List<Map<String, Object>>> coverToMap) {
        String digest_format = D.s(getModel().getValue("digest_format"));
        List<Map<String, Object>> items = coverToMap.get(0L);
        if (digest_format == null && items != null && !items.isEmpty()) {
            Set<String> df = new java.util.HashSet<>();
            for (Map<String, Object> item : items) {
                String field = D.s(item.get("field"));
                if (!"number".equalsIgnoreCase(field)
                        && !"name".equalsIgnoreCase(field)
                        && !"billno".equalsIgnoreCase(field)
                        && !"FNumber".equalsIgnoreCase(field)
                        && !"FName".equalsIgnoreCase(field)
                        && !"FBillNo".equalsIgnoreCase(field)) {
                    continue;
                }
                df.add(field);
            }
            setDigestFormat(df);
        }
    }

    /**
     * Concatenates placeholders with no separator, e.g. "#{number}#{name}"; the order follows
     * HashSet iteration. An empty set throws, which the save handler turns into an error and a
     * cancel.
     */
    private void setDigestFormat(Set<String> df) {
        if (!df.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String s : df) {
                sb.append("#{");
                sb.append(s);
                sb.append('}');
            }
            getModel().setValue("digest_format", sb.toString());
            getView().updateView("digest_format");
        } else {
            throw new KDBizException(ResManager.loadKDString("摘要字段不允许为空。当前字段详细配置分录无法获取：如名称、编码等常用摘要字段，无法便捷生成摘要字段，请手工配置。", "EntityFormPlugin_2", "epm-epml-formplugin", new Object[0]));
        }
    }

    /**
     * 同层级下的字段名不能相同
     */
    private void checkDuplicateFromSameLevel(BeforeDoOperationEventArgs args,
                                             Map<Long, List<Map<String, Object>>> coverToMap) {
        // Checks each parent group separately. The first occurrence of a name is not recorded,
        // only later ones: rows with seq 2 and 5 both named "code" give {code: [5]}. Each group
        // with duplicates shows its own tip for 3000 ms.
        for (Map.Entry<Long, List<Map<String, Object>>> entry : coverToMap.entrySet()) {
            List<Map<String, Object>> value = entry.getValue();
            Set<String> set = new java.util.HashSet<>();
            Set<String> errorSet = new java.util.HashSet<>();
            Map<String, List<String>> errorSeqs = new HashMap<>();
            for (Map<String, Object> map : value) {
                String field = D.s(map.get("field"));
                if (set.contains(field)) {
                    errorSet.add(field);

                    List<String> list = errorSeqs.get(field);
                    if (null == list) {
                        list = new ArrayList<>();
                    }
                    list.add(D.s(map.get("seq")));
                    errorSeqs.put(field, list);

                } else {
                    set.add(field);
                }
            }
            if (errorSet.size() > 0) {
                getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，详细配置分录同层级下存在相同字段名的节点：%1$s，行号：%2$s，请重新配置。", "EntityFormPlugin_3", "epm-epml-formplugin", new Object[0]), errorSeqs.keySet().toString(), errorSeqs.values().toString()), 3000);
                args.setCancel(true);
            }
        }
    }

    /**
     * Lists each failing node as label, full-width colon, field on its own line, then cancels the
     * save.
     */
    private void checkRef(BeforeDoOperationEventArgs args, DynamicObjectCollection treeentryentity, Map<Long, List<Map<String, Object>>> coverToMap) {
        //参照项校验
        Map<String, String> xNode = checkRefChild(treeentryentity, coverToMap);
        if (!xNode.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            //以下节点数据类型为：单据引用(F7)或多类别基础资料，其下级必须有字段定义且必须包含主键字段，请重新配置或删除以下节点：
            sb.append(ResManager.loadKDString("以下节点数据类型为：单据引用(F7)或多类别基础资料，其下级必须有字段定义且必须包含主键字段，请重新配置或删除以下节点：", "EntityFormPlugin_4", "epm-epml-formplugin", new Object[0]));
            for (Map.Entry<String, String> entry : xNode.entrySet()) {
                sb.append("\r\n");
                sb.append(entry.getValue());
                sb.append('：');
                sb.append(entry.getKey());
            }
            getView().showMessage(sb.toString());
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("sync_metadata".equals(operateKey)) {
            // Runs after the sync_metadata operation, which beforeDoOperation has already checked
            // for a number and a catalog.
            syncMetadata(2083323873960397824L);
        }
    }

    /**
     * 校验
     * <p>数据类型为REF
     * <p>其下级必须有字段定义
     * <p>且必须包含主键字段
     *
     * @return 异常的节点（key:field, value:label）
     */
    private Map<String, String> checkRefChild(DynamicObjectCollection treeentryentity, Map<Long, List<Map<String, Object>>> coverToMap) {
        // Only REF and REF(?) rows are checked, not ENTRIES or STRUCT. Children are found by using
        // the row's pk as the pid key. Results are keyed by field, so two failing nodes with the
        // same field name show once.
        Map<String, String> xNode = new HashMap<>();
        for (DynamicObject obj : treeentryentity) {
            if (!"REF".equals(obj.getString("data_type")) && !"REF(?)".equals(obj.getString("data_type"))) {
                continue;
            }
            List<Map<String, Object>> list = coverToMap.get(D.l(obj.getPkValue()));
            if (list == null || list.isEmpty()) {
                xNode.put(obj.getString("field"), obj.getString("label"));
            } else {
                boolean hasPkField = checkPrimaryKey(list, obj.getString("field"), obj.getString("label"));
                if (!hasPkField) {
                    xNode.put(obj.getString("field"), obj.getString("label"));
                }
            }
        }
        return xNode;
    }


    /**
     * Returns true with exactly one primary-key child and false with none; more than one throws,
     * and the message names the node by field and label.
     */
    private static boolean checkPrimaryKey(List<Map<String, Object>> list, String field, String label) {
        int pkCount = 0;
        boolean pkExists = false;
        for (Map<String, Object> map : list) {
            if (D.x(map.get("is_primary_key"))) {
                pkExists = true;
                pkCount++;
            }
        }
        if (pkCount > 1) {
            //节点（%1$s：%2$s）数据类型为：单据引用(F7)或多类别基础资料，其下级包含多个主键字段，请重新配置或删除节点
            String s = ResManager.loadKDString("节点（%1$s：%2$s）数据类型为：单据引用(F7)或多类别基础资料，其下级包含多个主键字段，请重新配置或删除节点", "EntityFormPlugin_14", "epm-epml-formplugin", new Object[0]);
            throw new KDBizException(String.format(s, field, label));
        }
        return pkExists;
    }

    /**
     * 当修改有子节点的数据类型时（引用项或分录或结构体），给出提示
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        if (e.getSource() instanceof FieldEdit) {
            FieldEdit fieldEdit = (FieldEdit) e.getSource();
            if ("data_type".equals(fieldEdit.getKey())) {
                Object newValue = e.getValue();
                // Reads the row's stored value, which still holds the old type because the
                // post-back has not been applied yet.
                DynamicObjectCollection treeentryentity = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
                String oldValue = D.s(treeentryentity.get(e.getRowIndex()).get("data_type"));
                if (!"REF".equals(newValue)
                        && !"ENTRIES".equals(newValue)
                        && !"REF(?)".equals(newValue)
                        && !"STRUCT".equals(newValue)) {
                    if ("REF".equals(oldValue) || "ENTRIES".equals(oldValue) || "REF(?)".equals(oldValue) || "STRUCT".equals(oldValue)) {
                        int rowIndex = e.getRowIndex();
                        Object pkValue = treeentryentity.get(rowIndex).getPkValue();
                        if (hasChildren(treeentryentity, pkValue)) {
                            String tipsType = "ENTRIES".equals(oldValue) ? ResManager.loadKDString("【单据分录】", "EntityFormPlugin_6", "epm-epml-formplugin", new Object[0]) : "STRUCT".equals(oldValue) ? ResManager.loadKDString("【结构（字典）】", "EntityFormPlugin_13", "epm-epml-formplugin", new Object[0]) : ResManager.loadKDString("【单据引用(F7)】或【多类别基础资料】", "EntityFormPlugin_7", "epm-epml-formplugin", new Object[0]);
                            // 当前节点原数据类型为%s，且已存在下级节点，不允许直接更改为简单值类型，建议删除其下级节点后，重新定义
                            getView().showTipNotification(String.format(ResManager.loadKDString("当前节点原数据类型为%s，且已存在下级节点，不允许直接更改为简单值类型，建议删除其下级节点后，重新定义", "EntityFormPlugin_12", "epm-epml-formplugin", new Object[0]), tipsType));
                            //新值老值一样，无改变就不触发后续事件。
                            getView().updateView("data_type", rowIndex);
                            e.setCancel(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String prop = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet.length == 1 && "data_type".equals(prop)) {
            String newValue = D.s(changeSet[0].getNewValue());
            //引用、分录或结构类型时显示插入下级字段按钮，其他类型隐藏
            getView().setVisible("REF".equals(newValue) || "ENTRIES".equals(newValue) || "REF(?)".equals(newValue) || "STRUCT".equals(newValue), "insertentry");
        }
    }

    /**
     * Linear scan of all rows; it matches by equals on the raw values, so the pk and pid must be
     * the same boxed type to count as a child.
     */
    private boolean hasChildren(DynamicObjectCollection treeentryentity, Object id) {
        for (DynamicObject entity : treeentryentity) {
            Object pid = entity.get("pid");
            if (id.equals(pid)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("treeentryentity");
        int row = evt.getRow();
        // Row -1 means no row was hit, so there is no data type to read.
        if (-1 == row) {
            return;
        }
        String dataType = entryEntity.get(row).getString("data_type");
        // 引用、分录或结构类型时显示插入下级字段按钮
        getView().setVisible("REF".equals(dataType) || "ENTRIES".equals(dataType) || "REF(?)".equals(dataType) || "STRUCT".equals(dataType), "insertentry");
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        if ("enum_values".equals(fieldKey)) {
            int clickEventRow = cellClickEvent.getRow();
            DynamicObject row = (DynamicObject) getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity").get(clickEventRow);

            if (!"ENUM".equals(D.s(row.get("data_type")))) {
                //当前配置行非枚举类型，不允许编辑枚举详情。
                getView().showTipNotification(ResManager.loadKDString("当前配置行非枚举类型，不允许编辑枚举详情。", "EntityFormPlugin_10", "epm-epml-formplugin", new Object[0]));
                return;
            }
            //校验通过后打开枚举编辑界面
            String enumValues = row.getString("enum_values");
            Map<String, Object> params = new HashMap<>();
            params.put("old_values", enumValues);
            params.put("row_index", clickEventRow);
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            params.put("dm_readOnly", customParams.get("dm_readOnly"));
            FormOpener.showForm(this, "iscx_dm_enum_editor", null, params, "returnEnumValues");
        }

    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A null return, such as a popup closed without confirming, leaves everything as it was.
        if (returnData == null) {
            return;
        }
        if ("returnEnumValues".equals(actionId)) {
            if (returnData instanceof Map) {
                Object new_values = ((Map<String, Object>) returnData).get("new_values");
                DynamicObjectCollection treeentryentity = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
                int row_index = D.i(((Map<String, Object>) returnData).get("row_index"));
                // The row index echoed back by the editor selects the row; a negative index skips
                // the write but the grid is still refreshed.
                if (row_index >= 0) {
                    treeentryentity.get(row_index).set("enum_values", SerializationUtils.toJsonString(new_values, true));
                }
                getView().updateView("treeentryentity");
            }
        } else if ("sync_metadata".equals(evt.getActionId())) {
            // The returned value is converted to a Long link id for syncMetadata.
            Long linkId = D.l(returnData);
            syncMetadata(linkId);
        }
    }

    /**
     * Looks the entity up by number; an error_stack key marks a failed lookup, which is logged and
     * thrown as a business error. On success the name becomes "entity name(parent catalog name)",
     * the remark names the table, and the field tree is cleared and rebuilt from pid 0 with a view
     * refresh.
     */
    private void syncMetadata(Long linkId) {
        String number = (String) getModel().getValue("number");
        Map<String, Object> objectMap = EntityUtil.get(number);
        if (objectMap.containsKey("error_stack")) {
            log.error((Throwable) objectMap.get("error_stack"));
            throw new KDBizException(ResManager.loadKDString("当前实体不存在，请检查实体编码是否正确。", "EntityFormPlugin_15", "epm-epml-formplugin", new Object[0]));
        }
        String tableName = (String) objectMap.get("table_name");
        String name = (String) objectMap.get("name");
        // Property path that reads the name of the catalog's parent.
        String parentCatalogName = getModel().getDataEntity().getString("catalog.parent.name");

        String remark = ResManager.loadKDString("数据表：%s", "EntityFormPlugin_17", "epm-epml-formplugin", new Object[]{tableName});

        getModel().setValue("name", name + "(" + parentCatalogName + ")");
        getModel().setValue("remark", remark);
        Object fields = objectMap.get("fields");
        // 清除原子节点并重新生成
        createFieldEntry(0L, fields, true, true);
        // Operations and events are replaced only when the lookup returns a list for them;
        // otherwise the current rows stay.
        setEntries(objectMap, "operations", "operation_number", "operation_label", true);
        setEntries(objectMap, "events", "event_number", "event_label", true);
        getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "EntityFormPlugin_16", "epm-epml-formplugin", new Object[0]));
    }

}
