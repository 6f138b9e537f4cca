// Host stand-in: deleting entity rows from the store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject d : Store.query(entity, filters)) {
            ids.add(d.getPkValue());
        }
        return Store.delete(entity, ids);
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return Store.delete(type.getName(), Arrays.asList(pks));
    }
}
