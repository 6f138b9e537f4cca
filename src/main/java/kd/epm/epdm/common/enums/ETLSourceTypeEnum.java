/*
 * Pairs each source kind's stored number with the sign of its form and looks a kind up by either
 * one. Both lookups return null when nothing matches.
 */
package kd.epm.epdm.common.enums;

/**
 * Source kinds of an ETL task (field sourcetype).
 */
public enum ETLSourceTypeEnum {
    /**
     * Each form sign is the number with an s_ prefix, e.g. table gives s_table; keep the pair in
     * step when adding a kind.
     */
    TABLE("table", "s_table"), ENTITY("entity", "s_entity"), WEBAPI("webapi", "s_webapi"),
    MULTIDS("multids", "s_multids");

    private final String number;
    private final String formSign;

    ETLSourceTypeEnum(String number, String formSign) {
        this.number = number;
        this.formSign = formSign;
    }

    public String getNumber() {
        return number;
    }

    public String getFormSign() {
        return formSign;
    }

    public static ETLSourceTypeEnum getTypeEnumByNumber(String number) {
        for (ETLSourceTypeEnum e : values()) {
            // Case-sensitive. A null number gives null, because equals is called on the constant's
            // own field.
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    public static ETLSourceTypeEnum getTypeEnumByFormSign(String sign) {
        for (ETLSourceTypeEnum e : values()) {
            if (e.formSign.equals(sign)) {
                return e;
            }
        }
        return null;
    }
}
