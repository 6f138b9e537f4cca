// Stand-in for the maker's shared library: the app of a view.
package kd.epm.epbs.common.util;

import kd.bos.form.IFormView;

public final class AppUtils {

    private AppUtils() {
    }

    public static String getAppPkId(IFormView view) {
        return view.getFormShowParameter().getAppId();
    }
}
