/*
 * Maps template types to string codes equal to their names.
 */
package kd.epm.epdm.common.check.enums;

/**
 * Check template type: intercompany balances or cash flows.
 */
public enum CheckTmplTypeEnum {
    intr("intr"), cash("cash");

    private final String code;

    CheckTmplTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns null for a null or unknown code; matching is exact and case-sensitive.
     */
    public static CheckTmplTypeEnum getByCode(String code) {
        for (CheckTmplTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
