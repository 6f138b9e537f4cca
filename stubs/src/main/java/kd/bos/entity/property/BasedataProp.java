// Host stand-in: a reference (basedata) field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {
    private String displayProp = "name";

    public BasedataProp() {
    }

    public BasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    private kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType complexType;

    @Override
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getComplexType() {
        return complexType != null ? complexType : super.getComplexType();
    }

    public void setComplexType(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType complexType) {
        this.complexType = complexType;
        if (complexType != null) {
            this.refEntity = complexType.getName();
        }
    }

    public String getBaseEntityId() {
        return refEntity;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.refEntity = baseEntityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }
}
