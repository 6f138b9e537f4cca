/*
 * Base of the references stored with an ETL task parameter: reference type, referenced value,
 * display name and number. When JSON is parsed as this class, fastjson reads the "boType" key. It
 * then picks the subtype from the seeAlso list whose typeName matches: dim, bd or enum. JSON
 * without that key is read as this base class. closedCallBackRefShow in the task helper reads
 * refType, name and value from the same JSON by key.
 */
package kd.epm.epdm.business.etl.bo;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * A parameter reference of an ETL task parameter: its type and referenced value. The JSON of a subtype carries
 * "boType", so parsing it as EtlParamRefBO yields the subtype.
 */
@JSONType(typeKey = "boType", seeAlso = {EtlParamRefDimBO.class, EtlParamRefBDBO.class, EtlParamRefEnumPO.class})
public class EtlParamRefBO {
    private String refType;
    private String value;
    private String name;
    private String number;

    public String getRefType() {
        return refType;
    }

    public void setRefType(String refType) {
        this.refType = refType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
