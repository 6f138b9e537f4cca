// Host stand-in: a data row of a dynamic entity type (values by property name).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DynamicObject extends DataEntityBase {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject() {
        this(new DynamicObjectType("dynamic"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The values held (property name to value), as set or loaded. */
    public Map<String, Object> values() {
        return values;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().containsKey(name);
    }

    public Object get(int ordinal) {
        return get(type.getProperties().get(ordinal).getName());
    }

    public Object get(IDataEntityProperty p) {
        return get(p.getName());
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        IDataEntityProperty p = type.getProperties().get(name);
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection c = ((DynamicCollectionProperty) p).newCollection(this);
            values.put(p.getName(), c);
            return c;
        }
        if (p != null) {
            return ((DynamicProperty) p).getDefaultValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(name.substring(dot + 1));
            }
            return null;
        }
        if (name.endsWith("_id") && type.getProperties().get(name.substring(0, name.length() - 3)) instanceof DynamicComplexProperty) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
        }
        // An unknown name that no dotted path or _id suffix resolves gives null in this stub,
        // whereas the host DynamicObject throws for a property its type does not declare.
        return null;
    }

    public void set(int ordinal, Object value) {
        set(type.getProperties().get(ordinal).getName(), value);
    }

    public void set(IDataEntityProperty p, Object value) {
        set(p.getName(), value);
    }

    /** Sets a value; a property the type doesn't declare is added to the type. */
    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null) {
            int dot = name.indexOf('.');
            if (dot > 0 && get(name.substring(0, dot)) instanceof DynamicObject) {
                ((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
                return;
            }
            if (name.endsWith("_id") && type.getProperties().get(name.substring(0, name.length() - 3)) instanceof DynamicComplexProperty) {
                set(name.substring(0, name.length() - 3), value);
                return;
            }
            // The host throws for an undeclared property rather than registering it on the type as
            // this stub does.
            p = type.registerProperty(value instanceof DynamicObjectCollection
                    ? new DynamicCollectionProperty(name, ((DynamicObjectCollection) value).getDynamicObjectType())
                    : new DynamicSimpleProperty(name, "id".equals(name) ? Long.class : Object.class, null));
        } else {
            name = p.getName();
        }
        Object v = ((DynamicProperty) p).convert(value);
        if (v instanceof DynamicObjectCollection && p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection c = (DynamicObjectCollection) v;
            if (c.getParent() == null) {
                c.setParent(this);
            }
        }
        values.put(name, v);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public String getString(int ordinal) {
        return getString(type.getProperties().get(ordinal).getName());
    }

    public long getLong(String name) {
        Object n = DynamicSimpleProperty.convert(Long.class, get(name));
        return n instanceof Long ? (Long) n : 0L;
    }

    public long getLong(int ordinal) {
        return getLong(type.getProperties().get(ordinal).getName());
    }

    public int getInt(String name) {
        Object n = DynamicSimpleProperty.convert(Integer.class, get(name));
        return n instanceof Integer ? (Integer) n : 0;
    }

    public int getInt(int ordinal) {
        return getInt(type.getProperties().get(ordinal).getName());
    }

    public boolean getBoolean(String name) {
        Object n = DynamicSimpleProperty.convert(Boolean.class, get(name));
        return n instanceof Boolean && (Boolean) n;
    }

    public BigDecimal getBigDecimal(String name) {
        Object n = DynamicSimpleProperty.convert(BigDecimal.class, get(name));
        return n instanceof BigDecimal ? (BigDecimal) n : BigDecimal.ZERO;
    }

    public Date getDate(String name) {
        Object n = DynamicSimpleProperty.convert(Date.class, get(name));
        return n instanceof Date ? (Date) n : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(int ordinal) {
        return getDynamicObject(type.getProperties().get(ordinal).getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (v == null && name.indexOf('.') < 0) {
            DynamicObjectCollection c = new DynamicObjectCollection(new DynamicObjectType(name), this);
            set(name, c);
            return c;
        }
        return null;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
