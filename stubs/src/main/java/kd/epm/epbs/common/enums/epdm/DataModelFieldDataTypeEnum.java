// Stand-in for the maker's shared library: data types of data-model fields.
package kd.epm.epbs.common.enums.epdm;

public enum DataModelFieldDataTypeEnum {
    STRING("string", false), INTEGER("integer", true), LONG("long", true), BIGINT("bigint", true),
    DECIMAL("decimal", true), NUMBER("number", true), DOUBLE("double", true), DATE("date", false),
    DATETIME("datetime", false), BOOLEAN("boolean", false);

    private final String code;
    private final boolean number;

    DataModelFieldDataTypeEnum(String code, boolean number) {
        this.code = code;
        this.number = number;
    }

    public String getCode() {
        return code;
    }

    public static boolean isNumberType(String dataType) {
        for (DataModelFieldDataTypeEnum e : values()) {
            if (e.code.equalsIgnoreCase(dataType)) {
                return e.number;
            }
        }
        return false;
    }
}
