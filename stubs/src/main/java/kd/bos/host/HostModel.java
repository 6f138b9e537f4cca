// Host stand-in: the data model of an open form.
package kd.bos.host;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/** Keeps the form's row, its entry rows and focus rows; fires propertyChanged on setValue. */
public class HostModel implements IDataModel {
    private final HostView view;
    private final String entity;
    private final MainEntityType type;
    private final boolean ownType;
    private DynamicObject data;
    private int init;
    private boolean changed;
    private final Map<String, Integer> current = new HashMap<>();

    HostModel(HostView view, String entity, MainEntityType type, boolean ownType) {
        this.view = view;
        this.entity = entity;
        this.type = type;
        this.ownType = ownType;
    }

    @Override
    public void createNewData() {
        data = newObject();
        JSONObject fields = view.fields();
        if (fields != null) {
            fields.forEach((k, def) -> {
                if (def instanceof JSONObject && ((JSONObject) def).containsKey("default")) {
                    Object dv = ((JSONObject) def).get("default");
                    data.set(k, resolve(k, "$user".equals(dv) ? RequestContext.get().getCurrUserId() : dv));
                }
            });
        }
        current.clear();
        changed = false;
    }

    private DynamicObject newObject() {
        if (ownType) {
            return new DynamicObject(type);
        }
        return Store.newObject(entity);
    }

    void setData(DynamicObject row) {
        data = row;
        current.clear();
        changed = false;
    }

    /** The entry holding this field, or null for a field of the head. */
    String entryOf(String key) {
        JSONObject fields = view.fields();
        if (fields != null && fields.containsKey(key)) {
            return null;
        }
        if (data != null && !data.getDataEntityType().getProperties().containsKey(key)) {
            for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
                if (p instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) p).getItemType().getProperties().containsKey(key)) {
                    return p.getName();
                }
            }
        }
        if (fields == null) {
            return null;
        }
        for (String k : fields.keySet()) {
            Object def = fields.get(k);
            if (def instanceof JSONObject && "entry".equals(((JSONObject) def).getString("type"))) {
                JSONObject sub = ((JSONObject) def).getJSONObject("fields");
                if (sub != null && sub.containsKey(key)) {
                    return k;
                }
            }
        }
        return null;
    }

    private DynamicObject target(String entry, int row) {
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return rows == null || row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    static Object read(DynamicObject row, String key) {
        try {
            return row == null ? null : row.get(key);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return read(target(entry, entry == null ? 0 : getEntryCurrentRowIndex(entry)), key);
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        return read(target(entry, row), key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject target = target(entry, row);
        if (target == null) {
            return;
        }
        Object v = resolve(key, value);
        Object old = read(target, key);
        target.set(key, v);
        changed = true;
        if (init > 0 || same(old, v)) {
            return;
        }
        DynamicProperty changedProp =
            data.getDynamicObjectType().getProperty(entry == null ? key : entry);
        if (changedProp != null) {
            data.getDataEntityState().setBizChanged(changedProp.getOrdinal(), true);
        }
        Out.line("value", key + (entry == null ? "" : "[" + row + "]") + " " + HostView.display(v));
        PropertyChangedArgs args = new PropertyChangedArgs(view.property(key),
            new ChangeData[] {new ChangeData(entry == null ? 0 : row, target, old, v)});
        view.firePlugins(p -> p.propertyChanged(args));
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    /** A basedata field set by id gets the referenced row. */
    private Object resolve(String key, Object value) {
        JSONObject def = view.fieldDef(key);
        if (def != null && "mulbasedata".equals(def.getString("type")) && data != null
            && (value == null || !(value instanceof DynamicObjectCollection))) {
            DynamicObjectCollection cur = data.getDynamicObjectCollection(key);
            DynamicObjectCollection c = new MulBasedataDynamicObjectCollection(cur.getDynamicObjectType(), data);
            Object[] ids = value == null ? new Object[0] : value instanceof Object[] ? (Object[]) value
                : value instanceof Collection ? ((Collection<?>) value).toArray() : String.valueOf(value).split(",");
            for (Object id : ids) {
                if (id != null && !String.valueOf(id).trim().isEmpty()) {
                    c.addNew().values().put("fbasedataid", Store.ref(def.getString("entity"), id(id)));
                }
            }
            return c;
        }
        if (value == null || value instanceof DynamicObject || def == null || !"basedata".equals(def.getString("type"))) {
            return value;
        }
        if ("".equals(value)) {
            return null;
        }
        Object id = value instanceof Number ? (Object) ((Number) value).longValue() : id(value);
        if (Long.valueOf(0L).equals(id)) {
            return null;
        }
        return Store.ref(def.getString("entity"), id);
    }

    /** A text of digits as a Long id; other values as they are. */
    static Object id(Object v) {
        String s = String.valueOf(v).trim();
        return s.matches("-?\\d+") ? (Object) Long.valueOf(s) : v;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntry is ignored in this stub, and the held row is returned as it is either way,
     * unlike the platform's model, where passing true also loads the entry rows into the returned
     * row.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        if (type != null) {
            return type;
        }
        return data != null && data.getDataEntityType() instanceof MainEntityType ? (MainEntityType) data.getDataEntityType() : null;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        try {
            return data == null ? null : data.getDynamicObjectCollection(entry);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        return target(entry, row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int size = rows == null ? 0 : rows.size();
        Integer row = current.get(entry);
        if (row != null && row < size) {
            return row;
        }
        return size > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        current.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        rows.addNew();
        int row = rows.size() - 1;
        current.put(entry, row);
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entry);
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject added = rows.addNew();
        rows.remove(rows.size() - 1);
        int at = Math.max(0, Math.min(row, rows.size()));
        rows.add(at, added);
        current.put(entry, at);
        return at;
    }

    @Override
    public int[] appendEntryRow(String entry, int row, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = insertEntryRow(entry, row + 1 + i);
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (rows != null && row >= 0 && row < rows.size()) {
            rows.remove(row);
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (rows != null) {
            rows.clear();
        }
        current.remove(entry);
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
        if (!changed && data != null) {
            data.getDataEntityState().clearBizChanged();
        }
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }
}
