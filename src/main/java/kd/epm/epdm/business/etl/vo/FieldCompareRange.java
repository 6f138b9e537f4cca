/*
 * Holds one filter or clear condition on a single field, meaning which field it tests, how it
 * compares and the value text it compares against, with plain getters and setters and no checks of
 * its own.
 */
package kd.epm.epdm.business.etl.vo;

/**
 * A condition row on a field (a compare type and a value), as the ETL task's filter and clear dialogs keep it.
 */
public class FieldCompareRange {
    private Long id;
    private String field;
    private String name;
    private String dataType;
    /**
     * Compare type and value are free strings; nothing here checks that the value suits the data
     * type.
     */
    private String compareType;
    private String value;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
