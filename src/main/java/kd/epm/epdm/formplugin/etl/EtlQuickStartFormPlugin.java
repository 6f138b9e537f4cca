/*
 * Backs a quick-start form for configuring a data collection (ETL) task. The form covers source
 * and target apps, models, data models, field mappings, filters and per-row transfer rules. Caller
 * parameters seed the model before binding. Property changes clear the choices that depend on the
 * changed one. Clicks on grid cells open selection forms, and their results come back through
 * closedCallBack, keyed by action id, carrying the row and column they belong to. The Refresh
 * label loads the source fields into api_result and the target fields into tar_fields, then
 * auto-maps them into mapping_entries. A successful save converts the model into a task.
 */
package kd.epm.epdm.formplugin.etl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.fieldrange.MemberRange;
import kd.epm.epdm.common.enums.CompareTypeEnum;
import kd.epm.epdm.common.enums.EtlTransferRuleTypeEnum;
import kd.epm.epdm.formplugin.etl.util.DataQueryUtil;
import kd.epm.epdm.formplugin.etl.util.EtlTaskFormUtil;
import kd.epm.epdm.formplugin.etl.util.EtlTaskQuickStartUtil;

public class EtlQuickStartFormPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

    private static final String ENTRY_FILTER              = "filters";

    /**
     * Entry holding the source fields loaded by refresh; openFieldSelectForm offers its rows as
     * the source field list.
     */
    private static final String ENTRY_API_RESULT          = "api_result";

    /**
     * Columns of the api_result entry: field name, display label and data type, one row per source
     * field.
     */
    private static final String F_RESULT_FIELD_NAME       = "result_field_name";

    private static final String F_RESULT_FIELD_LABEL      = "result_field_label";

    private static final String F_RESULT_DATA_TYPE        = "result_data_type";

    private static final String VAL_SOURCETYPE_TABLE      = "table";

    /**
     * Used both as the field key of the rule column and as the action id that closedCallBack
     * matches for the rule form.
     */
    private static final String TRANSFER_RULE             = "transfer_rule";

    /**
     * Holds the rule configuration JSON returned by the rule form; it is cleared when the rule
     * field is emptied.
     */
    private static final String TRANSFER_RULE_TEXT        = "transfer_rule_text";

    /**
     * Text field keys registered for clicks; click() dispatches on these same keys via the
     * TextEdit field key.
     */
    private static final String[] CLICK_KEYS              = { "tar_column", "src_column",
            "filter_column", "fixed_value", TRANSFER_RULE };

    /**
     * Used only to record the exception when conversion after save fails.
     */
    private static final Log log = LogFactory.getLog(EtlQuickStartFormPlugin.class);

    public void getEntityType(GetEntityTypeEventArgs e) {
        EtlTaskFormUtil.initEntityType(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Parameters are copied into the model first, so the helper checks below see the values
        // the caller passed.
        super.beforeBindData(e);

        initFromParams();

        // Source apps offer four app types; target apps offer three, without RPT.
        List<ComboItem> items = EPDMETLTaskHelper.initAppComboItem(
                Lists.newArrayList(AppTypeEnum.EMR, AppTypeEnum.CM, AppTypeEnum.RPT, AppTypeEnum.BGMD));
        ComboEdit appSrcControl = this.getControl("appsrc");
        appSrcControl.setComboItems(items);


        List<ComboItem> tarItems = EPDMETLTaskHelper.initAppComboItem(
                Lists.newArrayList(AppTypeEnum.EMR, AppTypeEnum.CM, AppTypeEnum.BGMD));
        ComboEdit appTarControl = this.getControl("apptar");
        appTarControl.setComboItems(tarItems);

        // Defaults the target link to the system's own database link when one exists.
        DynamicObject selfLink = EPDMETLTaskHelper.getSelfDbLink();
        if (selfLink != null) {
            this.getModel().setValue("linktar", selfLink.getLong("id"));
        }

        // For a multi-dimension target, the mapping grid columns are relabelled as dimension code
        // and name.
        if (EPDMETLTaskHelper.isMultiDsTarget(this.getModel())) {
            EntryGrid mappingGrid = (EntryGrid) this.getView().getControl("mapping_entries");
            mappingGrid.setColumnProperty("tar_column", "header",
                    new LocaleString(ResManager.loadKDString("维度编码", "EtlTaskFormPlugin_26", "epm-epml-formplugin", new Object[0])));
            mappingGrid.setColumnProperty("tar_desc", "header",
                    new LocaleString(ResManager.loadKDString("维度名称", "EtlTaskFormPlugin_27", "epm-epml-formplugin", new Object[0])));
            mappingGrid.setColumnProperty("src_column", "header",
                    new LocaleString(ResManager.loadKDString("源字段(维度)", "EtlTaskFormPlugin_29", "epm-epml-formplugin", new Object[0])));
            mappingGrid.setColumnProperty("src_desc", "header",
                    new LocaleString(ResManager.loadKDString("源字段(维度)描述", "EtlTaskFormPlugin_30", "epm-epml-formplugin", new Object[0])));
        }

        // The boolean selects the side: true shows the multi-source controls, false the
        // multi-target ones, as in propertyChanged.
        if (EPDMETLTaskHelper.isMultiDsSrc(this.getModel())) {
            EPDMETLTaskHelper.multiDsVisible(this.getView(), getModel(), true);
        }

        if (EPDMETLTaskHelper.isMultiDsTar(this.getModel())) {
            EPDMETLTaskHelper.multiDsVisible(this.getView(), getModel(), false);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The refresh label is not a TextEdit, so it gets its own listener; click() tells the two
        // apart by source type.
        this.addClickListeners(CLICK_KEYS);

        Label refreshLabel = (Label) this.getView().getControl("refresh");
        refreshLabel.addClickListener(this);

        // Each key listed here is handled by a case in beforeF7Select.
        EpbsControlUtils.addF7SelectListener(this.getView(), this,
                new String[] { "linksrc", "linktar", "datamodesrc", "datamodetar", "modelsrc",
                        "modeltar", "bizmodelsrc_basedata", "bizmodeltar_basedata",
                        "extmodeltar_basedata", "membermap" });
    }

    private void initFromParams() {
        // The id is set even when the parameter is absent, while the fields below are only set
        // when non-empty, so their defaults are not blanked.
        this.getModel().setValue("id", this.getView().getFormShowParameter().getCustomParam("id"));
        initFromParam("number");
        initFromParam("name");
        initFromParam("remark");
        initFromParam("sourcetype");
        initFromParam("tartype");
    }

    private void initFromParam(String paramName) {
        // Custom parameters read here must be strings, because the value is cast to String.
        String paramValue = (String) this.getView().getFormShowParameter().getCustomParam(paramName);
        if (StringUtils.isNotEmpty(paramValue)) {
            this.getModel().setValue(paramName, paramValue);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Routes by property name; modelsrc and modeltar share one helper that receives the name
        // to tell the sides apart. Names not listed keep the default F7 behaviour.
        String name = beforeF7SelectEvent.getProperty().getName();
        switch (name) {
            case "linksrc":
                EtlTaskFormUtil.linkSrcF7Select(this.getModel(), beforeF7SelectEvent);
                break;
            case "linktar":
                // The target link selector only gets a source_app tag; no other filter is applied
                // here.
                beforeF7SelectEvent.getFormShowParameter().setCustomParam("source_app", "epm");
                break;
            case "datamodesrc":
                EtlTaskFormUtil.dataModelSrcF7Select(this.getModel(), beforeF7SelectEvent);
                break;
            case "datamodetar":
                EtlTaskFormUtil.dataModelTarF7Select(this.getView(), getModel(), beforeF7SelectEvent);
                break;
            case "modelsrc":
            case "modeltar":
                EtlTaskFormUtil.modelF7Select(this.getView(), getModel(), beforeF7SelectEvent, name);
                break;
            case "bizmodelsrc_basedata":
                EtlTaskFormUtil.bizModelSrcF7Select(this.getView(), getModel(), beforeF7SelectEvent);
                break;
            case "bizmodeltar_basedata":
            case "extmodeltar_basedata":
                EtlTaskFormUtil.bizModelTarF7Select(this.getView(), getModel(), beforeF7SelectEvent);
                break;
            case "membermap":
                EtlTaskFormUtil.memberMapF7Select(this, this.getView(), getModel(), beforeF7SelectEvent, name);
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read, which is enough for a single-field edit.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldVal = e.getChangeSet()[0].getOldValue();

        // Each case clears the fields that depend on the changed one, for example a new target
        // model removes its target fields and data model, so stale choices do not remain.
        switch(key) {
            case "linktar":
                getModel().setValue("apptar", "");
                break;
            case "apptar":
                EPDMETLTaskHelper.multiDsVisible(getView(), getModel(), false);
                getModel().setValue("modeltar", "");
                break;
            case "modeltar":
                getModel().deleteEntryData("tar_fields");
                getModel().setValue("datamodetar", "");
                getModel().setValue("bizmodeltarid", null);
                break;
            case "datamodetar":
                if (EPDMETLTaskHelper.isMultiDsTarget(getModel())) {
                    EPDMETLTaskHelper.updateBizModelId(getModel(), "datamodetar_id", "bizmodeltarid");
                }
                break;
            case "otherdc":
                EPDMETLTaskHelper.multiDsVisible(getView(), getModel(), true);
                getModel().setValue("appsrc", "");
                break;
            case "appsrc":
                EPDMETLTaskHelper.multiDsVisible(getView(), getModel(), true);
                getModel().setValue("modelsrc", "");
                getModel().setValue("datamodesrc", "");
                break;
            case "modelsrc":
                getModel().setValue("datamodesrc", "");
                break;
            case "datamodesrc":
                getModel().deleteEntryData("filters");
                if (EPDMETLTaskHelper.isMultiDsSrc(getModel())) {
                    EPDMETLTaskHelper.updateBizModelId(getModel(), "datamodesrc_id", "bizmodelsrcid");
                }
                break;
            case "src_column":
                // The member map belongs to the old source column, so it is cleared on the same
                // row before the label and type are refreshed.
                getModel().setValue("membermap", "", e.getChangeSet()[0].getRowIndex());
                DataQueryUtil.updateFieldLabelAndType(this, key,"src_desc");
                break;
            case "bizmodeltar_basedata":
                // bizmodeltarid mirrors the primary key of the chosen record, or null when
                // cleared. Target fields are dropped only when a previous value is replaced, not
                // on the first pick.
                getModel().setValue("bizmodeltarid", null != newValue ? ((DynamicObject) newValue).getPkValue() : null);
                if (oldVal != null) {
                    getModel().deleteEntryData("tar_fields");
                }
                break;
            case "extmodeltar_basedata":
                getModel().setValue("bizmodeltarid", null != newValue ? ((DynamicObject) newValue).getPkValue() : null);
                break;
            case "isvar":
            case "filter_compare":
                handleFilterChange(e);
                break;
            case "filter_column":
                updateFilterFieldLabels();
                break;
            case TRANSFER_RULE:
                // An emptied rule also empties the stored JSON on that row, so an old
                // configuration is not kept.
                if (StringUtils.isEmpty(D.s(newValue))) {
                    getModel().setValue(TRANSFER_RULE_TEXT, "", e.getChangeSet()[0].getRowIndex());
                }
                break;
        }
    }

    /**
     * For IS_NULL or IS_NOT_NULL comparisons no value applies, so the row's variable flag and
     * fixed value are reset. An empty comparison leaves the row unchanged.
     */
    private void handleFilterChange(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        int idx = changeData.getRowIndex();
        DynamicObject obj = (DynamicObject) changeData.getDataEntity();
        if (!StringUtils.isEmpty(obj.getString("filter_compare"))) {
            CompareTypeEnum compareType = CompareTypeEnum.get(obj.getString("filter_compare"));
            if (compareType == CompareTypeEnum.IS_NULL || compareType == CompareTypeEnum.IS_NOT_NULL) {
                getModel().setValue("isvar", false, idx);
                getModel().setValue("filter_value_fixed", "", idx);
            }
        }
    }

    /**
     * Refreshes the label and type of every filter row, not just the edited one, by looking each
     * row's column up by fullnumber in the fields of the selected source data model. It returns
     * early when no data model is chosen or its id is not positive.
     */
    private void updateFilterFieldLabels() {
        DynamicObject datamodesrc = (DynamicObject) getModel().getValue("datamodesrc");
        if (datamodesrc == null) {
            return;
        }
        long dataModelId = datamodesrc.getLong("id");
        if (dataModelId <= 0) {
            return;
        }

        List<Map<String, Object>> fields = EtlFieldSelectFormPluginHelper.getFieldsByDataModel(dataModelId, null, null);

        // When two fields share a fullnumber, the merge function keeps the first.
        Map<String, Map<String, Object>> presetMap = fields.stream()
                .collect(Collectors.toMap(k -> D.s(k.get("fullnumber")), v -> v, (v1, v2) -> v1));

        DynamicObjectCollection entries = getModel().getEntryEntity("filters");
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            String fieldValue = entry.getString("filter_column");
            // Rows whose column is not found keep their current label and type.
            if (presetMap.containsKey(fieldValue)) {
                Map<String, Object> preset = presetMap.get(fieldValue);
                getModel().setValue("filter_label", D.s(preset.get("label")), i);
                getModel().setValue("filter_type", D.s(preset.get("data_type")), i);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        final Object src = evt.getSource();
        if (src instanceof TextEdit) {
            TextEdit source = (TextEdit) evt.getSource();
            String fieldKey = source.getFieldKey();
            // Mapping columns use the get_fields callback and filter columns use filters; both
            // action ids are handled in closedCallBack.
            switch (fieldKey) {
                case "tar_column":
                    openFieldSelectForm("datamodetar", "get_fields", "tar_column");
                    break;
                case "src_column":
                    openFieldSelectForm("datamodesrc", "get_fields", "src_column");
                    break;
                case "filter_column":
                    openFieldSelectForm("datamodesrc", "filters", "filter_column");
                    break;
                case "fixed_value":
                    DataQueryUtil.showFixValueSelectForm(this, getModel(), getModel().getEntryCurrentRowIndex("mapping_entries"));
                    break;
                case "transfer_rule":
                    openTransferRuleSelectForm(fieldKey);
                    break;
            }
        } else if (src instanceof Label) {
            String labelKey = ((Label)src).getKey();
            if ("refresh".equals(labelKey)) {
                refreshMappingFields();
            }
        }
    }

    /**
     * Source columns are offered from the api_result rows and target columns from tar_fields, both
     * filled by refresh, so an empty list means the user must refresh first. The $row and #FLAG
     * custom data travel with each returned field, which is how applyMappingFields and
     * setFilterFields know which row and column to fill.
     */
    private void openFieldSelectForm(String dataModelKey, String callback, String flag) {
        boolean isSrc = "datamodesrc".equals(dataModelKey);
        List<Map<String, Object>> fieldList = isSrc ? this.buildFieldListFromApiResult() : this.buildFieldListFromTarFields();
        if (fieldList == null || fieldList.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先刷新字段。", "EtlQuickStartFormPlugin_1", "epm-epml-formplugin", new Object[0]));
            return;
        }
        String entryName = "filter_column".equals(flag) ? "filters" : "mapping_entries";
        int row = getModel().getEntryCurrentRowIndex(entryName);

        Map<String, Object> param = new HashMap<>(16);
        Map<String, Object> customData = new HashMap<>(16);
        customData.put("$row", row);
        customData.put("#FLAG", flag);
        param.put("customData", customData);
        param.put("fieldList", fieldList);
        // Mapping columns allow multi-select, and chooseList pre-selects the row's current
        // comma-separated values.
        if ("tar_column".equals(flag) || "src_column".equals(flag)) {
            param.put("single", Boolean.FALSE);
            param.put("chooseList", this.getFieldValues("mapping_entries", flag, row));
        }
        if ("tar_column".equals(flag)) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("mapping_entries");
            // Collects the target column of every mapping row into selectList, which is sent to
            // the selection form with the request.
            List<String> selectList = (List)entryEntity.stream().map((entry) -> {
                return entry.getString("tar_column");
            }).collect(Collectors.toList());
            param.put("selectList", selectList);
        }
        FormOpener.showForm(this, "epdm_etl_field_select", "", param , callback);
    }

    /**
     * The callback passed in is the field key transfer_rule, which matches the TRANSFER_RULE case
     * in closedCallBack.
     */
    private void openTransferRuleSelectForm(String callback) {
        int row = getModel().getEntryCurrentRowIndex("mapping_entries");

        Map<String, Object> param = new HashMap<>(16);
        String srcField = D.s(getModel().getValue("src_column", row));
        String tarField = D.s(getModel().getValue("tar_column", row));
        param.put("src_field", srcField);
        param.put("tar_field", tarField);

        // When a middle table is generated, its field name is derived from the task id and the
        // source field; otherwise the target field is used as is.
        if (EPDMETLTaskHelper.isNeedGenMidTable(getModel())) {
            String midTableField = EPDMETLTaskHelper.getMidTableFieldName(D.l(getModel().getValue("id")), srcField);
            param.put("mid_table_field", midTableField);
        } else {
            param.put("mid_table_field", tarField);
        }

        String existJson = D.s(getModel().getValue(TRANSFER_RULE_TEXT, row));
        // Existing JSON is passed so the rule form opens with the current configuration.
        if (StringUtils.isNotEmpty(existJson)) {
            param.put("configJson", existJson);
        }
        FormOpener.showForm(this, "epdm_etl_transfer_rule", "", param, callback);
    }

    @SuppressWarnings("unchecked")
    private void applyTransferRuleConfig(Object returnData) {
        if (!(returnData instanceof String)) {
            return;
        }
        int row = getModel().getEntryCurrentRowIndex("mapping_entries");
        String jsonStr = D.s(returnData);

        // The raw JSON is stored first, so it is kept even when its rule_type is unknown.
        getModel().setValue(TRANSFER_RULE_TEXT, jsonStr, row);

        Map<String, Object> config = (Map<String, Object>) JSONUtils.parse(jsonStr, Map.class);
        if (config != null) {
            String ruleType = D.s(config.get("rule_type"));
            EtlTransferRuleTypeEnum ruleTypeEnum = EtlTransferRuleTypeEnum.getByNumber(ruleType);
            // An unrecognised rule_type leaves the rule field as it was. A non-empty name never
            // triggers the clearing branch in propertyChanged.
            if (ruleTypeEnum != null) {
                getModel().setValue(TRANSFER_RULE, ruleTypeEnum.getName(), row);
            }
        }
        this.getView().updateView("mapping_entries");
    }

    /**
     * Turns api_result rows into the flat field-list shape the selection form expects. An empty
     * entry gives an empty list, which openFieldSelectForm reports as "refresh first".
     */
    private List<Map<String, Object>> buildFieldListFromApiResult() {
        DynamicObjectCollection entries = getModel().getEntryEntity(ENTRY_API_RESULT);
        if (entries == null || entries.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> list = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            Map<String, Object> field = new HashMap<>(8);
            String fieldName = entry.getString(F_RESULT_FIELD_NAME);
            // The id is the list position from 1 (0 is the tree root). Fields are matched back by
            // fullnumber, which equals the field name.
            field.put("id", (long) i + 1);
            field.put("field", fieldName);
            field.put("fullnumber", fieldName);
            field.put("label", entry.getString(F_RESULT_FIELD_LABEL));
            field.put("data_type", entry.getString(F_RESULT_DATA_TYPE));
            // Every item is a leaf, so the form shows a flat list.
            field.put("isLeaf", true);
            list.add(field);
        }
        return list;
    }

    /**
     * Same shape as buildFieldListFromApiResult, built from target field rows; for example rows A
     * and B become ids 1 and 2, with field and fullnumber A and B.
     */
    private List<Map<String, Object>> buildFieldListFromTarFields() {
        DynamicObjectCollection entries = getModel().getEntryEntity("tar_fields");
        if (entries == null || entries.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> list = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            Map<String, Object> field = new HashMap<>(8);
            String fieldName = entry.getString("field_name_tar");
            field.put("id", (long) i + 1);
            field.put("field", fieldName);
            field.put("fullnumber", fieldName);
            field.put("label", entry.getString("field_label_tar"));
            field.put("data_type", entry.getString("data_type_tar"));
            field.put("isLeaf", true);
            list.add(field);
        }
        return list;
    }

    /**
     * Splits the stored comma-separated value into a list; for example "a,b" becomes [a, b]. A
     * missing entry, a row at or past the end, or an empty value gives an empty list.
     */
    private List<String> getFieldValues(String entryName, String fieldKey, int row) {
        List<String> chooseList = new ArrayList(10);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryName);
        if (entryEntity == null || entryEntity.size() <= row) {
            return chooseList;
        }
        String chooseValue = ((DynamicObject)entryEntity.get(row)).getString(fieldKey);
        if (StringUtils.isNotEmpty(chooseValue)) {
            Arrays.stream(chooseValue.split(",")).forEach(chooseList::add);
        }
        return chooseList;
    }

    /**
     * Fills the source and target field lists, then matches tar_fields against api_result to build
     * mapping_entries.
     */
    private void refreshMappingFields() {
        this.fillSrcAndTarFields();
        DataQueryUtil.autoMapping("tar_fields", "api_result", getView(), getModel(),"mapping_entries", true, true);
        getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "EtlQuickStartFormPlugin_4", "epm-epml-formplugin", new Object[0]));
    }

    /**
     * The helpers get a proxy view, so notifications they raise are suppressed while the real view
     * is used for everything else. Each side is filled according to its type; a single-table
     * source that is not of type "table" is left untouched.
     */
    public void fillSrcAndTarFields() {

        IFormView silentView = this.createSilentView();

        if (EPDMETLTaskHelper.isMultiDsSrc(this.getModel())) {
            EPDMETLTaskHelper.syncDim(silentView, this.getModel(), true);
            EPDMETLTaskHelper.addMultiDsSrcParams(this.getView(), this.getModel());
        } else if ("table".equals(D.s(this.getModel().getValue("sourcetype")))) {
            this.fillSrcApiResultFromDataModel();
        }

        if (EPDMETLTaskHelper.isMultiDsTar(this.getModel())) {
            EPDMETLTaskHelper.syncDim(silentView, this.getModel(), false);
        } else if (EPDMETLTaskHelper.isTableTarget(getModel())) {
            DataQueryUtil.autofill("field_name_tar", silentView, getModel());
        }
    }

    /**
     * Reloads api_result from the selected source data model's fields. Existing rows are replaced
     * only when the fetch returns fields; otherwise they are kept.
     */
    public void fillSrcApiResultFromDataModel() {
        DynamicObject datamodesrc = (DynamicObject) getModel().getValue("datamodesrc");
        if (datamodesrc == null) {
            return;
        }
        long dataModelId = datamodesrc.getLong("id");
        if (dataModelId == 0) {
            return;
        }

        JSONArray fieldsArray = DataModelServiceHelper.get().getDataModelFields(dataModelId);
        if (fieldsArray == null || fieldsArray.isEmpty()) {
            return;
        }
        getModel().deleteEntryData(ENTRY_API_RESULT);
        // Rows are created right after the delete, so they sit at indexes 0 to n-1 and line up
        // with the loop; three fields fill rows 0, 1 and 2.
        getModel().batchCreateNewEntryRow(ENTRY_API_RESULT, fieldsArray.size());
        for (int i = 0; i < fieldsArray.size(); i++) {
            JSONObject field = (JSONObject) fieldsArray.get(i);
            getModel().setValue(F_RESULT_FIELD_NAME, field.getString("field"), i);
            getModel().setValue(F_RESULT_FIELD_LABEL, field.getString("label"), i);
            getModel().setValue(F_RESULT_DATA_TYPE, field.getString("data_type"), i);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String action = event.getActionId();
        Object returnData = event.getReturnData();
        try {
            switch (action) {
                case "get_fields":
                    this.applyMappingFields(returnData);
                    break;
                case "filters":
                    if (returnData instanceof List) {
                        this.setFilterFields((List)returnData);
                    }
                    break;
                case "FixValueSelect":
                    this.fillFixValByF7(returnData);
                    break;
                case "membermap":
                    AbstractGrid grid = (AbstractGrid)this.getView().getControl("mapping_entries");
                    // The member map goes to the first selected grid row, using the first returned
                    // record's key. Nothing happens with no selection or a null result.
                    int[] rows = grid.getEntryState().getSelectedRows();
                    if (rows.length > 0 && returnData != null) {
                        getModel().setValue("membermap", ((ListSelectedRowCollection)returnData).get(0).getPrimaryKeyValue(), rows[0]);
                    }
                    break;
                case TRANSFER_RULE:
                    this.applyTransferRuleConfig(returnData);
                    break;
            }
        } catch (KDBizException ex) {
            if (ex.getErrorCode() != null && "IgnoreCatch".equals(ex.getErrorCode().getCode())) {
                throw ex;
            }
            getView().showTipNotification(ex.getMessage());
        }
    }

    /**
     * Each returned field names its target row and column in customData. Values for one flag build
     * up in a single joiner across items: picking a, b and c for row 2's source column sets it to
     * a, then a,b, then a,b,c, and the labels follow the same pattern.
     */
    private void applyMappingFields(Object returnData) {
        if (!(returnData instanceof List)) {
            return;
        }
        List<Map<String, Object>> dataList = (List)returnData;
        if (dataList.isEmpty()) {
            return;
        }
        // The row objects are written directly rather than through the model's setValue, so the
        // grid is refreshed explicitly at the end.
        DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection("mapping_entries");
        StringJoiner srcFieldJoiner = new StringJoiner(",");
        StringJoiner srcLabelJoiner = new StringJoiner(",");
        StringJoiner tarFieldJoiner = new StringJoiner(",");
        StringJoiner tarLabelJoiner = new StringJoiner(",");

        for (Map<String, Object> map : dataList) {
            Map<String, Object> customData = (Map) map.get("customData");
            int row = D.i(customData.get("$row"));
            DynamicObject object = (DynamicObject)entries.get(row);
            // A source pick also clears the row's fixed value and member map. Any other flag is
            // treated as a target pick, which clears only the member map.
            if ("src_column".equals(customData.get("#FLAG"))) {
                object.set("src_column", srcFieldJoiner.add(D.s(map.get("fullnumber"))).toString());
                object.set("src_desc", srcLabelJoiner.add(D.s(map.get("label"))).toString());
                object.set("fixed_value", null);
                object.set("membermap", "");
            } else {
                object.set("tar_column", tarFieldJoiner.add(D.s(map.get("fullnumber"))).toString());
                object.set("tar_desc", tarLabelJoiner.add(D.s(map.get("label"))).toString());
                object.set("membermap", "");
            }
        }
       this.getView().updateView("mapping_entries");
    }

    /**
     * A single field fills the row that opened the form. With several, the first fills that row
     * and each other one gets a new row at the end; three fields picked from row 1 fill row 1 plus
     * two appended rows. The type is read from the "type" key.
     */
    private void setFilterFields(List<Map<String, Object>> dataList) {
        if (dataList == null || dataList.isEmpty()) {
            return;
        }
        Map<String, Object> firstData = dataList.get(0);
        Map<String, Object> customData = (Map) firstData.get("customData");
        int row = D.i(customData.get("$row"));
        if (dataList.size() == 1) {
            this.getModel().setValue("filter_column", D.s(firstData.get("fullnumber")), row);
            this.getModel().setValue("filter_label", D.s(firstData.get("label")), row);
            this.getModel().setValue("filter_type", D.s(firstData.get("type")), row);
        } else {
            for (int i = 0; i < dataList.size(); i++) {
                Map<String, Object> data = dataList.get(i);
                int targetRow;
                if (i == 0) {
                    targetRow = row;
                } else {
                    targetRow = this.getModel().createNewEntryRow("filters");
                }

                this.getModel().setValue("filter_column", D.s(data.get("fullnumber")), targetRow);
                this.getModel().setValue("filter_label", D.s(data.get("label")), targetRow);
                this.getModel().setValue("filter_type", D.s(data.get("type")), targetRow);
            }
        }

        this.getView().updateView(ENTRY_FILTER);
    }

    /**
     * Returns a dynamic proxy over IFormView. The three notification methods return null without
     * effect, and every other call is forwarded to the current view, looked up at call time.
     */
    private IFormView createSilentView() {
        return (IFormView) Proxy.newProxyInstance(IFormView.class.getClassLoader(), new Class[]{IFormView.class}, (proxy, method, args) -> {
            String name = method.getName();
            if ("showTipNotification".equals(name) || "showSuccessNotification".equals(name) || "showErrorNotification".equals(name)) {
                return null;
            }
            return method.invoke(this.getView(), args);
        });
    }

    private void fillFixValByF7(Object returnData) {
        // Only MemberRange results are applied; the member number goes into the current mapping
        // row.
        if (returnData instanceof MemberRange) {
            int rowIndex = getModel().getEntryCurrentRowIndex("mapping_entries");
            getModel().setValue("fixed_value", ((MemberRange) returnData).getMemberNumber(), rowIndex);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Runs only after a successful save: the mapped type is changed with -1, then the model is
        // converted and saved. The form closes on success. Any exception shows an error and is
        // logged, and the form stays open.
        if ("save".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            EPDMETLTaskHelper.changeMappedType(getView(), getModel(), -1);
            try {
                EtlTaskQuickStartUtil.convertAndSave(getModel());
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EtlQuickStartFormPlugin_2", "epm-epml-formplugin", new Object[0]));
                getView().close();
            } catch (Exception ex) {
                getView().showErrorNotification(ResManager.loadKDString("采集任务新增失败。", "EtlQuickStartFormPlugin_3", "epm-epml-formplugin", new Object[0]));
                log.error("EtlQuickStartFormPlugin save error: ", ex);
            }
        }
    }
}
