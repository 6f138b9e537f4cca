/*
 * Immutable record of a check scenario's id, number, name, period type, org structure plan id and
 * enabled flag, paired with the standard balance model.
 */
package kd.epm.epdm.business.check.model.scene;

/**
 * A check scenario (epml_checkscenario).
 */
public class SceneInfo {
    /**
     * Placeholder with id 0, empty texts, zero period type and plan, and the disabled flag.
     */
    public static final SceneInfo EMPTY_SCENEINFO = new SceneInfo(0L, "", "", 0L, 0L, false);
    private final Long pkId;
    private final String number;
    private final String name;
    private final Long periodType;
    private final Long orgStructPlan;
    private final boolean enable;
    /**
     * Each instance builds its own BalanceModel.standard(), so models are never shared between
     * scenarios and changes to one instance's maps stay local.
     */
    private final BalanceModel balanceModel = BalanceModel.standard();

    public SceneInfo(Long pkId, String number, String name, Long periodType, Long orgStructPlan, boolean enable) {
        this.pkId = pkId;
        this.number = number;
        this.name = name;
        this.periodType = periodType;
        this.orgStructPlan = orgStructPlan;
        this.enable = enable;
    }

    public Long getPkId() {
        return pkId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Long getPeriodType() {
        return periodType;
    }

    public Long getOrgStructPlan() {
        return orgStructPlan;
    }

    public boolean isEnable() {
        return enable;
    }

    public BalanceModel getBalanceModel() {
        return balanceModel;
    }
}
