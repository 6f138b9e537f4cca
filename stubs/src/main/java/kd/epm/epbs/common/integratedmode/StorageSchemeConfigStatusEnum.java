// Stand-in for the maker's shared library: states of a storage scheme (A enabled, D disabled).
package kd.epm.epbs.common.integratedmode;

public enum StorageSchemeConfigStatusEnum {
    A("3"), D("0");

    private final String code;

    StorageSchemeConfigStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
