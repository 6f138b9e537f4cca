/*
 * Names the fields of the multi-dimensional data-source form, both header and entry fields, and
 * supplies its form id.
 */
package kd.epm.epdm.common.enums.form;

/**
 * Fields of the multi-dimensional data source form.
 */
public enum EpdmDsMultiEnum {
    id, number, name, databaselink, model, bizmodel, bizmodeleb, app, entryentity, modelnum, bizmodelid, bizmodelnum,
    cube, category, dimnumber, dimname, dimtype, dimensionid, mddimtype;

    public static final String FORM_ID = "epdm_dsmulti";

    public String s() {
        return name();
    }

    /**
     * @return the entity / form id of the multi-dimensional data source
     */
    public String ID() {
        // Every constant returns the same id, so any of them can be used to reach the form.
        return FORM_ID;
    }
}
