// Host stand-in: permission checks (the current user holds every permission).
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entity, String permItemId) {
        return true;
    }
}
