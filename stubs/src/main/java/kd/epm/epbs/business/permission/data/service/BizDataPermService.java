// Stand-in for the maker's shared library: data permission on business records.
package kd.epm.epbs.business.permission.data.service;

import java.util.Collection;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;

public enum BizDataPermService {
    INSTANCE;

    /** The records the user may see; null means no restriction (no data permission is set up here). */
    public Collection<Long> getBizRecords(BizTreeListPermContext context, Object option) {
        return null;
    }
}
