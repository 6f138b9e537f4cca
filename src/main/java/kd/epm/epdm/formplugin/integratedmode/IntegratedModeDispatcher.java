/*
 * Sends form clicks, custom events, closed callbacks and confirmed message boxes through a single
 * listener pipeline. Each entry point resolves an IntegratedModelOpEnum from the op type, the key
 * and getFormSign(), wraps it in an IntegratedModelContext, and hands it to dispatchOpListeners.
 * That method picks the matching listeners from the built-in set plus the host's own. It runs them
 * in three phases: beforeOp, then actionOp, then afterOp. Implementers customise the pipeline by
 * overriding getFormSign and getOpListeners.
 */
package kd.epm.epdm.formplugin.integratedmode;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.datamodel.oplistener.FormSign;
import kd.epm.epdm.business.datamodel.oplistener.IIntegratedModelOpListener;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelContext;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelOpEnum;
import kd.epm.epdm.business.datamodel.oplistener.OpType;
import kd.epm.epdm.formplugin.integratedmode.oplistener.IntegratedModeDefaultCallbackOpListener;
import kd.epm.epdm.formplugin.integratedmode.oplistener.IntegratedModeDefaultClickOpListener;
import kd.epm.epdm.formplugin.integratedmode.oplistener.IntegratedModeDefaultEventOpListener;
import kd.epm.epdm.formplugin.integratedmode.oplistener.IntegratedModelClearOpListener;
import kd.epm.epdm.formplugin.integratedmode.oplistener.IntegratedModelDeployOpListener;
import kd.epm.epdm.formplugin.integratedmode.oplistener.IntegratedModelListCreateSaveOpListener;
import kd.epm.epdm.formplugin.integratedmode.oplistener.IntegratedModelSaveOpListener;

public interface IntegratedModeDispatcher {

    default void dispatchClick(AbstractFormPlugin host, String key) {
        dispatchOp(IntegratedModelContext.forClick(host, IntegratedModelOpEnum.getOpEnum(OpType.CLICK, key, getFormSign()), key));
    }

    default void dispatchCustomEvent(AbstractFormPlugin host,String eventName, JSONObject param) {
        IntegratedModelOpEnum op = IntegratedModelOpEnum.getOpEnum(OpType.EVENT, eventName, getFormSign());
        dispatchOp(IntegratedModelContext.forEvent(host, op, eventName, param));
    }

    default void dispatchClosedCallBack(AbstractFormPlugin host, ClosedCallBackEvent event) {
        IntegratedModelOpEnum opEnum = IntegratedModelOpEnum.getOpEnum(OpType.CALLBACK,event.getActionId(), getFormSign());
        dispatchOp(IntegratedModelContext.forCallback(host,opEnum, event.getActionId(), event.getReturnData(), event));
    }

    /**
     * Only a Yes answer is dispatched, as a CONFIRM op with no return data. Any other answer
     * closes the message box with no listener called.
     */
    default void dispatchConfirmCallBack(AbstractFormPlugin host, MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if (event.getResult() == MessageBoxResult.Yes) {
            dispatchOp(IntegratedModelContext.forCallback(host,IntegratedModelOpEnum.getOpEnum(OpType.CONFIRM, event.getCallBackId(), getFormSign()), callBackId, null, event));
        }
    }

    default void dispatchOp(IntegratedModelContext ctx) {
        dispatchOpListeners(ctx.getHost(),ctx);
    }
    /**
     * A listener whose getSupportedOps is null or empty matches every op; otherwise it must list
     * ctx.getOp(). Built-in listeners come first, so in each phase they run before the host's
     * listeners. Every matched listener finishes a phase before any listener starts the next, so
     * an actionOp can rely on every beforeOp having run.
     */
    default void dispatchOpListeners(AbstractFormPlugin host,IntegratedModelContext ctx) {
        List<IIntegratedModelOpListener> all = new ArrayList<>();
        all.addAll(getDefaultOpListeners());
        all.addAll(getOpListeners(host));
        List<IIntegratedModelOpListener> matchListeners = new ArrayList<>(all.size());
        IntegratedModelOpEnum currentOp = ctx.getOp();
        for (IIntegratedModelOpListener listener : all) {
            List<IntegratedModelOpEnum> supported = listener.getSupportedOps();
            if (supported != null && !supported.isEmpty() && !supported.contains(currentOp)) {
                continue;
            }
            matchListeners.add(listener);
        }
        // When no listener matches, the op is silently ignored.
        if (matchListeners.isEmpty()) {
            return;
        }
        try {
            matchListeners.forEach(listener -> listener.beforeOp(ctx));
            matchListeners.forEach(listener -> listener.actionOp(ctx));
            matchListeners.forEach(listener -> listener.afterOp(ctx));
        } catch (Exception e) {
            //中止，则不用走失败逻辑
            if(e instanceof KDBizException
                    && ((KDBizException) e).getErrorCode()!=null
                    && "StopModelOp".equals(((KDBizException) e).getErrorCode().getCode()))  {
                // A KDBizException with error code "StopModelOp" ends the op quietly. Its message,
                // if non-empty, is shown as an error notification, onFailure is not called and
                // nothing is rethrown.
                String errorMes = ((KDBizException) e).getErrorCode().getMessage();
                if(StringUtils.isNotEmpty(errorMes)){
                    host.getView().showErrorNotification(errorMes);
                }
            }else{
                // Any other exception reaches onFailure on every matched listener, including ones
                // whose phases never ran, and is then rethrown to the form.
                matchListeners.forEach(listener ->listener.onFailure(ctx, e));
                throw e;
            }
        }
    }

    /**
     * Forms other than the model editor override this so that the same key resolves to their own
     * op enum.
     */
    default FormSign getFormSign() {
        return FormSign.ModelEdit;
    }

    /**
     * Fresh listener instances are built on every dispatch, so no state carries over between ops.
     */
    default List<IIntegratedModelOpListener> getDefaultOpListeners() {
        List<IIntegratedModelOpListener> list = new ArrayList<>(6);
        list.add(new IntegratedModeDefaultClickOpListener());
        list.add(new IntegratedModeDefaultEventOpListener());
        list.add(new IntegratedModeDefaultCallbackOpListener());
        list.add(new IntegratedModelSaveOpListener());
        list.add(new IntegratedModelListCreateSaveOpListener());
        list.add(new IntegratedModelDeployOpListener());
        list.add(new IntegratedModelClearOpListener());

        return list;
    }

    /**
     * Hook for host-specific listeners; the default adds none.
     */
    default List<IIntegratedModelOpListener> getOpListeners(AbstractFormPlugin host){
        return new ArrayList<>();
    }

}
