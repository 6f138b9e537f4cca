// Stand-in for the maker's shared library: fields of the data model (epdm_dm).
package kd.epm.epbs.common.enums.form;

import kd.bos.dataentity.entity.DynamicObject;

public enum EpdmDatamodelEnum {
    id, number, name, catalog, type, appid, ispreset, tableexists;

    public static String getFormId() {
        return "epdm_dm";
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

    /** The select list of the form's stored fields. */
    public static final class Fields {

        public String selectFields() {
            return "id,number,name,catalog,appid";
        }
    }
}
