package kd.epm.epdm.common.enums;

/**
 * Target kinds of an ETL task (field tartype); a kind tied to a fixed data model carries its id.
 */
public enum ETLTargetTypeEnum {
    OTHER("other", "t_other", 0L), MULTIDS("multids", "t_multids", 0L), ENTRIES("entries", "t_entries", 0L),
    BCMEXT("bcmext", "t_bcmext", 0L);

    private final String number;
    private final String formSign;
    private final Long dataModelId;

    ETLTargetTypeEnum(String number, String formSign, Long dataModelId) {
        this.number = number;
        this.formSign = formSign;
        this.dataModelId = dataModelId;
    }

    public String getNumber() {
        return number;
    }

    public String getFormSign() {
        return formSign;
    }

    public static Long getDataModelId(String number) {
        ETLTargetTypeEnum e = getTypeEnumByNumber(number);
        return e == null ? 0L : e.dataModelId;
    }

    public static ETLTargetTypeEnum getTypeEnumByNumber(String number) {
        for (ETLTargetTypeEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    public static ETLTargetTypeEnum getTypeEnumByFormSign(String sign) {
        for (ETLTargetTypeEnum e : values()) {
            if (e.formSign.equals(sign)) {
                return e;
            }
        }
        return null;
    }
}
