/*
 * Maps plan states to the string codes 1 and 0, read through getStatus.
 */
package kd.epm.epdm.common.check.enums;

/**
 * Status of an elimination plan (billstatus of epml_elinplan).
 */
public enum CheckBillnoStatusEnum {
    EABLE("1"), UNEABLE("0");

    private final String status;

    CheckBillnoStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
