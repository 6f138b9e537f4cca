/*
 * Immutable description of an org structure plan; the app type is kept as its raw number and
 * converted to AppTypeEnum on each read.
 */
package kd.epm.epdm.business.check.model.orgstruct;

import java.io.Serializable;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * An org structure plan: the org tree of a model of some application.
 */
public class OrgStructPlan implements Serializable {
    /**
     * Placeholder with id 0 and model id 0, and with no number or app type.
     */
    public static final OrgStructPlan EMPTY_DATA = new OrgStructPlan(0L, null, 0L, null);

    private final Long id;
    private final String number;
    private final Long modelId;
    private final String appType;

    public OrgStructPlan(Long id, String number, Long modelId, String appType) {
        this.id = id;
        this.number = number;
        this.modelId = modelId;
        this.appType = appType;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Long getModelId() {
        return modelId;
    }

    public AppTypeEnum getAppType() {
        // Looked up anew through getEnumByAppnum on each call; EMPTY_DATA passes null.
        return AppTypeEnum.getEnumByAppnum(appType);
    }

    /** The org dimension of the plan's model. */
    public String getOrgDimNumber() {
        // Always the literal Entity, whatever the plan's model.
        return "Entity";
    }
}
