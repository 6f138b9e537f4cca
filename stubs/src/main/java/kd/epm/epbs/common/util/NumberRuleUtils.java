// Stand-in for the maker's shared library: the rule for codes (letters, digits and underscores).
package kd.epm.epbs.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

public final class NumberRuleUtils {

    private NumberRuleUtils() {
    }

    public static String getMessage() {
        return ResManager.loadKDString("编码只能由字母、数字和下划线组成。", "NumberRuleUtils_0", "epm-epbs-common");
    }

    public static boolean checkNumber(String number) {
        return number != null && number.matches("[A-Za-z0-9_]+");
    }

    /** Checks the form's "number"; when it breaks the rule, tells the user and returns false. */
    public static boolean checkNumber(IFormView view) {
        if (checkNumber(D.s(view.getModel().getValue("number")))) {
            return true;
        }
        view.showTipNotification(getMessage());
        return false;
    }
}
