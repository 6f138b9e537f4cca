/*
 * Splits the comma-separated text stored on check templates into a list of names.
 */
package kd.epm.epdm.business.check.servicehelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Check template helpers.
 */
public class CheckTmplHelper {
    /**
     * The stored dimension list of a template is comma separated.
     */
    public static List<String> getCheckDims(String checkdims) {
        List<String> dims = new ArrayList<>();
        // Null gives an empty list. Blank parts are skipped and the rest trimmed, so " a, ,b"
        // becomes [a, b].
        if (checkdims != null) {
            for (String s : checkdims.split(",")) {
                if (!s.trim().isEmpty()) {
                    dims.add(s.trim());
                }
            }
        }
        return dims;
    }
}
