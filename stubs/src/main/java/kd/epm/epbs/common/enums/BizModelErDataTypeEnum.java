// Stand-in for the maker's shared library: data types of business-model fields.
package kd.epm.epbs.common.enums;

public enum BizModelErDataTypeEnum {
    STRING("1", "文本"), NUMBER("2", "数值"), CURRENCY("3", "金额"), RATIO("4", "比例"), DATE("5", "日期");

    private final String code;
    private final String desc;

    BizModelErDataTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getDesc() {
        return new MultiLangEnumBridge(desc, "BizModelErDataTypeEnum_" + code, "epm-epbs-common");
    }

    /** The type of a code or name; text when unknown. */
    public static BizModelErDataTypeEnum getBizModelErTypeEnum(String code) {
        for (BizModelErDataTypeEnum e : values()) {
            if (e.code.equals(code) || e.name().equalsIgnoreCase(code)) {
                return e;
            }
        }
        return STRING;
    }
}
