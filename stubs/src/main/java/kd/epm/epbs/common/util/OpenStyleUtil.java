// Stand-in for the maker's shared library: open styles of forms.
package kd.epm.epbs.common.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public final class OpenStyleUtil {

    private OpenStyleUtil() {
    }

    /** Opens the form in a new tab of the main page. */
    public static void setRightOpenStyle4MainNewTabPage(FormShowParameter p, IFormView view, String appId) {
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (appId != null) {
            p.setAppId(appId);
        }
    }
}
