// Stand-in for the maker's shared library: the apps of the suite.
package kd.epm.epbs.common.enums;

public enum AppTypeEnum {
    EMR("emr", "经营报告"), CM("cm", "合并报表"), BGMD("bgmd", "预算"), RPT("rpt", "报表"), EPML("epml", "对账"),
    EPDM("epdm", "数据集成"), EPBS("epbs", "基础服务");

    private final String appNum;
    private final String desc;

    AppTypeEnum(String appNum, String desc) {
        this.appNum = appNum;
        this.desc = desc;
    }

    public String getAppNum() {
        return appNum;
    }

    /** The cloud of the app (all apps live in one cloud here). */
    public String getColudNum() {
        return "epm";
    }

    public String getDesc() {
        return desc;
    }

    public String getName() {
        return desc;
    }

    public static boolean isCMApp(String appNum) {
        return CM.appNum.equalsIgnoreCase(appNum);
    }

    public static AppTypeEnum getEnumByAppnum(String appNum) {
        for (AppTypeEnum e : values()) {
            if (e.appNum.equalsIgnoreCase(appNum)) {
                return e;
            }
        }
        return null;
    }
}
