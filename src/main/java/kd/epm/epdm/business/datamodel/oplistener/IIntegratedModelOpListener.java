/*
 * Contract of a listener for integrated-model ops. The four phase hooks are default no-ops, so a
 * listener overrides only what it needs. stopOp aborts an op by throwing a KDBizException that
 * carries STOP_CODE, which marks it apart from a real failure. sendToVue pushes an event object to
 * the page's custom control.
 */
package kd.epm.epdm.business.datamodel.oplistener;

import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.epm.epbs.common.integratedmode.EpdmPluginCallbackEvent;

/** A listener of integrated-model ops; the dispatcher runs every phase across all matched listeners. */
public interface IIntegratedModelOpListener {

    /**
     * Error code that marks a deliberate stop, as opposed to a failure.
     */
    String STOP_CODE = "StopModelOp";

    /** The ops handled; null or empty means every op. */
    List<IntegratedModelOpEnum> getSupportedOps();

    default void beforeOp(IntegratedModelContext ctx) {
    }

    default void actionOp(IntegratedModelContext ctx) {
    }

    default void afterOp(IntegratedModelContext ctx) {
    }

    default void onFailure(IntegratedModelContext ctx, Exception e) {
    }

    /** Ends the op quietly. */
    default void stopOp() {
        stopOp(null);
    }

    /** Ends the op; the dispatcher shows the message when there is one. */
    default void stopOp(String msg) {
        // Always throws, so no listener code after a stopOp call runs. A null message means
        // nothing is shown.
        throw new KDBizException(new ErrorCode(STOP_CODE, msg));
    }

    static <T> void sendToVue(IntegratedModelContext ctx, EpdmPluginCallbackEvent<T> event) {
        // The view must contain a control with key "customcontrolap"; setData passes the event to
        // that control.
        CustomControl custom = ctx.getView().getControl("customcontrolap");
        custom.setData(event);
    }
}
