/*
 * Mutable, serializable inputs for withdrawing pushed elimination entries: the period as id and
 * number, the entry ids, the org structure plan, the scenario and a tip text. Setters keep the
 * caller's objects by reference and nothing is checked.
 */
package kd.epm.epdm.business.check.model.elim;

import java.io.Serializable;
import java.util.List;

import kd.epm.epbs.common.util.Pair;

/**
 * Input of the withdrawal of pushed elimination entries.
 */
public class CheckElimEntryParam implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The pair carries the period id with its number string, the same shape that CheckElimParam
     * and CheckParam use.
     */
    private Pair<Long, String> period;
    private List<Long> needPushElimEntryIds;
    private Long orgStructPlanId;
    private Long sceneId;
    private String tip;

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public List<Long> getNeedPushElimEntryIds() {
        return needPushElimEntryIds;
    }

    public void setNeedPushElimEntryIds(List<Long> needPushElimEntryIds) {
        this.needPushElimEntryIds = needPushElimEntryIds;
    }

    public Long getOrgStructPlanId() {
        return orgStructPlanId;
    }

    public void setOrgStructPlanId(Long orgStructPlanId) {
        this.orgStructPlanId = orgStructPlanId;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
