// Stand-in for the maker's shared library: what the permission assignment page offers.
package kd.epm.epbs.business.permission.authset;

import kd.epm.epbs.common.enums.AuthBizTypeEnum;

public class DataPermAssignPluginService {

    private AuthBizTypeEnum[] bizTypeEnums;

    /** Limits the page to the rows of the business types handed in (every row when none are). */
    public void setBizTypeEnums(AuthBizTypeEnum[] bizTypeEnums) {
        this.bizTypeEnums = bizTypeEnums;
    }

    public AuthBizTypeEnum[] getBizTypeEnums() {
        return bizTypeEnums;
    }
}
