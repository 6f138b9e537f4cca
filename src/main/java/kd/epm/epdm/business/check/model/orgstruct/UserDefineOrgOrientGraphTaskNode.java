/*
 * Task node for one batch of ids.
 */
package kd.epm.epdm.business.check.model.orgstruct;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A batch of record ids handled together.
 */
public class UserDefineOrgOrientGraphTaskNode extends OrgOrientGraphTaskNode {
    private final Set<Long> headIdSet;

    public UserDefineOrgOrientGraphTaskNode(List<Long> ids) {
        // Copies the list into an insertion-ordered set, so duplicate ids collapse and the
        // first-seen order is kept; a null list throws NullPointerException.
        this.headIdSet = new LinkedHashSet<>(ids);
    }

    public Set<Long> getHeadIdSet() {
        return headIdSet;
    }
}
