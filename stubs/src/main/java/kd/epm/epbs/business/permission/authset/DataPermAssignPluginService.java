// Stand-in for the maker's shared library: what the permission assignment page offers.
package kd.epm.epbs.business.permission.authset;

import kd.epm.epbs.common.enums.AuthBizTypeEnum;

public class DataPermAssignPluginService {

    private AuthBizTypeEnum[] bizTypeEnums = AuthBizTypeEnum.values();

    public AuthBizTypeEnum[] getBizTypeEnums() {
        return bizTypeEnums;
    }

    public void setBizTypeEnums(AuthBizTypeEnum[] bizTypeEnums) {
        this.bizTypeEnums = bizTypeEnums;
    }
}
