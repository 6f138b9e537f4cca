// Host stand-in: data row helpers.
package kd.bos.org.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectUtils {
    /** Copies the values of the target's properties from the source (entries row by row), keeping the target's id. */
    public static void copy(DynamicObject from, DynamicObject to) {
        if (from == null || to == null) {
            return;
        }
        for (IDataEntityProperty p : to.getDynamicObjectType().getProperties()) {
            String n = p.getName();
            if ("id".equals(n) || !from.containsProperty(n)) {
                continue;
            }
            Object v = from.get(n);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection target = to.getDynamicObjectCollection(n);
                target.clear();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    DynamicObject t = target.addNew();
                    copy(r, t);
                }
            } else {
                to.set(n, v);
            }
        }
    }
}
