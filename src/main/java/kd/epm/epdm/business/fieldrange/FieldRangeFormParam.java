/*
 * Carries what the field value-range editor opens with: the field list as a string, the allowed
 * process-variable codes and their display names, and the model, business model and app ids. It is
 * a plain bean with no behaviour.
 */
package kd.epm.epdm.business.fieldrange;

import java.util.List;
import java.util.Map;

/** Parameters of the field value-range editor (custom param "RangeFormParam", as JSON). */
public class FieldRangeFormParam {

    /**
     * The field list passed through as one string; this class does not parse it.
     */
    private String fieldListStr;
    /**
     * Codes of the process variables a range may refer to.
     */
    private List<String> paramNumbers;
    /**
     * Display name for each variable code.
     */
    private Map<String, String> paramNames;
    private Long bizModelId;
    private Long modelId;
    private String appNumber;

    public String getFieldListStr() {
        return fieldListStr;
    }

    public void setFieldListStr(String fieldListStr) {
        this.fieldListStr = fieldListStr;
    }

    public List<String> getParamNumbers() {
        return paramNumbers;
    }

    public void setParamNumbers(List<String> paramNumbers) {
        this.paramNumbers = paramNumbers;
    }

    public Map<String, String> getParamNames() {
        return paramNames;
    }

    public void setParamNames(Map<String, String> paramNames) {
        this.paramNames = paramNames;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }
}
