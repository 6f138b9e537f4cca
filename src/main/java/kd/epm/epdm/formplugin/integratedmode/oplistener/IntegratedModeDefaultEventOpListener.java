/*
 * Handles the EVENT_OP operation by routing each named event from the context to one handler and
 * ignoring names it does not know. Handlers either pass the view, host or JSON payload to
 * IntegratedModelService, IntegratedModeHelper or FormOpener, or build an EpdmPluginCallbackEvent
 * and push it into the view's "customcontrolap" custom control through sendToVue. Nothing is kept
 * between calls; each handler reads what it needs from the context. The payload is cast before
 * dispatch for every event, so ctx.getData() must be a JSONObject or null, or the cast throws
 * ClassCastException even for events that ignore it.
 */
package kd.epm.epdm.formplugin.integratedmode.oplistener;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.ext.form.control.CustomControl;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.constant.IntegratedModeConstants;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.integratedmode.EpdmPluginCallbackEvent;
import kd.epm.epbs.common.integratedmode.IMColumn;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epdm.business.datamodel.oplistener.IIntegratedModelOpListener;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelContext;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelOpEnum;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;
import kd.epm.epdm.formplugin.integratedmode.IntegratedModeDesignPlugin;
import kd.epm.epdm.formplugin.integratedmode.service.IntegratedModelService;

public class IntegratedModeDefaultEventOpListener implements IIntegratedModelOpListener {
    @Override
    public List<IntegratedModelOpEnum> getSupportedOps() {
        // Declares EVENT_OP as the only operation this listener reports as supported.
        return Collections.singletonList(IntegratedModelOpEnum.EVENT_OP);
    }

    @Override
    public void actionOp(IntegratedModelContext ctx) {
        String eventName = ctx.getEventName();
        // A null event name would make the string switch throw NullPointerException, so the method
        // returns first.
        if (eventName == null) {
            return;
        }

        JSONObject payload = (JSONObject) ctx.getData();
        switch (eventName) {
            case "EVENT_QUERY_TABLE_INFO":
                handleEventQueryTableInfo(ctx, payload);                break;
            case "EVENT_PREVIEW_MODEL":
                handleEventPreviewModel(ctx, payload);
                break;
            case "EVENT_INIT":
                handleEventInit(ctx);
                break;
            case "DATA_INIT":
                handleDataInit(ctx);
                break;
            case "EVENT_TREE_INIT":
                handleEventTreeInit(ctx);
                break;
            case "EVENT_GET_VARIABLES":
                handleEventGetVariables(ctx);
                break;
            case "EVENT_CALC_FIELD":
                handleEventCalcField(ctx, payload);
                break;
            case "EVENT_F7":
                handleEventF7(ctx, payload);
                break;
            case "EVENT_VARIABLE_CONFIG":
                handleEventVariableConfig(ctx, payload);
                break;
            default:
                break;
        }

    }
    /**
     * Builds a fresh IntegratedModelService per call and lets it answer the table info request
     * straight on the view, so nothing is sent back through sendToVue here.
     */
    private void handleEventQueryTableInfo(IntegratedModelContext ctx, JSONObject payload){
        IntegratedModelService service = new IntegratedModelService();
        // The instanceof test guards the cast: any host that is not an IntegratedModeDesignPlugin
        // gets false, and a design plugin gets whatever its showExtColumns returns.
        boolean showExtColumns = ctx.getHost() instanceof IntegratedModeDesignPlugin && ((IntegratedModeDesignPlugin) ctx.getHost()).showExtColumns();
        service.queryTableInfo(ctx.getView(), payload, showExtColumns);
    }
    private void handleEventPreviewModel(IntegratedModelContext ctx, JSONObject payload) {
        // The payload carries the model as a JSON string under "data", so it must be non-null here
        // or getString throws NullPointerException.
        UiData data = JSONUtils.parse(payload.getString("data"), UiData.class);
        EPDMDataResponse<Tuple<List<IMColumn>, List<JSONObject>>> query = IntegratedModeHelper.get().query(data, null, 100, 1);
        // The whole query response, including its success flag, goes to the control unchanged; no
        // error check is made in this method.
        sendToVue(ctx, new EpdmPluginCallbackEvent(IntegratedModeConstants.RequestType.EVENT_PREVIEW_MODEL.name(), query));
    }

    private void handleEventInit(IntegratedModelContext ctx) {
        // The callback uses the EVENT_INIT request type name both as its type and as its content.
        sendToVue(ctx, new EpdmPluginCallbackEvent(IntegratedModeConstants.RequestType.EVENT_INIT.name(), IntegratedModeConstants.RequestType.EVENT_INIT.name()));
    }

    private void handleDataInit(IntegratedModelContext ctx) {
        IntegratedModeHelper.get().initialize(ctx.getView());
    }

    private void handleEventTreeInit(IntegratedModelContext ctx) {
        IntegratedModeHelper.get().treeInit(ctx.getView());
    }

    private void handleEventGetVariables(IntegratedModelContext ctx) {
        // Concatenating with "" turns a missing "datamodel" custom param into the string "null"
        // instead of a null reference.
        IntegratedModeHelper.get().updateVariables(ctx.getView(), ctx.getView().getFormShowParameter().getCustomParam("datamodel") + "", IntegratedModeConstants.RequestType.EVENT_GET_VARIABLES.name());
    }

    private void handleEventCalcField(IntegratedModelContext ctx, JSONObject payload) {
        IntegratedModeHelper.get().calcFields(ctx.getHost(), payload, "EVENT_CALC_FIELD", "epdm_analysis_func_undm");
    }

    private void handleEventF7(IntegratedModelContext ctx, JSONObject payload) {
        IntegratedModeHelper.get().f7Click(ctx.getHost(), payload);
    }

    private void handleEventVariableConfig(IntegratedModelContext ctx, JSONObject payload) {
        Map<String, Object> params = ctx.getView().getFormShowParameter().getCustomParams();
        // Adds the payload's "data" string under "json" to the view's custom params map and passes
        // that same map to the variable config form.
        params.put("json", payload.getString("data"));
        FormOpener.showForm(ctx.getHost(), "epdm_im_variable_config", "", params, "epdm_im_variable_config");
    }

    //region vue
    private static <T> void sendToVue(IntegratedModelContext ctx, EpdmPluginCallbackEvent<T> data) {
        // Every callback goes to the control keyed "customcontrolap", so any change to that key
        // has to match the form layout.
        CustomControl custom = ctx.getView().getControl("customcontrolap");
        custom.setData(data);
    }
    //endregion
}
