/*
 * Names the controls of the function editor; s() gives each constant's name as its key.
 */
package kd.epm.epdm.common.enums.form;

/** Keys of the function editor (epdm_analysis_func). */
public enum EpdmAnalysisFuncEnum {
    field, script, returntype, modelid, funcstreeviewap, fieldstreeviewap;

    public String s() {
        return name();
    }
}
