/*
 * An enum without constants that just holds the form id for saving schemes.
 */
package kd.epm.epdm.common.enums.form;

/** Form of the query analysis: 方案保存. */
public enum EpdmAnalysisInfoEnum {
    ;

    public static String getFormId() {
        return "epdm_analysis_info";
    }
}
