/*
 * Holds one selectable enum item as a number plus a display name; EtlParamRefEnumPO keeps a list
 * of these as the items offered for an enum parameter.
 */
package kd.epm.epdm.business.etl.bo;

/**
 * An item of an enum a parameter references.
 */
public class EnumRange {
    private String enumNumber;
    private String enumName;

    public String getEnumNumber() {
        return enumNumber;
    }

    public void setEnumNumber(String enumNumber) {
        this.enumNumber = enumNumber;
    }

    public String getEnumName() {
        return enumName;
    }

    public void setEnumName(String enumName) {
        this.enumName = enumName;
    }
}
