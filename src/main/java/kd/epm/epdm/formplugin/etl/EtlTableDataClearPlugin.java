/*
 * Runs a dialog in which the user edits filter rows that describe which table data to clear, and
 * returns those rows to the form that opened it. At initialize it reads the data model id and the
 * process-variable numbers from the custom show parameters. On new data it rebuilds the filter
 * entry from a JSON clear scope. Clicks on a row's field or parameter cell open selector forms,
 * and closedCallBack writes the chosen values back into that row. For the OK operation,
 * beforeDoOperation checks every row, and afterDoOperation runs the rows through the ETL
 * where-clause helper, hands the collection to the parent and closes the dialog.
 */
package kd.epm.epdm.formplugin.etl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.analytics.QueryDesignerControlHelper;
import kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper;
import kd.epm.epdm.business.etl.helper.EtlDataViewHelper;
import kd.epm.epdm.business.etl.vo.TableDataClearRange;
import kd.epm.epdm.business.vo.FilterEntityKey;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * etl 清除表数据
 **/
public class EtlTableDataClearPlugin extends AbstractFormPlugin {


    /**
     * Key of the filter entry. closedCallBack also treats a return whose action id equals this key
     * as output from the field selector.
     */
    public static final String FILTER_ENTRY_NAME = "filterentry";
    /**
     * 参数值列：存储 <%流程变量%> 形式的引用
     */
    public static final String PARAMS_VALUE = "params_value";

    /** 配置了流程变量的行允许使用的比较方式 */
    private static final List<String> ALLOWED_COMPARE_TYPES_FOR_PARAMS = Arrays.asList("=", "in", ">", ">=", "<", "<=", "<>");

    /**
     * Taken unchanged from the dataModelId custom parameter and converted with D.l only when the
     * field selector is opened.
     */
    public Object dataModelId;

    /**
     * Process-variable numbers offered by the parameter selector. A number ending in "_in" is
     * flagged as multi-valued there, and when null or empty the selector is not opened.
     */
    public List<String> paramNumbers;

    @Override
    public void initialize() {
        super.initialize();

        this.dataModelId = this.getView().getFormShowParameter().getCustomParam("dataModelId");
        // Unchecked cast, so the caller must pass a list of strings under paramNumbers.
        this.paramNumbers = (List<String>) this.getView().getFormShowParameter().getCustomParam("paramNumbers");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both cells route to click(), which branches on the field key.
        this.addClickListeners("field", PARAMS_VALUE);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Expected to be a JSON array of TableDataClearRange. When it is absent or empty, the
        // default new entry is left as is.
        String clearScope = (String) this.getView().getFormShowParameter().getCustomParam("clearScope");

        if (StringUtils.isEmpty(clearScope)) {
            return;
        }

        // Existing rows are removed before parsing. If the parsed list is empty, the entry
        // therefore stays empty instead of keeping its default rows.
        this.getModel().deleteEntryData(FILTER_ENTRY_NAME);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(FILTER_ENTRY_NAME);
        List<TableDataClearRange> rangeList = JSONUtils.parseArray(clearScope, TableDataClearRange.class);

        if (CollectionUtils.isEmpty(rangeList)) {
            return;
        }

        for (TableDataClearRange range : rangeList) {
            // Each range becomes one row, and its values are copied column by column, with
            // paramValue going into params_value.
            DynamicObject row = entryEntity.addNew();
            row.set("id", range.getId());
            row.set("field", range.getField());
            row.set("name", range.getName());
            row.set("datatype", range.getDataType());
            row.set("comparetype", range.getCompareType());
            row.set("value", range.getValue());
            row.set(PARAMS_VALUE, range.getParamValue());
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast assumes that only the two registered text cells raise clicks here.
        TextEdit source = (TextEdit) evt.getSource();
        String fieldKey = source.getFieldKey();

        if (fieldKey.equals("field")) {

            // The current row index is passed on so that the selector's result can be written back
            // to the row that was clicked.
            int row = IDataModelUtils.getEntryRowIndex(this, FILTER_ENTRY_NAME);
            EtlFieldSelectFormPluginHelper.showFieldSelectorForm(this, this.getModel(), D.l(this.dataModelId), null, FILTER_ENTRY_NAME, null, null, row, null);
        } else if (fieldKey.equals(PARAMS_VALUE)) {
            openParamsSelectForm();
        }

    }

    /**
     * 打开流程变量选择弹窗
     */
    private void openParamsSelectForm() {
        if (CollectionUtils.isEmpty(this.paramNumbers)) {
            this.getView().showTipNotification(ResManager.loadKDString("无可选参数。", "EtlTableDataClearPlugin_1", "epm-epml-formplugin"));
            return;
        }

        int row = IDataModelUtils.getEntryRowIndex(this, FILTER_ENTRY_NAME);
        // 将流程变量转换为字段列表结构
        List<Map<String, Object>> fieldList = new ArrayList<>(this.paramNumbers.size());
        // Synthetic ids count up from 1, and pid 0 makes every variable a top-level leaf. For
        // example, ["year", "org_in"] becomes id 1 "year" and id 2 "org_in", with only the second
        // flagged is_multiple.
        long fieldId = 0L;
        for (String paramNumber : this.paramNumbers) {
            Map<String, Object> fieldMap = new HashMap<>(16);
            fieldMap.put("id", ++fieldId);
            fieldMap.put("pid", 0L);
            fieldMap.put("fullnumber", paramNumber);
            fieldMap.put("field", paramNumber);
            fieldMap.put("data_type", "varchar");
            fieldMap.put("label", paramNumber);
            fieldMap.put("is_multiple", paramNumber.endsWith("_in"));
            fieldMap.put("is_required", false);
            fieldMap.put("is_primary_key", false);
            fieldMap.put("is_private", false);
            fieldMap.put("isLeaf", true);
            fieldList.add(fieldMap);
        }

        Map<String, Object> param = new HashMap<>(16);
        param.put("fieldList", fieldList);
        Map<String, Object> customData = new HashMap<>(8);
        // The row index travels through the selector's customData, and closedCallBack reads it
        // back from the first returned item.
        customData.put("$row", row);
        param.put("customData", customData);

        // 回显已选流程变量
        String currentValue = D.s(this.getModel().getValue(PARAMS_VALUE, row));
        if (StringUtils.isNotEmpty(currentValue)) {
            // The stored cell text is split on commas to preselect entries, so a single stored
            // reference gives a one-item list.
            param.put("chooseList", Arrays.asList(currentValue.split(",")));
        }

        // The action id PARAMS_VALUE sends the selector's return to the second branch of
        // closedCallBack.
        FormOpener.showForm(this, "epdm_etl_field_select", "", param, PARAMS_VALUE);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // When the child form returns no data, no row changes.
        if (null == event.getReturnData()) {
            return;
        }

        String actionId = event.getActionId();
        if (actionId.equals(FILTER_ENTRY_NAME)) {
            // Maps entry columns to the keys in the field selector's returned items: field comes
            // from fullnumber, name from label, and datatype from type.
            Map<String, String> mapping = new HashMap<>(8);
            mapping.put("field", "fullnumber");
            mapping.put("name", "label");
            mapping.put("datatype", "type");

            QueryDesignerControlHelper.fieldsFullCallBack(this.getModel(), this.getView(), event, mapping);
            this.getView().updateView(FILTER_ENTRY_NAME);
        } else if (actionId.equals(PARAMS_VALUE)) {
            // Only the first returned item is used, even if the selector returns several.
            List<Map<String, Object>> returnList = (List<Map<String, Object>>) event.getReturnData();
            if (CollectionUtils.isNotEmpty(returnList)) {
                // Falls back to row 0 when the returned item carries no customData map.
                int row = 0;
                Object customDataObj = returnList.get(0).get("customData");
                if (customDataObj instanceof Map) {
                    row = D.i(((Map<String, Object>) customDataObj).get("$row"));
                }
                // Example: choosing "org_in" stores "<%org_in%>" in params_value, clears the
                // literal value and sets comparetype to "in". Choosing "year" stores "<%year%>"
                // and leaves comparetype unchanged.
                String fieldValue = D.s(returnList.get(0).get("fullnumber"));
                // 以 <%流程变量%> 形式记录到 params_value 字段
                this.getModel().setValue(PARAMS_VALUE, "<%" + fieldValue + "%>", row);
                // 清空比较值
                this.getModel().setValue("value", "", row);
                // 流程变量以 _in 结尾时，设置比较方式为 in
                if (fieldValue.endsWith("_in")) {
                    this.getModel().setValue("comparetype", "in", row);
                }
                this.getView().updateView(FILTER_ENTRY_NAME);
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);


        // Validation runs only for form operations whose key is btnok, and a failed rule cancels
        // that operation.
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOperate = (FormOperate) args.getSource();
            String operateKey = formOperate.getOperateKey();
            if ("btnok".equals(operateKey)) {
                // 校验：比较方式、比较值、流程变量的填写规则
                validateCompareTypeForParams(args);
            }
        }

    }

    /**
     * 校验比较方式、比较值、流程变量的填写规则。
     * 1) 比较方式为"为空"或"不为空"时，比较值和流程变量不能填写；
     * 2) 比较值和流程变量不可同时填写；
     * 3) 流程变量的比较方式只能是等于、IN、大于、大于或等于、小于、小于或等于、不等于；
     * 4) 流程变量以 _in 结尾时，比较方式不可选择 = ，必须选择 IN。
     */
    private void validateCompareTypeForParams(BeforeDoOperationEventArgs args) {
        // Rows are checked in order. The first row that breaks a rule shows one tip, cancels, and
        // stops the loop, so later rows are not checked.
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(FILTER_ENTRY_NAME);
        for (DynamicObject row : entryEntity) {
            String compareType = D.s(row.get("comparetype"));
            String value = D.s(row.get("value"));
            String paramsValue = D.s(row.get(PARAMS_VALUE));
            boolean hasValue = StringUtils.isNotEmpty(value);
            boolean hasParams = StringUtils.isNotEmpty(paramsValue);

            // 规则1：比较方式为"为空"或"不为空"时，比较值和流程变量不能填写
            if ("IS_NULL".equals(compareType) || "IS_NOT_NULL".equals(compareType)) {
                // A null-test row with neither a value nor a variable passes and skips the
                // remaining rules.
                if (hasValue || hasParams) {
                    this.getView().showTipNotification(ResManager.loadKDString("比较方式为“为空”或“不为空”时，比较值和流程变量不能填写。", "EtlTableDataClearPlugin_4", "epm-epml-formplugin"));
                    args.setCancel(true);
                    return;
                }
                continue;
            }

            // 规则2：比较值和流程变量不可同时填写
            if (hasValue && hasParams) {
                // A row needs at most one source for its comparison. A row with neither a value
                // nor a variable is not rejected here.
                this.getView().showTipNotification(ResManager.loadKDString("比较值和流程变量不能同时填写。", "EtlTableDataClearPlugin_5", "epm-epml-formplugin"));
                args.setCancel(true);
                return;
            }

            // 规则3：流程变量的比较方式只能是等于、IN、大于、大于或等于、小于、小于或等于、不等于
            if (hasParams) {
                // An empty compare type passes this rule. For example, ">=" with a variable
                // passes, while any type outside the allowed list, such as "like", is rejected.
                if (!StringUtils.isEmpty(compareType) && !ALLOWED_COMPARE_TYPES_FOR_PARAMS.contains(compareType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("配置了流程变量的行，比较方式只能为等于、IN、大于、大于或等于、小于、小于或等于、不等于。", "EtlTableDataClearPlugin_2", "epm-epml-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // 规则4：流程变量以 _in 结尾时，比较方式不可选择 =，必须选择 IN
                if (paramsValue.contains("_in%>") && !"in".equals(compareType)) {
                    // The "_in%>" test matches the wrapped form written by closedCallBack. A row
                    // holding "<%org_in%>" must use "in", and this rule also rejects an empty
                    // compare type that the previous rule allowed.
                    this.getView().showTipNotification(ResManager.loadKDString("流程变量以_in结尾时，比较方式必须为IN。", "EtlTableDataClearPlugin_3", "epm-epml-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        // Only the OK operation returns data. Other operation keys leave the dialog open and
        // untouched.
        if (operateKey.equals("btnok")) {
            OperationResult operationResult = args.getOperationResult();
            // A failed result keeps the dialog open, while a null result is treated as success.
            if (operationResult != null && !operationResult.isSuccess()) {
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(FILTER_ENTRY_NAME);

            // Runs before anything is returned. If the helper throws, the exception propagates
            // before returnDataToParent and close are reached.
            preSqlCheck(entryEntity);
            JSONObject result = new JSONObject();
            // The parent receives the whole entry collection under the key "collection".
            result.put("collection", entryEntity);
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }


    private void preSqlCheck(DynamicObjectCollection entryEntity) {
        // The key names this entry's field, comparetype, value and datatype columns, with
        // "emptyfield" in the remaining positions. The helper's return value is discarded.
        FilterEntityKey entityKey = new FilterEntityKey("field", "comparetype", "emptyfield", "value", "datatype", "emptyfield", "emptyfield", "emptyfield");
        EtlDataViewHelper.getWhereFromFilterEntity(entryEntity, entityKey);
    }

}
