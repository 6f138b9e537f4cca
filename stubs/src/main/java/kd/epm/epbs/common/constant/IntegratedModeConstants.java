// Stand-in for the maker's shared library: message types between the integrated-model designer and its page.
package kd.epm.epbs.common.constant;

public final class IntegratedModeConstants {

    private IntegratedModeConstants() {
    }

    /** Requests the page sends to the plug-in. */
    public enum RequestType {
        EVENT_CALC_FIELD, EVENT_PREVIEW_MODEL, EVENT_INIT, EVENT_GET_VARIABLES, EVENT_QUERY_TABLE_INFO
    }

    /** Data the plug-in sends to the page. */
    public enum ResponseType {
        DATA_GET_VARIABLES, DATA_SWITCH, DATA_SAVE, DATA_PREVIEW_MODEL, DATA_DEPLOY, DATA_VARIABLE_CONFIG
    }
}
