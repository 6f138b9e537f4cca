/*
 * Each constant is a function offered in expressions, with a group key (logic, math, text or dim),
 * a syntax line and a description shown to the user.
 */
package kd.epm.epdm.common.enums;

/** Functions offered in query expressions: group, syntax and description. */
public enum EpdmQueryFuncsEnum {
    IF("logic", "IF(条件, 值1, 值2)", "条件成立时返回值1，否则返回值2。"),
    ISNULL("logic", "ISNULL(表达式, 默认值)", "表达式为空时返回默认值。"),
    ABS("math", "ABS(数值)", "返回数值的绝对值。"),
    ROUND("math", "ROUND(数值, 小数位)", "按小数位四舍五入。"),
    CONCAT("text", "CONCAT(文本1, 文本2)", "连接两个文本。"),
    SUBSTR("text", "SUBSTR(文本, 开始, 长度)", "截取文本。"),
    ISHIERARCHY("dim", "ISHIERARCHY(维度简码, 成员编码)", "判断成员是否属于指定成员的层级。");

    private final String group;
    private final String syntax;
    private final String desc;

    /**
     * The fields are final and set only here, so the set of offered functions is fixed when the
     * code is compiled.
     */
    EpdmQueryFuncsEnum(String group, String syntax, String desc) {
        this.group = group;
        this.syntax = syntax;
        this.desc = desc;
    }

    public String getGroup() {
        return group;
    }

    public String getSyntax() {
        return syntax;
    }

    public String getDesc() {
        return desc;
    }
}
