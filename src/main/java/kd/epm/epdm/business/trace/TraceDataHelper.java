/*
 * Tells whether a list view was opened for tracing.
 */
package kd.epm.epdm.business.trace;

import kd.bos.form.IFormView;

/**
 * Lists opened to trace the data behind a data-model value carry the custom param "istrace".
 */
public class TraceDataHelper {
    public static boolean isTrace(IFormView view) {
        Object trace = view.getFormShowParameter().getCustomParam("istrace");
        // Only a param whose text is true, in any case, counts; 1 or yes give false.
        return trace != null && Boolean.parseBoolean(trace.toString());
    }
}
