/*
 * Mutable, serializable inputs of a balance or reconciliation run: scenario and period as id with
 * number, the check templates, the orgs and a tip. getCopyParam gives a copy whose lists can be
 * changed without touching this one.
 */
package kd.epm.epdm.business.check.model.record;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.util.Pair;

/**
 * Input of balance generation and reconciliation.
 */
public class CheckParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private Pair<Long, String> checkScenario;
    private Pair<Long, String> period;
    /**
     * Both lists start empty, so they are non-null until a caller sets checkTmplList to null.
     */
    private List<Pair<Long, String>> checkTmplList = new ArrayList<>();
    private List<Pair<Long, String>> myOrgList = new ArrayList<>();
    private String tip;

    public Pair<Long, String> getCheckScenario() {
        return checkScenario;
    }

    public void setCheckScenario(Pair<Long, String> checkScenario) {
        this.checkScenario = checkScenario;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public List<Pair<Long, String>> getCheckTmplList() {
        return checkTmplList;
    }

    public void setCheckTmplList(List<Pair<Long, String>> checkTmplList) {
        this.checkTmplList = checkTmplList;
    }

    public List<Pair<Long, String>> getMyOrgList() {
        return myOrgList;
    }

    public void setMyOrgList(List<Pair<Long, String>> myOrgList) {
        // Copies the list, so a null argument throws NullPointerException and later changes to the
        // caller's list do not show here.
        this.myOrgList = new ArrayList<>(myOrgList);
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    /**
     * The lists are new, but the Pair elements and the scenario and period pairs are shared;
     * myOrgList is copied by its setter and checkTmplList explicitly.
     */
    public CheckParam getCopyParam() {
        CheckParam copy = new CheckParam();
        copy.setCheckScenario(checkScenario);
        copy.setPeriod(period);
        copy.setCheckTmplList(new ArrayList<>(checkTmplList));
        copy.setMyOrgList(myOrgList);
        copy.setTip(tip);
        return copy;
    }
}
