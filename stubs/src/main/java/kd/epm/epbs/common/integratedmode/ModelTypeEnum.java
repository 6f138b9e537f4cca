// Stand-in for the maker's shared library: kinds of integrated model.
package kd.epm.epbs.common.integratedmode;

public enum ModelTypeEnum {
    Relation("1"), Multi("2");

    private final String code;

    ModelTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
