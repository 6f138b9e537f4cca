// Host stand-in: loading and creating full entity rows.
package kd.bos.servicehelper;

import java.util.ArrayList;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static void removeCache(DynamicObjectType type) {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return Store.newObject(entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    /**
     * The fields argument is ignored in this stub and the whole row is loaded, unlike the
     * platform, which loads only the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.load(type.getName(), pk);
    }

    /**
     * As in the overload above, the fields argument is ignored here and whole rows come back,
     * where the platform loads only the listed properties.
     */
    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> l = Store.query(entity, filters);
        return l.isEmpty() ? null : l.get(0);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    /**
     * The fields argument is ignored in this stub as well, so every property of each row is loaded
     * rather than only the listed ones.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Store.query(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> l = new ArrayList<>();
        for (DynamicObject d : QueryServiceHelper.query(entity, "id", filters, orderBy)) {
            l.add(Store.load(entity, d.get("id")));
        }
        return l.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> l = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject d = Store.load(type.getName(), pk);
            if (d != null) {
                l.add(d);
            }
        }
        return l.toArray(new DynamicObject[0]);
    }
}
