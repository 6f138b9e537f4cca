/*
 * Names the fields of the main model. s() gives each field key, and getFormId gives the entity,
 * epdm_datamodel.
 */
package kd.epm.epdm.common.enums.form;

/**
 * Fields of the EPM main model (the data table record linked to a data-model resource).
 */
public enum EpdmDatamodelTableEnum {
    id, number, name, datamodel, catalog, tablename;

    public static String getFormId() {
        return "epdm_datamodel";
    }

    public String s() {
        return name();
    }
}
