// Stand-in for the maker's shared library: system columns of the model tables.
package kd.epm.epbs.common.enums;

public enum ErTableColEnum {
    COLLECTTASK("fcollecttask"), BATCHNO("fbatchno");

    private final String code;

    ErTableColEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
