/*
 * Carries the options a dimension-member F7 is opened with: the model, business model and app it
 * belongs to, the dimension number, whether several members may be picked, the dialog caption, the
 * close-callback key and the ranges already chosen. It is a plain bean, and every value is read by
 * whatever code opens the dialog.
 */
package kd.epm.epdm.business.fieldrange;

import java.util.List;

/**
 * Parameters of the dimension member F7.
 */
public class DimF7Param {
    private Long modelId;
    private Long bizModelId;
    private String dimNumber;
    private String appNumber;
    private boolean f8;
    /**
     * When true the dialog lets more than one member be picked.
     */
    private boolean mulSelect;
    /**
     * The key the opener's close callback uses to recognise this dialog.
     */
    private String closeCallBackKey;
    private String caption;
    /**
     * The ranges already chosen, shown as the starting selection; items take back the returned
     * ranges through Item.setValue.
     */
    private List<Range> selectedValues;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public boolean isF8() {
        return f8;
    }

    public void setF8(boolean f8) {
        this.f8 = f8;
    }

    public boolean isMulSelect() {
        return mulSelect;
    }

    public void setMulSelect(boolean mulSelect) {
        this.mulSelect = mulSelect;
    }

    public String getCloseCallBackKey() {
        return closeCallBackKey;
    }

    public void setCloseCallBackKey(String closeCallBackKey) {
        this.closeCallBackKey = closeCallBackKey;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public List<Range> getSelectedValues() {
        return selectedValues;
    }

    public void setSelectedValues(List<Range> selectedValues) {
        this.selectedValues = selectedValues;
    }
}
