/*
 * Edits one transfer rule that maps a source field to a target field and returns it to the caller
 * as JSON. The source, target and mid-table field names and an optional saved config JSON arrive
 * as custom parameters and are copied into the model before binding. Clicking ref_field or
 * return_field opens a property picker on the entity implied by the rule type, and the chosen
 * property comes back through closedCallBack. Changes to the fields in SCRIPT_TRIGGER_FIELDS
 * regenerate the script preview. A successful btnok operation serializes the values with the same
 * keys that beforeBindData reads, then closes the form.
 */
package kd.epm.epdm.formplugin.etl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.formplugin.bd.manage.ManageRefPropsPlugin;
import kd.epm.epdm.common.enums.EtlTransferRuleTypeEnum;
import kd.epm.epdm.common.util.IDataModelUtils;
import kd.epm.epdm.formplugin.etl.util.EtlTransferRuleConfigUtil;

public class EtlTransferRuleConfigPlugin  extends AbstractFormPlugin {

    private static final String RULE_TYPE = "rule_type";

    private static final String FIELD_PREVIEW_TEXT = "preview_text";

    private static final String BTN_OK = "btnok";

    private static final String PARAM_CONFIG_JSON = "configJson";

    /**
     * preview_text is not in this set, so writing the generated preview never triggers another
     * refresh.
     */
    private static final Set<String> SCRIPT_TRIGGER_FIELDS = new HashSet<>(Arrays.asList(
            "basedata",
            "ref_field",
            "return_field",
            "default_value",
            "datetime_tar",
            "datetime_format",
            "rule_type",
            "assistantdata"));

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("ref_field", "return_field");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.setFormParamValue("src_field");
        this.setFormParamValue("tar_field");
        this.setFormParamValue("mid_table_field");
        // Without configJson only the three field-name parameters are set, and the rest of the
        // form keeps its defaults.
        String configJson = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_CONFIG_JSON);
        if (StringUtils.isNotEmpty(configJson)) {
            Map<String, Object> config = JSONUtils.parse(configJson, Map.class);
            if (config != null) {
                this.setParamConfigStrValue(config, RULE_TYPE);

                // 主数据基础数据
                Object basedataId = config.get("basedata");
                // The base data and assistant data are set from their raw stored values rather
                // than as strings, since confirmAndClose stores them as ids.
                if (basedataId != null) {
                    this.getModel().setValue("basedata", basedataId);
                }
                // 辅助资料
                Object assistantId = config.get("assistantdata");
                if (assistantId != null) {
                    this.getModel().setValue("assistantdata", assistantId);
                }

                this.setParamConfigStrValue(config, "ref_field");
                this.setParamConfigStrValue(config, "return_field");
                this.setParamConfigStrValue(config, "default_value");
                this.setParamConfigStrValue(config, "datetime_tar");
                this.setParamConfigStrValue(config, "datetime_format");
                this.setParamConfigStrValue(config, FIELD_PREVIEW_TEXT);
            }
        }
    }

    /**
     * Writes the parameter only when it is a non-empty string; the cast assumes any value passed
     * is a String.
     */
    private void setFormParamValue(String fieldName) {
        String fieldValue = (String) this.getView().getFormShowParameter().getCustomParam(fieldName);
        if (StringUtils.isNotEmpty(fieldValue)) {
            this.getModel().setValue(fieldName, fieldValue);
        }
    }

    /**
     * Absent or empty config keys leave the model field untouched.
     */
    private void setParamConfigStrValue(Map<String, Object> config, String fieldName) {
        String fieldValue = D.s(config.get(fieldName));
        if (StringUtils.isNotEmpty(fieldValue)) {
            this.getModel().setValue(fieldName, fieldValue);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only ref_field and return_field are registered, so other sources fall through to
        // default.
        String key = ((Control) (evt.getSource())).getKey();
        switch (key) {
            case "ref_field":
            case "return_field":
                this.openBaseDataFieldSelect(key);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A null result counts as success; an explicit failure keeps the form open.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        if (operateKey.equals(BTN_OK)) {
            this.confirmAndClose();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String fieldName = e.getProperty().getName();
        if (SCRIPT_TRIGGER_FIELDS.contains(fieldName)) {
            this.refreshScriptPreview();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        final String action = e.getActionId();
        // Null return data leaves the fields untouched.
        if (e.getReturnData() == null) {
            return;
        }
        if ("ref_field".equals(action) || "return_field".equals(action)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            // Only the first selected property is stored; a null or empty list changes nothing.
            List<String> refProps = (List<String>) returnData.get("RefProps");
            if (refProps != null && !refProps.isEmpty()) {
                this.getModel().setValue(action, refProps.get(0));
                this.refreshScriptPreview();
            }
        }
    }

    /**
     * The keys match what beforeBindData reads, so passing this JSON back as configJson restores
     * the same form, except for the three field names, which come from separate parameters.
     */
    private void confirmAndClose() {
        // 组装返回数据
        Map<String, Object> result = new HashMap<>(8);
        result.put("tar_field", D.s(this.getModel().getValue("tar_field")));
        result.put("src_field", D.s(this.getModel().getValue("src_field")));
        result.put(RULE_TYPE, D.s(this.getModel().getValue(RULE_TYPE)));

        // Base data and assistant data are returned as their ids, not as the full objects.
        result.put("basedata", IDataModelUtils.getModelValue("basedata", this.getModel(), "id"));
        result.put("assistantdata", IDataModelUtils.getModelValue("assistantdata", this.getModel(), "id"));

        result.put("ref_field", D.s(IDataModelUtils.getObjectValue(this.getModel(), "ref_field")));
        result.put("return_field", D.s(IDataModelUtils.getObjectValue(this.getModel(), "return_field")));

        result.put("default_value", D.s(this.getModel().getValue("default_value")));
        result.put("datetime_tar", D.s(this.getModel().getValue("datetime_tar")));
        result.put("datetime_format", D.s(this.getModel().getValue("datetime_format")));
        result.put(FIELD_PREVIEW_TEXT, D.s(this.getModel().getValue(FIELD_PREVIEW_TEXT)));

        this.getView().returnDataToParent(JSONUtils.toString(result));
        this.getView().close();
    }

    private void refreshScriptPreview() {
        // The preview is rebuilt from the whole current model each time, so hand edits to
        // preview_text are overwritten on the next trigger change.
        String script = EtlTransferRuleConfigUtil.genScript(this.getModel());
        this.getModel().setValue(FIELD_PREVIEW_TEXT, script);
    }

    private void openBaseDataFieldSelect(String callbackId) {
        String entityNumber;
        // The entity to pick from depends on the rule type: base data uses the selected base
        // data's number, assistant data uses the fixed detail entity once a type is chosen, and
        // any other rule type shows a tip and opens nothing.
        if (EtlTransferRuleTypeEnum.BASE_DATA.getNumber().equals(D.s(this.getModel().getValue(RULE_TYPE)))) {
            DynamicObject basedata = (DynamicObject) this.getModel().getValue("basedata");
            if (basedata == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择主数据类型。", "EtlTransferRuleConfigPlugin_1", "epm-epml-formplugin", new Object[0]));
                return;
            }
            entityNumber = basedata.getString("number");
        } else if (EtlTransferRuleTypeEnum.ASSIST_DATA.getNumber().equals(D.s(this.getModel().getValue(RULE_TYPE)))) {
            DynamicObject basedata = (DynamicObject) this.getModel().getValue("assistantdata");
            if (basedata == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择辅助资料类型。", "EtlTransferRuleConfigPlugin_4", "epm-epml-formplugin", new Object[0]));
                return;
            }
            entityNumber = "bos_assistantdata_detail";
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择规则类型。", "EtlTransferRuleConfigPlugin_5", "epm-epml-formplugin", new Object[0]));
            return;
        }

        List<String> selectList = new ArrayList<>(2);
        // The field's current value, if any, is preselected in the picker.
        String currentValue = D.s(IDataModelUtils.getObjectValue(this.getModel(), callbackId));
        if (StringUtils.isNotEmpty(currentValue)) {
            selectList.add(currentValue);
        }
        String caption;
        if ("ref_field".equals(callbackId)) {
            caption = ResManager.loadKDString("关联字段设置", "EtlTransferRuleConfigPlugin_2", "epm-epml-formplugin", new Object[0]);
        } else {
            caption = ResManager.loadKDString("返回属性设置", "EtlTransferRuleConfigPlugin_3", "epm-epml-formplugin", new Object[0]);
        }

        // callbackId becomes the action id, so closedCallBack writes the chosen property back into
        // the field that was clicked.
        ManageRefPropsPlugin.openF7(this, caption, entityNumber, selectList, callbackId, false);
    }

}
