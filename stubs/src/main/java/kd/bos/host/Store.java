// Host stand-in: the embedded H2 database holding entity rows (one table per entity, primary key fid).
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final int MAX_DEPTH = 3;
    private static final Map<String, MainEntityType> OTHER_TYPES = new HashMap<>();
    private static final Set<String> COLUMNS = new HashSet<>();
    private static long nextId = 100000000000L;
    private static Connection conn;

    private Store() {
    }

    /** The connection to the one database every route uses. */
    public static synchronized Connection connection() {
        try {
            if (conn == null || conn.isClosed()) {
                conn = DriverManager.getConnection("jdbc:h2:mem:epdm;DB_CLOSE_DELAY=-1;MODE=MySQL", "sa", "");
            }
            return conn;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops everything (for tests). */
    public static synchronized void reset() {
        exec("DROP ALL OBJECTS");
        COLUMNS.clear();
        nextId = 100000000000L;
    }

    public static synchronized long newId() {
        return nextId++;
    }

    /** The entity type of a name: from metadata, else a plain basedata type (id, number, name). */
    public static synchronized MainEntityType type(String entity) {
        MainEntityType t = Metadata.entityType(entity);
        if (t == null) {
            t = OTHER_TYPES.computeIfAbsent(entity, n -> {
                BasedataEntityType b = new BasedataEntityType(n);
                b.setAlias("t_" + n);
                b.registerProperty(new LongProp("id"));
                b.registerProperty(new TextProp("number"));
                b.registerProperty(new TextProp("name"));
                return b;
            });
        }
        return t;
    }

    private static String table(DynamicObjectType t) {
        return t.getAlias() != null ? t.getAlias() : "t_" + t.getName();
    }

    /** A new row of an entity: declared fields at their defaults, id 0 until saved. */
    public static DynamicObject newObject(String entity) {
        return fresh(type(entity));
    }

    private static DynamicObject fresh(DynamicObjectType t) {
        DynamicObject o = new DynamicObject(t);
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                o.get(p.getName());
            } else if (!"id".equals(p.getName())) {
                o.values().put(p.getName(), ((DynamicProperty) p).getDefaultValue());
            }
        }
        o.values().put("id", 0L);
        return o;
    }

    /** The referenced row of an entity (loaded, or holding only its id when absent). */
    public static DynamicObject ref(String entity, Object id) {
        return ref(entity, id, 1);
    }

    private static DynamicObject ref(String entity, Object id, int depth) {
        DynamicObject o = depth > MAX_DEPTH ? null : load(entity, id, depth);
        if (o == null) {
            o = new DynamicObject(type(entity));
            o.values().put("id", DynamicSimpleProperty.convert(Long.class, id));
        }
        return o;
    }

    /** The stored row (references resolved, entries filled), or null. */
    public static DynamicObject load(String entity, Object id) {
        return load(entity, id, 0);
    }

    private static synchronized DynamicObject load(String entity, Object id, int depth) {
        MainEntityType t = type(entity);
        String table = table(t);
        if (id == null || !tableExists(table)) {
            return null;
        }
        Object pk = DynamicSimpleProperty.convert(Long.class, id);
        try (PreparedStatement ps = prepare("SELECT * FROM " + table + " WHERE fid = ?", pk)) {
            DynamicObject o;
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                o = new DynamicObject(t);
                fill(o, rs, depth, false);
            }
            for (IDataEntityProperty p : new ArrayList<>(t.getProperties())) {
                if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                    DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                    String et = table + "_" + p.getName();
                    if (tableExists(et)) {
                        try (PreparedStatement eps = prepare("SELECT * FROM " + et + " WHERE fid = ? ORDER BY fseq", pk);
                            ResultSet rs = eps.executeQuery()) {
                            while (rs.next()) {
                                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                                row.setParent(o);
                                fill(row, rs, depth, true);
                                rows.add(row);
                            }
                        }
                    }
                }
            }
            return o;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fill(DynamicObject o, ResultSet rs, int depth, boolean entry) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        DynamicObjectType t = o.getDynamicObjectType();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String col = md.getColumnLabel(i).toLowerCase();
            Object v = rs.getObject(i);
            if (v instanceof Clob) {
                v = ((Clob) v).getSubString(1, (int) ((Clob) v).length());
            } else if (v instanceof Timestamp) {
                v = new Date(((Timestamp) v).getTime());
            } else if (v instanceof java.sql.Date) {
                v = new Date(((java.sql.Date) v).getTime());
            } else if (v instanceof BigDecimal) {
                BigDecimal b = ((BigDecimal) v).stripTrailingZeros();
                v = b.scale() < 0 ? b.setScale(0) : b;
            }
            String name;
            if (entry && "fid".equals(col)) {
                continue;
            } else if ("fid".equals(col) || entry && "fentryid".equals(col)) {
                name = "id";
            } else if (entry && "fseq".equals(col)) {
                name = "seq";
            } else {
                name = col.startsWith("f") ? col.substring(1) : col;
            }
            IDataEntityProperty p = t.getProperties().get(name);
            if (p == null) {
                p = t.registerProperty(new DynamicSimpleProperty(name, v == null ? Object.class : v.getClass(), null));
            }
            if (p instanceof MulBasedataProp) {
                DynamicObjectCollection c = o.getDynamicObjectCollection(p.getName());
                for (String s : v == null ? new String[0] : v.toString().split(",")) {
                    if (!s.trim().isEmpty()) {
                        c.addNew().values().put("fbasedataid", ref(((MulBasedataProp) p).getBaseEntityId(), s.trim(), depth + 1));
                    }
                }
                continue;
            }
            if (p instanceof DynamicComplexProperty) {
                String refEntity = ((DynamicComplexProperty) p).getRefEntity();
                v = v == null || refEntity == null || "0".equals(v.toString()) ? null : ref(refEntity, v, depth + 1);
            } else if (p instanceof DynamicSimpleProperty) {
                v = ((DynamicSimpleProperty) p).convert(v);
            }
            o.values().put(p.getName(), v);
        }
    }

    /** The stored rows of an entity that pass all filters. */
    public static List<DynamicObject> query(String entity, QFilter... filters) {
        String table = table(type(entity));
        List<DynamicObject> out = new ArrayList<>();
        if (!tableExists(table)) {
            return out;
        }
        List<Object> ids = new ArrayList<>();
        synchronized (Store.class) {
            try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery("SELECT fid FROM " + table + " ORDER BY fid")) {
                while (rs.next()) {
                    ids.add(rs.getObject(1));
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Object id : ids) {
            DynamicObject o = load(entity, id);
            if (o != null && QFilter.testAll(o, null, null, filters)) {
                out.add(o);
            }
        }
        return out;
    }

    /** Inserts or updates rows (with their entries); assigns ids; returns the ids. */
    public static Object[] save(DynamicObject... rows) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : rows) {
            if (o != null) {
                ids.add(save(o, true));
            }
        }
        return ids.toArray();
    }

    private static synchronized Object save(DynamicObject o, boolean print) {
        DynamicObjectType t = o.getDynamicObjectType();
        String table = table(t);
        Object pk = o.getPkValue();
        if (pk == null || "".equals(pk) || "0".equals(pk.toString())) {
            pk = newId();
            o.values().put("id", pk);
        }
        exec("CREATE TABLE IF NOT EXISTS " + table + " (fid BIGINT PRIMARY KEY)");
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        List<String> entries = new ArrayList<>();
        collect(o, table, cols, vals, entries);
        boolean exists = count("SELECT COUNT(*) FROM " + table + " WHERE fid = ?", pk) > 0;
        StringBuilder sql = new StringBuilder();
        if (exists) {
            sql.append("UPDATE ").append(table).append(" SET fid = fid");
            cols.forEach(c -> sql.append(", ").append(c).append(" = ?"));
            sql.append(" WHERE fid = ?");
            vals.add(pk);
        } else {
            sql.append("INSERT INTO ").append(table).append(" (fid");
            cols.forEach(c -> sql.append(", ").append(c));
            sql.append(") VALUES (?").append(Strings.repeat(", ?", cols.size())).append(")");
            vals.add(0, pk);
        }
        update(sql.toString(), vals.toArray());
        for (String e : entries) {
            String et = table + "_" + e;
            exec("CREATE TABLE IF NOT EXISTS " + et + " (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT)");
            update("DELETE FROM " + et + " WHERE fid = ?", pk);
            int seq = 0;
            for (DynamicObject row : o.getDynamicObjectCollection(e)) {
                Object rowId = row.getPkValue();
                if (rowId == null || "0".equals(rowId.toString())) {
                    rowId = newId();
                    row.values().put("id", rowId);
                }
                row.values().put("seq", ++seq);
                List<String> ecols = new ArrayList<>();
                List<Object> evals = new ArrayList<>();
                collect(row, et, ecols, evals, new ArrayList<>());
                StringBuilder es = new StringBuilder("INSERT INTO " + et + " (fentryid, fid, fseq");
                ecols.forEach(c -> es.append(", ").append(c));
                es.append(") VALUES (?, ?, ?").append(Strings.repeat(", ?", ecols.size())).append(")");
                evals.add(0, seq);
                evals.add(0, pk);
                evals.add(0, rowId);
                update(es.toString(), evals.toArray());
            }
        }
        if (print) {
            Out.line("saved", t.getName() + " " + pk);
        }
        return pk;
    }

    private static void collect(DynamicObject o, String table, List<String> cols, List<Object> vals, List<String> entries) {
        DynamicObjectType t = o.getDynamicObjectType();
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            String name = e.getKey();
            Object v = e.getValue();
            IDataEntityProperty p = t.getProperties().get(name);
            if ("id".equals(name) || "seq".equals(name) && t instanceof EntryType || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                continue;
            }
            if (v instanceof DynamicObjectCollection && !(p instanceof MulBasedataProp)) {
                entries.add(name);
                continue;
            }
            String sqlType;
            if (p instanceof MulBasedataProp) {
                StringBuilder sb = new StringBuilder();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    Object ref = r.get("fbasedataid");
                    sb.append(sb.length() > 0 ? "," : "").append(ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref);
                }
                v = sb.toString();
                sqlType = "VARCHAR";
            } else {
                sqlType = sqlType(p instanceof DynamicComplexProperty ? Long.class : p == null || p.getPropertyType() == Object.class ? (v == null ? Object.class : v.getClass()) : p.getPropertyType());
            }
            String col = "f" + name.toLowerCase();
            if (COLUMNS.add(table.toLowerCase() + "." + col)) {
                exec("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + col + " " + sqlType);
            }
            cols.add(col);
            vals.add(v);
        }
    }

    private static String sqlType(Class<?> c) {
        if (c == Boolean.class) {
            return "BOOLEAN";
        }
        if (c == Integer.class || c == Long.class || c == Short.class || DynamicObject.class.isAssignableFrom(c)) {
            return "BIGINT";
        }
        if (Number.class.isAssignableFrom(c)) {
            return "DECIMAL(38,10)";
        }
        if (Date.class.isAssignableFrom(c)) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    /** Deletes rows (and their entries) by id; returns how many rows went. */
    public static synchronized int delete(String entity, Collection<?> ids) {
        MainEntityType t = type(entity);
        String table = table(t);
        int n = 0;
        if (ids == null || !tableExists(table)) {
            return 0;
        }
        for (Object id : ids) {
            Object pk = DynamicSimpleProperty.convert(Long.class, id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id);
            int c = update("DELETE FROM " + table + " WHERE fid = ?", pk);
            for (IDataEntityProperty p : t.getProperties()) {
                if (p instanceof EntryProp && tableExists(table + "_" + p.getName())) {
                    update("DELETE FROM " + table + "_" + p.getName() + " WHERE fid = ?", pk);
                }
            }
            if (c > 0) {
                Out.line("deleted", entity + " " + pk);
                n += c;
            }
        }
        return n;
    }

    /** Loads seed rows: {"entity": [ {"id": 1, "field": value, "basedata": id, "entry": [ {...} ]} ]}. */
    public static void loadSeed(String jsonText) {
        JSONObject root = JSON.parseObject(jsonText);
        for (String entity : root.keySet()) {
            JSONArray rows = root.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject o = fresh(type(entity));
                fill(o, rows.getJSONObject(i));
                save(o, false);
            }
        }
    }

    /** Sets the row's values from JSON as a seed row does (references by id, entry rows as objects). */
    public static void fill(DynamicObject o, JSONObject row) {
        DynamicObjectType t = o.getDynamicObjectType();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            IDataEntityProperty p = t.getProperties().get(key);
            if (p == null && v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
                EntryType et = new EntryType(key);
                et.registerProperty(new LongProp("id"));
                et.registerProperty(new IntegerProp("seq"));
                p = t.registerProperty(new EntryProp(key, et));
            }
            if (p instanceof MulBasedataProp) {
                DynamicObjectCollection c = o.getDynamicObjectCollection(key);
                for (Object id : v instanceof JSONArray ? (JSONArray) v : Collections.singletonList(v)) {
                    c.addNew().values().put("fbasedataid", ref(((MulBasedataProp) p).getBaseEntityId(), id, MAX_DEPTH + 1));
                }
            } else if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection c = o.getDynamicObjectCollection(key);
                for (Object r : (JSONArray) v) {
                    DynamicObject item = fresh(c.getDynamicObjectType());
                    c.add(item);
                    fill(item, (JSONObject) r);
                }
            } else if (p instanceof DynamicComplexProperty) {
                o.values().put(p.getName(), v == null ? null : ref(((DynamicComplexProperty) p).getRefEntity(), v, MAX_DEPTH + 1));
            } else {
                o.set(key, v instanceof JSONObject && p != null && ILocaleString.class.isAssignableFrom(p.getPropertyType())
                        ? LocaleString.fromMap(((JSONObject) v).toJavaObject(Map.class)) : v);
            }
        }
    }

    // ---- plain SQL on the one database

    public static synchronized boolean tableExists(String table) {
        return count("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = ?", table.toUpperCase()) > 0;
    }

    private static long count(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getLong(1) : 0;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void exec(String sql) {
        try (Statement st = connection().createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs an update with positional parameters; returns the updated count. */
    public static synchronized int update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** A prepared statement with positional parameters bound (store values converted to SQL values). */
    public static synchronized PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, sqlValue(params[i]));
        }
        return ps;
    }

    private static Object sqlValue(Object v) {
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Enum || v instanceof Character || v instanceof Map || v instanceof Collection || v instanceof StringBuilder) {
            return v instanceof Map || v instanceof Collection ? JSON.toJSONString(v) : v.toString();
        }
        return v;
    }
}
