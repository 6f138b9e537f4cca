/*
 * Immutable pair of a scenario id and a model type, which CheckDBServiceHelper resolves to the
 * model's entity before it loads or saves rows.
 */
package kd.epm.epdm.business.check.model.ddl;

import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * Addresses one model of a check scenario for updates.
 */
public class CheckBizModelMultParam {
    private final Long sceneId;
    private final CheckMainModelTypeEnum modelType;

    public CheckBizModelMultParam(Long sceneId, CheckMainModelTypeEnum modelType) {
        this.sceneId = sceneId;
        this.modelType = modelType;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public CheckMainModelTypeEnum getModelType() {
        return modelType;
    }
}
