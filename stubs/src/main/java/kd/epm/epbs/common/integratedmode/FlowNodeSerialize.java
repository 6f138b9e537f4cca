// Stand-in for the maker's shared library: a node of an integrated-model flow as stored.
package kd.epm.epbs.common.integratedmode;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class FlowNodeSerialize implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String number;
    private String alias;
    private String modelType;
    private String fromModelId;
    private Map<String, Object> memo;
    private TableNodeConfig config;
    private Map<String, String> fieldRenames = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getFromModelId() {
        return fromModelId;
    }

    public void setFromModelId(String fromModelId) {
        this.fromModelId = fromModelId;
    }

    public Map<String, Object> getMemo() {
        return memo;
    }

    public void setMemo(Map<String, Object> memo) {
        this.memo = memo;
    }

    public TableNodeConfig getConfig() {
        return config;
    }

    public void setConfig(TableNodeConfig config) {
        this.config = config;
    }

    public Map<String, String> getFieldRenames() {
        return fieldRenames;
    }

    public void setFieldRenames(Map<String, String> fieldRenames) {
        this.fieldRenames = fieldRenames;
    }
}
