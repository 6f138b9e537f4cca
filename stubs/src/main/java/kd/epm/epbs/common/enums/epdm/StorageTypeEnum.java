// Stand-in for the maker's shared library: how an integrated model stores its rows.
package kd.epm.epbs.common.enums.epdm;

public enum StorageTypeEnum {
    merge("3"), replace("4"), overwrite("2"), variable("1"), fullTable("0");

    private final String code;

    StorageTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static StorageTypeEnum getEnum(String code) {
        for (StorageTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
