/*
 * Points a parameter at a dimension of an EPM model by its app number and its model, data model
 * and business model ids. The ids are boxed Longs, so each may stay null when unset. getBoType
 * always returns "dim", the typeName this subtype registers, so serialized output parses back into
 * this subtype through the base class.
 */
package kd.epm.epdm.business.etl.bo;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * A parameter reference to a dimension of an EPM model.
 */
@JSONType(typeName = "dim", orders = "boType")
public class EtlParamRefDimBO extends EtlParamRefBO {
    private String app;
    private Long model;
    private Long dataModel;
    private Long bizModel;

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getDataModel() {
        return dataModel;
    }

    public void setDataModel(Long dataModel) {
        this.dataModel = dataModel;
    }

    public Long getBizModel() {
        return bizModel;
    }

    public void setBizModel(Long bizModel) {
        this.bizModel = bizModel;
    }

    public String getBoType() {
        return "dim";
    }
}
