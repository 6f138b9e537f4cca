// Host stand-in: saving entity rows to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    /** Saves the rows (ids assigned) and returns them. */
    public static DynamicObject[] save(DynamicObject[] rows) {
        Store.save(rows);
        return rows;
    }
}
