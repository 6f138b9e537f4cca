// Host stand-in: a property referencing one row of another entity.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.host.Store;

public class DynamicComplexProperty extends DynamicProperty {
    protected String refEntity;

    public DynamicComplexProperty() {
    }

    public DynamicComplexProperty(String name, String refEntity) {
        super(name, DynamicObject.class);
        this.refEntity = refEntity;
    }

    public DynamicObjectType getComplexType() {
        return Store.type(refEntity);
    }

    public String getRefEntity() {
        return refEntity;
    }

    /** A referenced row stays; an id is resolved to the stored row (or a row holding only the id). */
    @Override
    public Object convert(Object v) {
        if (v instanceof ILocaleString) {
            v = ((ILocaleString) v).getLocaleValue();
        }
        if (v == null || v instanceof DynamicObject || refEntity == null) {
            return v;
        }
        if ("".equals(v) || "0".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0)) {
            return null;
        }
        return Store.ref(refEntity, v);
    }
}
