/*
 * Holds the input of one integrated-model form: the host plugin, the resolved op, and the fields
 * of one input kind. Each of the three factories fills only its own kind's fields and leaves the
 * rest null. Listeners therefore read the click key, event name or callback data according to the
 * op. The view is always taken live from the host.
 */
package kd.epm.epdm.business.datamodel.oplistener;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epdm.business.mservice.MainModelService;

/** One dispatched input of an integrated-model form: its host, op and data. */
public class IntegratedModelContext {

    static {
        // Runs once when the class is first initialized, so MainModelService is registered before
        // any context exists.
        MainModelService.register();
    }

    private final AbstractFormPlugin host;
    private final IntegratedModelOpEnum op;
    /**
     * Set only by forClick; null in event and callback contexts.
     */
    private String clickKey;
    /**
     * The event name and callbackActionId are likewise set only by their own factory.
     */
    private String eventName;
    private String callbackActionId;
    /**
     * The event's JSON parameter, or the callback's return data.
     */
    private Object data;
    /**
     * Set only by forCallback; holds the original close event.
     */
    private Object sourceEvent;

    private IntegratedModelContext(AbstractFormPlugin host, IntegratedModelOpEnum op) {
        this.host = host;
        this.op = op;
    }

    public static IntegratedModelContext forClick(AbstractFormPlugin host, IntegratedModelOpEnum op, String key) {
        IntegratedModelContext ctx = new IntegratedModelContext(host, op);
        ctx.clickKey = key;
        return ctx;
    }

    /**
     * The JSON parameter is stored as data; getData returns it as Object.
     */
    public static IntegratedModelContext forEvent(AbstractFormPlugin host, IntegratedModelOpEnum op, String eventName,
            JSONObject param) {
        IntegratedModelContext ctx = new IntegratedModelContext(host, op);
        ctx.eventName = eventName;
        ctx.data = param;
        return ctx;
    }

    /**
     * The closed form's return data becomes data, and the triggering event is kept as sourceEvent.
     */
    public static IntegratedModelContext forCallback(AbstractFormPlugin host, IntegratedModelOpEnum op, String actionId,
            Object returnData, EventObject sourceEvent) {
        IntegratedModelContext ctx = new IntegratedModelContext(host, op);
        ctx.callbackActionId = actionId;
        ctx.data = returnData;
        ctx.sourceEvent = sourceEvent;
        return ctx;
    }

    public AbstractFormPlugin getHost() {
        return host;
    }

    /**
     * Read from the host on each call, never cached.
     */
    public IFormView getView() {
        return host.getView();
    }

    public IntegratedModelOpEnum getOp() {
        return op;
    }

    public String getClickKey() {
        return clickKey;
    }

    public String getEventName() {
        return eventName;
    }

    public String getCallbackActionId() {
        return callbackActionId;
    }

    public Object getData() {
        return data;
    }

    public Object getSourceEvent() {
        return sourceEvent;
    }
}
