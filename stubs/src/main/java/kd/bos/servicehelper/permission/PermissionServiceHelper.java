// Host stand-in: permission checks, answered from the user permission rows in the store (perm_userperm).
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {
    /** A row (user, entity, permitem, app or empty for any app, granted) decides; with no row the item is held. */
    public static boolean checkPermission(long userId, String appId, String entity, String permItemId) {
        for (DynamicObject row : Store.query("perm_userperm", new QFilter("user", "=", userId),
                new QFilter("entity", "=", entity), new QFilter("permitem", "=", permItemId))) {
            String app = row.getString("app");
            if (app == null || app.isEmpty() || app.equals(appId)) {
                return row.getBoolean("granted");
            }
        }
        return true;
    }
}
