/*
 * Checks that every process-variable code in a comma-separated value is one of the allowed codes,
 * failing on the first code that is not.
 */
package kd.epm.epdm.business.fieldrange;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/** Checks of the process-variable values of field ranges. */
public final class FieldRangeValueResolver {

    private FieldRangeValueResolver() {
    }

    /** Every comma-separated variable code must be one of the allowed codes. */
    public static void validateParam(String paramVal, List<String> allowed) {
        // Each code is trimmed before the lookup. String.split drops trailing empty parts, so "a,"
        // checks only "a", but "a,,b" also checks an empty code. A null paramVal throws a
        // NullPointerException.
        for (String code : paramVal.split(",")) {
            // A null allowed list rejects every code. Example: "x, y" with allowed ["x"] passes
            // "x" and then throws for "y".
            if (allowed == null || !allowed.contains(code.trim())) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("流程变量%s不存在。",
                        "FieldRangeValueResolver_1", "epm-epml-business"), code.trim()));
            }
        }
    }
}
