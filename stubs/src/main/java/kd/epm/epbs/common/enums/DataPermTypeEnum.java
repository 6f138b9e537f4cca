// Stand-in for the maker's shared library: data permission levels.
package kd.epm.epbs.common.enums;

public enum DataPermTypeEnum {
    READ, READ_WRITE
}
