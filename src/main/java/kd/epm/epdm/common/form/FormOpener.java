/*
 * Wraps the shared epbs FormOpener and forces the form to open modal before the window size is
 * applied.
 */
package kd.epm.epdm.common.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/** Show-parameter helpers of the product's own forms. */
public final class FormOpener {

    private FormOpener() {
    }

    /** Opens the form modal in a window of the given size (px). */
    public static void buildInlineStyleCss(FormShowParameter parameter, String width, String height) {
        // The show type is set first. Sizing is then left to the epbs helper of the same name.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        kd.epm.epbs.common.form.FormOpener.buildInlineStyleCss(parameter, width, height);
    }
}
