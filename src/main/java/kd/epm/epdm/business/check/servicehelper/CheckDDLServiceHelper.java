/*
 * Builds the detail property key of a field by delegating to Column.buildPropertyKey with its
 * detail flag set.
 */
package kd.epm.epdm.business.check.servicehelper;

import kd.sdk.epm.epml.check.reportform.colmn.Column;

/**
 * Names of the scenario model fields.
 */
public class CheckDDLServiceHelper {
    /**
     * The export name of a detail field: the detail property key of the report.
     */
    public static String convertEntryFormName(String fieldKey) {
        return Column.buildPropertyKey(fieldKey, true);
    }
}
