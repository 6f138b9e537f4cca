/*
 * Saves a form's enum definition as an enum record that a data-model field refers to.
 */
package kd.epm.epdm.business.datamodel.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Reference values of data-model fields.
 */
public class DataModelRefHelper {

    /**
     * Form id of the enum records; the reference-value F7 also lists this form for Enum
     * parameters.
     */
    public static final String ENUM_ENTITY = "epdm_dm_enum";

    private DataModelRefHelper() {
    }

    /**
     * Saves the enum of the form (its "name" and the rows of "enumentryentity") into the enum the field refers to,
     * or into a new one, and points the field at it.
     *
     * @return the saved enum
     */
    public static DynamicObject setEnumRefValue(IDataModel model, String enumField) {
        DynamicObject ref = (DynamicObject) model.getValue(enumField);
        // Reuses the enum the field already points at; when the field is empty or that record
        // can't be loaded, a new one is made.
        DynamicObject enumObj = ref == null ? null : BusinessDataServiceHelper.loadSingle(ref.getPkValue(), ENUM_ENTITY);
        if (enumObj == null) {
            enumObj = BusinessDataServiceHelper.newDynamicObject(ENUM_ENTITY);
        }
        // The form's name becomes both the number and the name of the enum.
        String name = String.valueOf(model.getValue("name"));
        enumObj.set("number", name);
        enumObj.set("name", name);
        DynamicObjectCollection items = enumObj.getDynamicObjectCollection("entryentity");
        // Old items are removed first, so items deleted on the form don't stay in the saved enum.
        items.clear();
        for (DynamicObject row : model.getEntryEntity("enumentryentity")) {
            DynamicObject item = items.addNew();
            item.set("enumnumber", row.getString("enumnumber"));
            item.set("enumname", row.getString("enumname"));
        }
        SaveServiceHelper.save(new DynamicObject[] { enumObj });
        // The field is set only after the save, to the saved enum's primary key.
        model.setValue(enumField, enumObj.getPkValue());
        return enumObj;
    }
}
