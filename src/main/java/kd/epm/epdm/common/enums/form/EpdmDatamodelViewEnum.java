/*
 * Names the fields of the data-view editor; s() returns each constant's name as the field key.
 */
package kd.epm.epdm.common.enums.form;

/**
 * Fields of the data-view editor; those also on iscx_resource are copied from it.
 */
public enum EpdmDatamodelViewEnum {
    id, number, name, remark, catalog, source_app, sql, fields;

    public String s() {
        return name();
    }
}
