// Stand-in for the maker's shared library: member ranges.
package kd.epm.epbs.common.enums;

public enum RangeEnum {
    ONLY("10"), ALL_DETAIL("90");

    private final String value;

    RangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static RangeEnum getRangeByVal(String value) {
        for (RangeEnum e : values()) {
            if (e.value.equals(value) || e.name().equals(value)) {
                return e;
            }
        }
        return null;
    }
}
