/*
 * Extends the base reference with the list of enum items (number and name) a parameter may take.
 * getBoType returns "enum", the registered typeName, so its JSON parses back as this subtype.
 */
package kd.epm.epdm.business.etl.bo;

import java.util.List;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * A parameter reference to an enum (value = the enum's id).
 */
@JSONType(typeName = "enum", orders = "boType")
public class EtlParamRefEnumPO extends EtlParamRefBO {
    private List<EnumRange> enumRangeList;

    public List<EnumRange> getEnumRangeList() {
        return enumRangeList;
    }

    public void setEnumRangeList(List<EnumRange> enumRangeList) {
        this.enumRangeList = enumRangeList;
    }

    public String getBoType() {
        return "enum";
    }
}
