/*
 * Handles CALLBACK_OP for the integrated model design page by routing on the callback action id.
 * The payload comes from ctx.getData, and the source event is kept only when it is a
 * ClosedCallBackEvent. Depending on the id, the handlers refresh the page label, re-save the
 * scheme's UI content, update variables, show a storage scheme notification, pass calc-field or
 * member F7 results to the helper, or send returned deploy data to the Vue side. Ids that match no
 * branch are ignored.
 */
package kd.epm.epdm.formplugin.integratedmode.oplistener;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.common.constant.IntegratedModeConstants;
import kd.epm.epbs.common.integratedmode.EPDM_UNDM_TASK;
import kd.epm.epbs.common.integratedmode.PluginCallbackEvent;
import kd.epm.epbs.common.integratedmode.StorageSchemeConfigStatusEnum;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epdm.business.datamodel.oplistener.IIntegratedModelOpListener;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelContext;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelOpEnum;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;

/**
 * 集成模式-设计主页面回调处理
 */
public class IntegratedModeDefaultCallbackOpListener implements IIntegratedModelOpListener {

    @Override
    public List<IntegratedModelOpEnum> getSupportedOps() {
        // CALLBACK_OP is the single operation this listener declares.
        return Collections.singletonList(IntegratedModelOpEnum.CALLBACK_OP);
    }

    @Override
    public void actionOp(IntegratedModelContext ctx) {
        String actionId = ctx.getCallbackActionId();
        // Without an action id there is nothing to route on, so the callback is dropped.
        if (actionId == null) {
            return;
        }

        Object returnData = ctx.getData();
        ClosedCallBackEvent event = null;
        // When the source is not a ClosedCallBackEvent, event stays null and the calc-field and
        // member F7 handlers do nothing.
        if (ctx.getSourceEvent() instanceof ClosedCallBackEvent) {
            event = (ClosedCallBackEvent) ctx.getSourceEvent();
        }

        // refresh_form also requires a Map payload; with any other payload it matches no later
        // branch and nothing happens.
        if ("refresh_form".equals(actionId) && returnData instanceof Map) {
            handleRefreshForm(ctx, returnData);
        } else if ("epdm_dm_excuteddl".equals(actionId)) {
            handleEpdmDmExcuteDdl(ctx);
        } else if ("epdm_im_variable_config".equals(actionId)) {
            handleVariableConfig(ctx);
        } else if ("epdm_dm_storage_scheme".equals(actionId)) {
            handleStorageScheme(ctx, returnData);
        } else if (IntegratedModeConstants.RequestType.EVENT_CALC_FIELD.name().equals(actionId)) {
            handleEventCalcField(ctx, event);
        } else if ("memberf7_callback".equals(actionId)) {
            handleMemberF7Callback(ctx, event);
        } else if ("deploy_manage".equals(actionId)) {
            handleBtnDeployManage(ctx, returnData);
        }
    }

    private void handleRefreshForm(IntegratedModelContext ctx, Object returnData) {
        Map<String, Object> data = (Map<String, Object>) returnData;
        // A missing number or name is shown as an empty string in the label.
        IntegratedModeHelper.get().setLabel(ctx.getView(), (String) data.getOrDefault("number", ""), (String) data.getOrDefault("name", ""));
    }

    private void handleEpdmDmExcuteDdl(IntegratedModelContext ctx) {
        // Defaults to "0" when absent; the same id is used as text to find the scheme and as a
        // long to fetch its UI data.
        String dataModelId = (String) ctx.getView().getFormShowParameter().getCustomParams().getOrDefault("datamodel", "0").toString();
        EPDM_UNDM_TASK storageScheme = IntegratedModeUtils.getStorageScheme(dataModelId);

        UiData uiData = IntegratedModeUtils.getUiData(IDUtils.toLong(dataModelId));
        // The scheme's content is overwritten with the current UI data serialized to JSON.
        storageScheme.setContent(JSONUtils.toString(uiData));
        // 再次更新模式数据
        IntegratedModeUtils.saveOrUpdateByLinkedModeId(storageScheme);
    }

    private void handleVariableConfig(IntegratedModelContext ctx) {
        String dataModelId = (String) ctx.getView().getFormShowParameter().getCustomParams().getOrDefault("datamodel", "0").toString();
        // 更新变量
        IntegratedModeHelper.get().updateVariables(ctx.getView(), dataModelId,
                IntegratedModeConstants.ResponseType.DATA_GET_VARIABLES.name());
    }

    private void handleStorageScheme(IntegratedModelContext ctx, Object returnData) {
        if (returnData == null) {
            return;
        }
        // A payload equal to status A's code shows the enable-success message, and any other
        // non-null payload shows the save-success message.
        String msg = StorageSchemeConfigStatusEnum.A.getCode().equals(returnData)
                ? ResManager.loadKDString("启用成功。", "IntegratedModeDesignPlugin_7", "epm-epml-formplugin")
                : ResManager.loadKDString("保存成功。", "IntegratedModeDesignPlugin_8", "epm-epml-formplugin");
        ctx.getView().showSuccessNotification(msg);
    }

    private void handleEventCalcField(IntegratedModelContext ctx, ClosedCallBackEvent event) {
        if (event != null) {
            // Needs the closed event, so it is skipped when the source was of another type.
            IntegratedModeHelper.get().calcFieldCallback(ctx.getHost(), event);
        }
    }

    private void handleMemberF7Callback(IntegratedModelContext ctx, ClosedCallBackEvent event) {
        if (event != null) {
            // Same condition as the calc-field handler: this runs only when the source was a
            // ClosedCallBackEvent.
            IntegratedModeHelper.get().f7ClickCallback(ctx.getHost(), event);
        }
    }

    private void handleBtnDeployManage(IntegratedModelContext ctx, Object returnData) {
        // Only a String payload is handled; it is parsed as UiData JSON, and a null parse result
        // stops the handler before anything is sent.
        if (returnData instanceof String) {
            UiData data = JSONUtils.parse(returnData.toString(), UiData.class);
            if (data == null) {
                return;
            }
            IntegratedModeHelper.get().SendToVue(ctx.getView(),
                    new PluginCallbackEvent(IntegratedModeConstants.ResponseType.DATA_SWITCH.name(), data));
        }
    }

}
