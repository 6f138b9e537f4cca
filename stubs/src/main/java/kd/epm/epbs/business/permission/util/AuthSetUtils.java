// Stand-in for the maker's shared library: the models a permission setting covers.
package kd.epm.epbs.business.permission.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class AuthSetUtils {

    private AuthSetUtils() {
    }

    /** The tree nodes (catalog ids) that hold a permission setting of the app: "model" of its epbs_authset rows. */
    public static Collection<Long> queryRefModelId(String appNum) {
        Collection<Long> ids = new LinkedHashSet<>();
        if (Metadata.form("epbs_authset") == null) {
            return ids;
        }
        for (DynamicObject row : Store.query("epbs_authset", new QFilter("app", "=", appNum))) {
            ids.add(row.getLong("model"));
        }
        return ids;
    }
}
