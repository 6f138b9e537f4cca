// Stand-in for the maker's shared library: tabs of the permission assignment page.
package kd.epm.epbs.common.enums;

public enum AuthTypeTabEnum {
    USER, ROLE
}
