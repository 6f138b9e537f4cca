/*
 * Plain mutable bean for one range condition: the field, its description, the compare operator and
 * the compared value, all kept as strings with no checks.
 */
package kd.epm.epdm.business.etl.bo;

/**
 * A condition row limiting the records a parameter may reference.
 */
public class DataRange {
    private String rangeField;
    private String rangeDesc;
    /**
     * The operator is stored as text; nothing here checks it against a set of operators.
     */
    private String rangeCompare;
    private String rangeValue;

    public String getRangeField() {
        return rangeField;
    }

    public void setRangeField(String rangeField) {
        this.rangeField = rangeField;
    }

    public String getRangeDesc() {
        return rangeDesc;
    }

    public void setRangeDesc(String rangeDesc) {
        this.rangeDesc = rangeDesc;
    }

    public String getRangeCompare() {
        return rangeCompare;
    }

    public void setRangeCompare(String rangeCompare) {
        this.rangeCompare = rangeCompare;
    }

    public String getRangeValue() {
        return rangeValue;
    }

    public void setRangeValue(String rangeValue) {
        this.rangeValue = rangeValue;
    }
}
