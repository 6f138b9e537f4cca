/*
 * Mutable, serializable inputs for generating eliminations for one scenario, org structure plan
 * and period, narrowed by org maps, elimination ids and check template ids. Every field starts as
 * null, and the setters store the given maps and lists by reference, so later changes the caller
 * makes are visible to whoever reads this object.
 */
package kd.epm.epdm.business.check.model.elim;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.util.Pair;

/**
 * Input of elimination generation.
 */
public class CheckElimParam implements Serializable {
    /**
     * Kept at 1 so that serialized instances stay readable.
     */
    private static final long serialVersionUID = 1L;
    private Long sceneId;
    private Long orgStructPlanId;
    private Pair<Long, String> period;
    /**
     * Both org maps key an org id to a string; they are kept as given, so their iteration order is
     * the caller's map order.
     */
    private Map<Long, String> orgSimple;
    private Map<Long, String> mergeOrgs;
    private List<Long> elimIds;
    private List<Long> checkTmplIds;
    private String tip;

    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public Long getOrgStructPlanId() {
        return orgStructPlanId;
    }

    public void setOrgStructPlanId(Long orgStructPlanId) {
        this.orgStructPlanId = orgStructPlanId;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public Map<Long, String> getOrgSimple() {
        return orgSimple;
    }

    public void setOrgSimple(Map<Long, String> orgSimple) {
        this.orgSimple = orgSimple;
    }

    public Map<Long, String> getMergeOrgs() {
        return mergeOrgs;
    }

    public void setMergeOrgs(Map<Long, String> mergeOrgs) {
        this.mergeOrgs = mergeOrgs;
    }

    public List<Long> getElimIds() {
        return elimIds;
    }

    public void setElimIds(List<Long> elimIds) {
        this.elimIds = elimIds;
    }

    public List<Long> getCheckTmplIds() {
        return checkTmplIds;
    }

    public void setCheckTmplIds(List<Long> checkTmplIds) {
        this.checkTmplIds = checkTmplIds;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
