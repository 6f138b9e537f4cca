/*
 * Adds a process-variable value to a clear-range condition row.
 */
package kd.epm.epdm.business.etl.vo;

/**
 * A row of the clear range of a table target.
 */
public class TableDataClearRange extends FieldCompareRange {
    private String paramValue;

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }
}
