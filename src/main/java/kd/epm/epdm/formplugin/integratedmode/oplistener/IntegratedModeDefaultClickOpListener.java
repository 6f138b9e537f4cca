/*
 * Handles CLICK_OP on the integrated model design page by mapping button keys to actions. Save,
 * preview and variable config each send an empty event of their type to the Vue side, and deploy
 * sends the model's stored UI data. Close returns a success map to the parent. Basic info is
 * refused for a model reported as deployed and otherwise opens the edit form. Deploy manage opens
 * a modal with the "deploy_manage" callback id that IntegratedModeDefaultCallbackOpListener
 * routes, and clear data only raises a confirmation.
 */
package kd.epm.epdm.formplugin.integratedmode.oplistener;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.common.constant.IntegratedModeConstants;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.integratedmode.EpdmPluginCallbackEvent;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epdm.business.datamodel.oplistener.IIntegratedModelOpListener;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelContext;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelOpEnum;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;

/**
 * 集成模式-设计主页面事件处理
 */
public class IntegratedModeDefaultClickOpListener implements IIntegratedModelOpListener {

    @Override
    public List<IntegratedModelOpEnum> getSupportedOps() {
        // CLICK_OP is the single operation this listener declares.
        return Collections.singletonList(IntegratedModelOpEnum.CLICK_OP);
    }

    @Override
    public void actionOp(IntegratedModelContext ctx) {
        String key = ctx.getClickKey();
        // A null key must return before the switch, because switching on a null String throws
        // NullPointerException.
        if (key == null) {
            return;
        }
        // Keys not listed have no case, so they fall through with no effect.
        switch (key) {
            case "save":
                handleBtnSave(ctx);
                break;
            case "preview":
                handleBtnPreview(ctx);
                break;
            case "close":
                handleClose(ctx);
                break;
            case "deploy":
                handleDeploy(ctx);
                break;
            case "basic_info":
                handleBasicInfo(ctx);
                break;
            case "storage_scheme":
                handleBtnStorageScheme(ctx);
                break;
            case "variable_config":
                handleBtnVariableConfig(ctx);
                break;
            case "deploy_manage":
                handleBtnDeployManage(ctx);
                break;
            case "clear_data":
                handleBtnClearData(ctx);
                break;
        }
    }

    private void handleBtnSave(IntegratedModelContext ctx) {
        // The save event carries no payload.
        IIntegratedModelOpListener.sendToVue(ctx,
                new EpdmPluginCallbackEvent(IntegratedModeConstants.ResponseType.DATA_SAVE.name(), null));
    }

    private void handleBtnPreview(IntegratedModelContext ctx) {
        IIntegratedModelOpListener.sendToVue(ctx,
                new EpdmPluginCallbackEvent(IntegratedModeConstants.ResponseType.DATA_PREVIEW_MODEL.name(), null));
    }

    private void handleClose(IntegratedModelContext ctx) {
        // The parent receives a map holding only msg "success"; 16 is just the initial capacity.
        Map<String, Object> returnData = new HashMap<>(16);
        returnData.put("msg", "success");
        ctx.getView().returnDataToParent(returnData);
        ctx.getView().close();
    }

    private void handleDeploy(IntegratedModelContext ctx) {
        // Defaults to "0" when absent; the deploy event is sent only when UI data exists for the
        // id, and otherwise the click does nothing.
        Long dataModelId = IDUtils.toLong(ctx.getView().getFormShowParameter().getCustomParams().getOrDefault("datamodel", "0").toString());
        UiData deployData = IntegratedModeUtils.getUiData(dataModelId);
        if (deployData != null) {
            IIntegratedModelOpListener.sendToVue(ctx,
                    new EpdmPluginCallbackEvent(IntegratedModeConstants.ResponseType.DATA_DEPLOY.name(), deployData));
        }
    }

    private void handleBasicInfo(IntegratedModelContext ctx) {
        // Unlike handleDeploy, the parameter is cast directly to Long, so it must be held as a
        // Long for this click.
        Long dmId = (Long) ctx.getView().getFormShowParameter().getCustomParam("datamodel");
        if (IntegratedModeUtils.isDDL(dmId)) {
            ctx.getView().showErrorNotification(ResManager.loadKDString("模型已部署，不允许修改模型。",
                    "IntegratedModeDesignPlugin_6", "epm-epml-formplugin"));
            return;
        }
        // The edit form receives the page's current custom params, including datamodel.
        IntegratedModeHelper.get().editBasicInfoForm(ctx.getHost(), ctx.getView().getFormShowParameter().getCustomParams());
    }

    private void handleBtnStorageScheme(IntegratedModelContext ctx) {
        IntegratedModeHelper.get().storageScheme(ctx.getHost());
    }

    private void handleBtnVariableConfig(IntegratedModelContext ctx) {
        IIntegratedModelOpListener.sendToVue(ctx,
                new EpdmPluginCallbackEvent(IntegratedModeConstants.ResponseType.DATA_VARIABLE_CONFIG.name(), null));
    }

    private void handleBtnDeployManage(IntegratedModelContext ctx) {
        // The callback id "deploy_manage" is what the callback listener matches; a String returned
        // by this form is parsed as UiData and sent on as DATA_SWITCH.
        FormOpener.showForm(ctx.getHost(), "epdm_dm_deploy_manage",
                ResManager.loadKDString("部署管理", "IntegratedModeHelper_13", "epm-epml-business"),
                ctx.getView().getFormShowParameter().getCustomParams(), "deploy_manage", ShowType.Modal);
    }

    private void handleBtnClearData(IntegratedModelContext ctx) {
        // Nothing is deleted here; a Yes/No delete-type confirmation is shown, and the answer
        // arrives through the "clear_data" confirm callback.
        ctx.getView().showConfirm(
                ResManager.loadKDString("继续操作将删除所有数据，可能会影响到下游功能，请确认。",
                        "IntegratedModeDesignPlugin_12", "epm-epml-formplugin"),
                MessageBoxOptions.YesNo,
                ConfirmTypes.Delete,
                new ConfirmCallBackListener("clear_data"));
    }
}
