// Stand-in for the maker's shared library: finding model caches (answered from the store each time).
package kd.epm.epbs.common.model.cache;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class EpbsModelCacheHelper {

    private EpbsModelCacheHelper() {
    }

    /** The model of an id; null if there is none. */
    public static EpbsModelCache get(Long modelId) {
        DynamicObject row = modelId == null ? null : Store.load("epm_model", modelId);
        return row == null ? null : new EpbsModelCache(row);
    }

    /** The model of a show number (of the app, when the model names its app); null if there is none. */
    public static EpbsModelCache get(String showNumber, String appNum) {
        List<DynamicObject> rows = Store.query("epm_model", new QFilter("shownumber", "=", showNumber));
        for (DynamicObject row : rows) {
            String app = row.getString("reporttype");
            if (app == null || app.isEmpty() || app.equalsIgnoreCase(appNum)) {
                return new EpbsModelCache(row);
            }
        }
        return null;
    }
}
