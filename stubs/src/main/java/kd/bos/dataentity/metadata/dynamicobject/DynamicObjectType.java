// Host stand-in: a dynamic entity type (name, table alias, ordered properties).
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable, Serializable {
    protected String name;
    protected String alias;
    protected String dbRouteKey = "epm";
    protected DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    protected IDataEntityType parent;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** A property by name, or by a dotted path through references and entries. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        int dot = name == null ? -1 : name.indexOf('.');
        if (p != null || dot < 0) {
            return p;
        }
        IDataEntityProperty head = properties.get(name.substring(0, dot));
        DynamicObjectType t = head instanceof DynamicComplexProperty ? ((DynamicComplexProperty) head).getComplexType()
                : head instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) head).getItemType() : null;
        return t == null ? null : t.findProperty(name.substring(dot + 1));
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        IDataEntityProperty p = properties.get("id");
        return p instanceof ISimpleProperty ? (ISimpleProperty) p : null;
    }

    public <T extends DynamicProperty> T registerProperty(T p) {
        IDataEntityProperty old = properties.get(p.getName());
        if (old != null) {
            properties.remove(old);
        }
        p.setOrdinal(properties.size());
        p.setParent(this);
        properties.add(p);
        return p;
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty p) {
        return registerProperty(p);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType t = (DynamicObjectType) super.clone();
        t.properties = new DataEntityPropertyCollection();
        for (IDataEntityProperty p : properties) {
            DynamicProperty c = ((DynamicProperty) p).clone();
            c.setParent(t);
            t.properties.add(c);
        }
        return t;
    }

    @Override
    public String toString() {
        return name;
    }
}
