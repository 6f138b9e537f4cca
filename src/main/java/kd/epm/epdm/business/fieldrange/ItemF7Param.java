/*
 * Carries what the value F7 of a field-range item is opened with: the model, business model and
 * app ids, the allowed process-variable codes with their names, the numbers to leave out of the
 * choice, a flag named f8 and the close-callback key. It is a plain bean, and of its values
 * Item.openF7 reads only the close-callback key.
 */
package kd.epm.epdm.business.fieldrange;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Parameters of the value F7 of a field range item. */
public class ItemF7Param {

    private Long bizModelId;
    private Long modelId;
    private String appNumber;
    /**
     * Codes of the variables a range may refer to, with display names in paramNames.
     */
    private List<String> paramNumbers;
    private Map<String, String> paramNames;
    /**
     * Numbers the dialog should not offer.
     */
    private Set<String> excludeNumbers;
    private boolean f8;
    /**
     * Passed by Item.openF7 as the callback key, so the plugin's closed-callback handler can tell
     * this dialog's result from others.
     */
    private String closeCallBackKey;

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

    public Set<String> getExcludeNumbers() {
        return excludeNumbers;
    }

    public void setExcludeNumbers(Set<String> excludeNumbers) {
        this.excludeNumbers = excludeNumbers;
    }

    public boolean isF8() {
        return f8;
    }

    public void setF8(boolean f8) {
        this.f8 = f8;
    }

    public String getCloseCallBackKey() {
        return closeCallBackKey;
    }

    public void setCloseCallBackKey(String closeCallBackKey) {
        this.closeCallBackKey = closeCallBackKey;
    }
}
