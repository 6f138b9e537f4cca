// Host stand-in: queries on the stored rows (select fields with dotted paths and aliases, order by, top).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy, -1);
    }

    /** Rows of an entity as flat rows: one per row, or per entry row when a field goes through an entry. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<String[]> sel = fields(entity, fields);
        String entry = null;
        DynamicObjectType t = Store.type(entity);
        for (String[] f : sel) {
            IDataEntityProperty p = t.getProperties().get(f[0].split("\\.")[0]);
            if (entry == null && f[0].contains(".") && p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                entry = p.getName();
            }
        }
        List<DynamicObject[]> rows = new ArrayList<>();
        for (DynamicObject o : Store.query(entity, filters)) {
            if (entry == null) {
                rows.add(new DynamicObject[]{o, null});
                continue;
            }
            for (DynamicObject r : o.getDynamicObjectCollection(entry)) {
                if (QFilter.testAll(o, entry, r, filters)) {
                    rows.add(new DynamicObject[]{o, r});
                }
            }
        }
        final String e = entry;
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject[]> c = null;
            for (String part : orderBy.split(",")) {
                String[] w = part.trim().split("\\s+");
                Comparator<DynamicObject[]> one = (a, b) -> QFilter.cmp(first(a, w[0], e), first(b, w[0], e));
                if (w.length > 1 && "desc".equalsIgnoreCase(w[1])) {
                    one = one.reversed();
                }
                c = c == null ? one : c.thenComparing(one);
            }
            rows.sort(c);
        }
        DynamicObjectType rt = new DynamicObjectType(entity);
        for (String[] f : sel) {
            rt.registerProperty(new DynamicSimpleProperty(f[1], "id".equals(f[1]) ? Long.class : Object.class, null));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rt, null);
        for (DynamicObject[] r : rows) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            DynamicObject d = new DynamicObject(rt);
            for (String[] f : sel) {
                d.values().put(f[1], first(r, f[0], e));
            }
            out.add(d);
        }
        return out;
    }

    private static Object first(DynamicObject[] r, String path, String entry) {
        List<Object> v = QFilter.values(r[0], path, entry, r[1]);
        Object x = v.isEmpty() ? null : v.get(0);
        if (x instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) x;
            Object b = d.getDynamicObjectType().getProperties().containsKey("fbasedataid") ? d.get("fbasedataid") : null;
            return b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : d.getPkValue();
        }
        if (x instanceof ILocaleString) {
            return ((ILocaleString) x).getLocaleValue();
        }
        return x;
    }

    /** The select list as {path, alias}; empty or "*" selects every plain field. */
    private static List<String[]> fields(String entity, String fields) {
        List<String[]> out = new ArrayList<>();
        if (fields == null || fields.trim().isEmpty() || "*".equals(fields.trim())) {
            for (IDataEntityProperty p : Store.type(entity).getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    out.add(new String[]{p.getName(), p.getName()});
                }
            }
            return out;
        }
        for (String f : fields.split(",")) {
            String s = f.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] w = s.split("(?i)\\s+as\\s+|\\s+");
            out.add(new String[]{w[0], w.length > 1 ? w[w.length - 1] : w[0]});
        }
        return out;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection c = query(entity, fields, filters, null, 1);
        return c.isEmpty() ? null : c.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.query(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.load(entity, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject d : query(entity, "id", filters, orderBy, top)) {
            ids.add(d.get("id"));
        }
        return ids;
    }

    public static List<Object> queryPrimaryKeys(String algoKey, String entity, QFilter[] filters, String orderBy, int top) {
        return queryPrimaryKeys(entity, filters, orderBy, top);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection c = query(entity, fields, filters, orderBy, top);
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : c.getDynamicObjectType().getProperties()) {
            names.add(p.getName());
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject d : c) {
            Object[] r = new Object[names.size()];
            for (int i = 0; i < r.length; i++) {
                r[i] = d.get(names.get(i));
            }
            rows.add(r);
        }
        return new MemDataSet(names.toArray(new String[0]), rows);
    }
}
