/*
 * Each rule pairs a stored number with a display name; getByNumber turns a stored value back into
 * the rule.
 */
package kd.epm.epdm.common.enums;

/**
 * Transfer rules of a mapped column: look up master data, look up assistant data, convert a date.
 */
public enum EtlTransferRuleTypeEnum {
    /**
     * The number of ASSIST_DATA is the lower-case text of a DataModelRefTypeEnum name, but the two
     * enums are not linked in code.
     */
    BASE_DATA("basedata", "主数据转换"), ASSIST_DATA("assistantdata", "辅助资料转换"), DATETIME("datetime", "日期转换");

    private final String number;
    private final String name;

    EtlTransferRuleTypeEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the rule of the number, null when unknown
     */
    public static EtlTransferRuleTypeEnum getByNumber(String number) {
        // Case-sensitive; a null number returns null.
        for (EtlTransferRuleTypeEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
