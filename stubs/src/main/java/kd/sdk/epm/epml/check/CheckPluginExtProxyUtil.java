// Stand-in for the maker's SDK: the extension points of check reports (no extension is installed here).
package kd.sdk.epm.epml.check;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.epm.epml.check.reportform.colmn.CheckCreateColumnParam;

public final class CheckPluginExtProxyUtil {

    private CheckPluginExtProxyUtil() {
    }

    /** Lets installed extensions of the report change its columns. */
    public static void processCreateColumnParamExt(String entityId, CheckCreateColumnParam param) {
    }

    /** Lets installed extensions of the report change its rows. */
    public static void processRowDataExt(String entityId, DynamicObjectCollection rows) {
    }
}
