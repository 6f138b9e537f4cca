/*
 * Has no constants and only supplies the form id of the export-settings form.
 */
package kd.epm.epdm.common.enums.form;

/** Form of the query analysis: 导出设置. */
public enum EpdmAnalysisExSettingEnum {
    ;

    public static String getFormId() {
        return "epdm_analysis_exsetting";
    }
}
