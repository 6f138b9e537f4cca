/*
 * Holds both task statuses and run states in one enum, each with a stored number and a display
 * name; all lookups go by number.
 */
package kd.epm.epdm.common.enums;

/**
 * Statuses of an ETL task (status, usable) and of its runs (state: the states of iscx_data_stream).
 */
public enum ETLStatusEnum {
    Draft("draft", "草稿"), ToBeDeployed("tobedeployed", "待部署"), Deployed("deployed", "已部署"),
    Enabled("enable", "启用"), Disabled("disable", "禁用"), Running("running", "运行中"),
    /**
     * Running and RUN_R share a display name but not a number, so getByNumber tells them apart.
     * Run-state numbers are short codes such as R, S, S1 and F.
     */
    Stopping("stopping", "中止中"), RUN_R("R", "运行中"), RUN_S("S", "成功"), RUN_S1("S1", "部分成功"),
    RUN_F("F", "失败"), RUN_B("B", "中止"), RUN_X("X", "异常");

    private final String number;
    private final String name;

    ETLStatusEnum(String number, String name) {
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
     * An exact, case-sensitive match, so "r" finds nothing.
     */
    public static ETLStatusEnum getByNumber(String number) {
        for (ETLStatusEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    /**
     * @return the name of the status number, or the number itself when unknown
     */
    public static String getName(String number) {
        // Falls back to the raw number, so an unknown code such as "Q" shows as "Q" and null gives
        // null.
        ETLStatusEnum e = getByNumber(number);
        return e == null ? number : e.name;
    }

    public static boolean numberExists(String number) {
        return getByNumber(number) != null;
    }
}
