// Stand-in for the maker's shared library: fields of the data-model preset rows (epdm_dm_preset).
package kd.epm.epbs.common.enums.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.util.D;

public enum EpdmDmPresetEnum {
    id, mainmodel, datamodel, field, isunique;

    public static String getFormId() {
        return "epdm_dm_preset";
    }

    public static Fields get() {
        return new Fields();
    }

    public String s() {
        return name();
    }

    public String getString(DynamicObject row) {
        return row.getString(name());
    }

    public boolean getBoolean(DynamicObject row) {
        return D.x(row.get(name()));
    }

    public long getLong(DynamicObject row) {
        return D.l(row.get(name()));
    }

    /** The select list of the form's stored fields. */
    public static final class Fields {

        public String selectFields() {
            return "id,mainmodel,datamodel,field,isunique";
        }
    }
}
