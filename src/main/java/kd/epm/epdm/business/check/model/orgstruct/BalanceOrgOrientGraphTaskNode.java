/*
 * Task node that binds one list of orgs, each given as id and string, to one check template, so a
 * worker can process that combination as one unit.
 */
package kd.epm.epdm.business.check.model.orgstruct;

import java.util.List;

import kd.epm.epbs.common.util.Pair;

/**
 * Balance generation of one org group for one check template.
 */
public class BalanceOrgOrientGraphTaskNode extends OrgOrientGraphTaskNode {
    private final List<Pair<Long, String>> orgPairList;
    private final Pair<Long, String> checkTpml;

    public BalanceOrgOrientGraphTaskNode(List<Pair<Long, String>> orgPairList, Pair<Long, String> checkTpml) {
        this.orgPairList = orgPairList;
        this.checkTpml = checkTpml;
    }

    public List<Pair<Long, String>> getOrgPairList() {
        return orgPairList;
    }

    public Pair<Long, String> getCheckTpml() {
        return checkTpml;
    }
}
