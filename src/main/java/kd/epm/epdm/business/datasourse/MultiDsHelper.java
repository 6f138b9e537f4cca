/*
 * Classifies a data source link by its database_type text against the DBTypeEnum names, through
 * one shared instance.
 */
package kd.epm.epdm.business.datasourse;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.enums.DBTypeEnum;

/**
 * Kind of a multi-dimensional data source's database link.
 */
public class MultiDsHelper {
    private static final MultiDsHelper INSTANCE = new MultiDsHelper();

    public static MultiDsHelper get() {
        return INSTANCE;
    }

    /**
     * The link is the base platform's own multi-dimensional service on this tenant and account.
     */
    public boolean isSelf(DynamicObject link) {
        // A null link is never self; the type is compared by exact enum name, so the case must
        // match.
        return link != null && DBTypeEnum.SELF.name().equals(link.getString("database_type"));
    }

    /**
     * The link reaches this tenant and account (own service or the current database), so models are picked, not typed.
     */
    public boolean isSameAccount(DynamicObject link) {
        // True for SELF or CURRENTDB; a null link gives false.
        return isSelf(link) || link != null && DBTypeEnum.CURRENTDB.name().equals(link.getString("database_type"));
    }
}
