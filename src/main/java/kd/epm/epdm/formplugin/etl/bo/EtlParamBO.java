/*
 * Holds one parameter row of an ETL task as a plain mutable bean of nine string fields, each with
 * a getter and a setter. No field is validated or defaulted, so every value stays null until set.
 */
package kd.epm.epdm.formplugin.etl.bo;

/**
 * A parameter row of an ETL task (entry params).
 */
public class EtlParamBO {
    private String number;
    private String name;
    private String value;
    private String type;
    private String desc;
    /**
     * Held as a string rather than a boolean, and the bean never interprets it.
     */
    private String isPreset;
    /**
     * refShow, refData and refType are stored as given; nothing here ties them to value or type.
     */
    private String refShow;
    private String refData;
    private String refType;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getIsPreset() {
        return isPreset;
    }

    public void setIsPreset(String isPreset) {
        this.isPreset = isPreset;
    }

    public String getRefShow() {
        return refShow;
    }

    public void setRefShow(String refShow) {
        this.refShow = refShow;
    }

    public String getRefData() {
        return refData;
    }

    public void setRefData(String refData) {
        this.refData = refData;
    }

    public String getRefType() {
        return refType;
    }

    public void setRefType(String refType) {
        this.refType = refType;
    }
}
