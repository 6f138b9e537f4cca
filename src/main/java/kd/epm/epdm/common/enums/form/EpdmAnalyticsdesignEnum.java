/*
 * A single constant naming the designer panel control; its name() is the key.
 */
package kd.epm.epdm.common.enums.form;

/** Controls of the query designer panel. */
public enum EpdmAnalyticsdesignEnum {
    designerpanel
}
