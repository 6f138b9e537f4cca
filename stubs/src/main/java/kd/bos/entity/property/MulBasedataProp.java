// Host stand-in: a multi-select reference field (rows holding fbasedataid).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    private String baseEntityId;

    public MulBasedataProp() {
    }

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, new DynamicObjectType(name));
        this.baseEntityId = baseEntityId;
        itemType.registerProperty(new LongProp("id"));
        itemType.registerProperty(new LongProp("pkid"));
        itemType.registerProperty(new BasedataProp("fbasedataid", baseEntityId));
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public DynamicObjectCollection newCollection(Object parent) {
        return new MulBasedataDynamicObjectCollection(itemType, parent);
    }
}
