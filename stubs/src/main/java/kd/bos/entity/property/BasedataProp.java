// Host stand-in: a reference (basedata) field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataProp extends DynamicComplexProperty {
    private String displayProp = "name";

    public BasedataProp() {
    }

    public BasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    private DynamicObjectType complexType;

    @Override
    public DynamicObjectType getComplexType() {
        return complexType != null ? complexType : super.getComplexType();
    }

    public void setComplexType(DynamicObjectType complexType) {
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
