/*
 * Maps each mapping type to the one-character code stored in mappedtype, from 1 (SIMPLE) to 5.
 */
package kd.epm.epdm.business.di.enums;

/**
 * Mapping types of a mapping row (field mappedtype).
 */
public enum DimMappTypeEnum {
    SIMPLE("1"), COMBO("2"), SPECIAL("3"), MEASURE("4"), TARGET_DEFAULT("5");

    private final String code;

    DimMappTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
