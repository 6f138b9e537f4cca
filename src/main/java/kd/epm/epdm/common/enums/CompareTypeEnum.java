/*
 * Pairs each filter operator with its SQL-like symbol and a display label; get turns a stored
 * symbol back into the constant.
 */
package kd.epm.epdm.common.enums;

/**
 * Compare operators of a filter row; the name is the stored combo value.
 */
public enum CompareTypeEnum {
    EQ("=", "等于"), NE("!=", "不等于"), GT(">", "大于"), GE(">=", "大于等于"), LT("<", "小于"), LE("<=", "小于等于"),
    IN("in", "包含"), NOT_IN("not in", "不包含"), LIKE("like", "类似"), IS_NULL("is_null", "为空"),
    IS_NOT_NULL("is_not_null", "不为空");

    private final String name;
    private final String cnName;

    CompareTypeEnum(String name, String cnName) {
        this.name = name;
        this.cnName = cnName;
    }

    public String getName() {
        return name;
    }

    public String getCnName() {
        return cnName;
    }

    /**
     * A case-insensitive linear scan over the symbols, so "IN" and "in" both give IN. An unknown
     * symbol, or null, returns null.
     */
    public static CompareTypeEnum get(String name) {
        for (CompareTypeEnum e : values()) {
            if (e.name.equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }
}
