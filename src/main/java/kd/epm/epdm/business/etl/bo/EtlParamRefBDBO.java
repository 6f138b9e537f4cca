/*
 * Extends the base parameter reference with the referenced field and a list of data ranges.
 * getBoType always returns "bd", the same typeName this subtype registers. Because that getter is
 * serialized, the JSON carries boType "bd", and parsing through EtlParamRefBO rebuilds this
 * subtype.
 */
package kd.epm.epdm.business.etl.bo;

import java.util.List;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * A parameter reference to an entity object or assistant data group (value = its id).
 */
@JSONType(typeName = "bd", orders = "boType")
public class EtlParamRefBDBO extends EtlParamRefBO {
    private String refField;
    private List<DataRange> dataRangeList;

    public String getRefField() {
        return refField;
    }

    public void setRefField(String refField) {
        this.refField = refField;
    }

    public List<DataRange> getDataRangeList() {
        return dataRangeList;
    }

    public void setDataRangeList(List<DataRange> dataRangeList) {
        this.dataRangeList = dataRangeList;
    }

    public String getBoType() {
        return "bd";
    }
}
