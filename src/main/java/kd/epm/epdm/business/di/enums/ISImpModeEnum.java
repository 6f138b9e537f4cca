/*
 * Pairs the two import modes with the codes 1 and 2 stored in importmode.
 */
package kd.epm.epdm.business.di.enums;

/**
 * Import modes of a target (field importmode).
 */
public enum ISImpModeEnum {
    COVERIMPORT("1"), REPLACEIMPORT("2");

    private final String code;

    ISImpModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
