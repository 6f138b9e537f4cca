/*
 * Stores one plain-field range, meaning a value text or a process-variable reference kept beside
 * the scope inherited from Range. It reports "field" as its JSON type key.
 */
package kd.epm.epdm.business.fieldrange;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * A range of a plain field: a condition (scope, a FieldConditionEnum code) with its value text, or a
 * process variable whose value is taken at run time.
 */
@JSONType(typeName = "field", orders = "rangeType")
public class FieldRange extends Range {

    private static final long serialVersionUID = 1L;

    private String valueStr;
    /**
     * When non-null, Item shows this instead of the condition and value.
     */
    private String paramValue;

    public String getValueStr() {
        return valueStr;
    }

    public void setValueStr(String valueStr) {
        this.valueStr = valueStr;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }

    /** The JSON type key of the range kind. */
    public String getRangeType() {
        // The fixed "field" is written under Range's type key, so JSON parsing rebuilds a
        // FieldRange.
        return "field";
    }
}
