// Stand-in for the maker's shared library: kinds of business permission.
package kd.epm.epbs.common.enums;

public enum AuthBizTypeEnum {
    BIZ
}
