/*
 * Maps each collectable business object to the code stored in the bizobject field; the codes run 0
 * to 4, then 8.
 */
package kd.epm.epdm.business.di.enums;

/**
 * Business objects an entity source can collect (field bizobject).
 */
public enum BizObjectEnum {
    BILL_ENTITY("0"), GENERAL_VOUCHER("1"), SUBJECT_BALANCE("2"), CASH_FLOW("3"), GENERAL_AGING("4"),
    FA_ASSET_VALUE_CHANGE("8");

    private final String value;

    BizObjectEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
