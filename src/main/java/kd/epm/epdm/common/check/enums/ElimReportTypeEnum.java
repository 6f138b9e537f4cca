/*
 * Maps report types to the string codes 1 and 2, read through getType.
 */
package kd.epm.epdm.common.check.enums;

/**
 * Report type of an elimination record.
 */
public enum ElimReportTypeEnum {
    SUMMARY("1"), DETAIL("2");

    private final String type;

    ElimReportTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
