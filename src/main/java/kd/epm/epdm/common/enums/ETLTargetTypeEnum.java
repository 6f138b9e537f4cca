/*
 * Pairs each target kind's stored number with its form sign and resolves either one back to the
 * constant, or to null when none matches.
 */
package kd.epm.epdm.common.enums;

/**
 * Target kinds of an ETL task (field tartype).
 */
public enum ETLTargetTypeEnum {
    /**
     * Each form sign is the number with a t_ prefix, e.g. entries gives t_entries.
     */
    OTHER("other", "t_other"), MULTIDS("multids", "t_multids"), ENTRIES("entries", "t_entries"),
    BCMEXT("bcmext", "t_bcmext");

    private final String number;
    private final String formSign;

    ETLTargetTypeEnum(String number, String formSign) {
        this.number = number;
        this.formSign = formSign;
    }

    public String getNumber() {
        return number;
    }

    public String getFormSign() {
        return formSign;
    }

    /** No target kind here is tied to a fixed data model. */
    public static Long getDataModelId(String number) {
        // Returns 0 for every input, including unknown or null numbers, so callers always get a
        // non-null id to compare.
        return 0L;
    }

    public static ETLTargetTypeEnum getTypeEnumByNumber(String number) {
        for (ETLTargetTypeEnum e : values()) {
            // Case-sensitive; a null number returns null.
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    public static ETLTargetTypeEnum getTypeEnumByFormSign(String sign) {
        for (ETLTargetTypeEnum e : values()) {
            if (e.formSign.equals(sign)) {
                return e;
            }
        }
        return null;
    }
}
