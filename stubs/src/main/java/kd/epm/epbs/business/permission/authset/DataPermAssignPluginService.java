// Stand-in for the maker's shared library: what the permission assignment page offers.
package kd.epm.epbs.business.permission.authset;

import kd.epm.epbs.common.enums.AuthBizTypeEnum;

public class DataPermAssignPluginService {

    /** The page offers every business type: the choice changes nothing here. */
    public void setBizTypeEnums(AuthBizTypeEnum[] bizTypeEnums) {
    }
}
