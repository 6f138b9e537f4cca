/*
 * An enum without constants that holds only the form id of the full designer.
 */
package kd.epm.epdm.common.enums.form;

/** Form of the query analysis: 查询设计器. */
public enum EpdmAnalyticsdesignFullEnum {
    ;

    public static String getFormId() {
        return "epdm_analyticsdesign_full";
    }
}
