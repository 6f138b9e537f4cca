/*
 * Gives EPDM its own tree-list permission context type; it adds no behaviour and passes the entity
 * and permission type to the base context.
 */
package kd.epm.epdm.business.dataperm.context;

import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

/**
 * Data-permission context of an EPDM business list.
 */
public class EpdmBizTreeListPermContext extends BizTreeListPermContext {

    public EpdmBizTreeListPermContext(String bizEntity, DataPermTypeEnum permType) {
        super(bizEntity, permType);
    }
}
