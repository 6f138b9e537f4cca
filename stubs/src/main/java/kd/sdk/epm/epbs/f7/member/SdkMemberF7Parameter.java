// Stand-in for the maker's SDK: the parameters of a member F7.
package kd.sdk.epm.epbs.f7.member;

import java.io.Serializable;

public class SdkMemberF7Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final Long dimensionId;
    private boolean showCustomProperty = true;
    private boolean multiSelect = true;

    public SdkMemberF7Parameter(Long modelId, Long dimensionId) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public boolean isShowCustomProperty() {
        return showCustomProperty;
    }

    public void setShowCustomProperty(boolean showCustomProperty) {
        this.showCustomProperty = showCustomProperty;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }
}
