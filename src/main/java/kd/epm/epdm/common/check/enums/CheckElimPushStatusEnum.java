/*
 * Maps the four push states to the string codes 0 to 3, read through getStatus.
 */
package kd.epm.epdm.common.check.enums;

/**
 * Push status of an elimination record.
 */
public enum CheckElimPushStatusEnum {
    UNPUSH("0"), PUSHING("1"), PUSHED("2"), PUSHERROR("3");

    private final String status;

    CheckElimPushStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
