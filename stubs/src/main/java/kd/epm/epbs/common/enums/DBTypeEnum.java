// Stand-in for the maker's shared library: kinds of database link.
package kd.epm.epbs.common.enums;

public enum DBTypeEnum {
    SELF, CURRENTDB
}
