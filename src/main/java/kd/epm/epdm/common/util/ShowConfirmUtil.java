/*
 * Shows a tip notification with the title followed by one detail per line; a null or empty detail
 * list shows the title alone.
 */
package kd.epm.epdm.common.util;

import java.util.List;

import kd.bos.form.IFormView;

/**
 * Notifications with a detail list.
 */
public class ShowConfirmUtil {
    public static void showTipNotification(IFormView view, String title, List<String> details) {
        view.showTipNotification(details == null || details.isEmpty() ? title : title + "\n" + String.join("\n", details));
    }
}
