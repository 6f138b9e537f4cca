/*
 * Turns a raw input of the integrated-model forms into an op. Click keys and event names are
 * checked against fixed whitelists, and anything not listed yields null, meaning no listener runs.
 * The add form accepts a single input, while the edit designer maps each input kind separately.
 */
package kd.epm.epdm.business.datamodel.oplistener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Operations of the integrated-model designer and its basic-info form. */
public enum IntegratedModelOpEnum {
    /**
     * Save and deploy events have their own ops. Every other whitelisted event shares EVENT_OP.
     */
    CLICK_OP, CLICK_OK_OP, EVENT_OP, EVENT_SAVE, EVENT_DEPLOY, CALLBACK_OP, CONFIRM_CLEAR;

    /**
     * Button keys of the edit designer handled as CLICK_OP. Other keys are ignored.
     */
    private static final Set<String> EDIT_CLICKS = new HashSet<>(Arrays.asList("save", "preview", "close", "deploy",
            "basic_info", "storage_scheme", "variable_config", "deploy_manage", "clear_data"));

    private static final Set<String> EDIT_EVENTS = new HashSet<>(Arrays.asList("EVENT_QUERY_TABLE_INFO",
            "EVENT_PREVIEW_MODEL", "EVENT_INIT", "DATA_INIT", "EVENT_TREE_INIT", "EVENT_GET_VARIABLES",
            "EVENT_CALC_FIELD", "EVENT_F7", "EVENT_VARIABLE_CONFIG"));

    /** The op of an input key on a form, or null when none handles it. */
    public static IntegratedModelOpEnum getOpEnum(OpType type, String key, FormSign sign) {
        if (type == null || key == null) {
            return null;
        }
        // On the add form only a click on "btnok" counts. Events, callbacks and confirms there all
        // give null.
        if (sign == FormSign.ModelAdd) {
            return type == OpType.CLICK && "btnok".equals(key) ? CLICK_OK_OP : null;
        }
        switch (type) {
            case CLICK:
                return EDIT_CLICKS.contains(key) ? CLICK_OP : null;
            case EVENT:
                // These two are tested before the whitelist because they are not in EDIT_EVENTS.
                if ("EVENT_SAVE".equals(key)) {
                    return EVENT_SAVE;
                }
                if ("EVENT_DEPLOY".equals(key)) {
                    return EVENT_DEPLOY;
                }
                return EDIT_EVENTS.contains(key) ? EVENT_OP : null;
            case CALLBACK:
                // Every callback maps to CALLBACK_OP, whatever its key.
                return CALLBACK_OP;
            case CONFIRM:
                // Only the clear_data confirmation is dispatched.
                return "clear_data".equals(key) ? CONFIRM_CLEAR : null;
            default:
                return null;
        }
    }
}
