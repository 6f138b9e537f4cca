// Stand-in for the maker's shared library: open-API error codes.
package kd.epm.epbs.common.openapi;

public final class AppOpenApiError {

    private AppOpenApiError() {
    }

    /** Whether the message of an error with this code is meant for the user (any business code). */
    public static boolean showErrorMsg(String errorCode) {
        return errorCode != null && !errorCode.isEmpty() && !"500".equals(errorCode);
    }
}
