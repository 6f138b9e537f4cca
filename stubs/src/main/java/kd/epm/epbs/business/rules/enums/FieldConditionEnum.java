// Stand-in for the maker's shared library: conditions of a field range.
package kd.epm.epbs.business.rules.enums;

public enum FieldConditionEnum {
    EQUAL("0"), IN("1"), IS_NULL("2"), IS_NOT_NULL("3");

    private final String code;

    FieldConditionEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
