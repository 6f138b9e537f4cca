// Stand-in for the maker's shared library: kinds of business-model dimension.
package kd.epm.epbs.common.enums.model;

public enum MDDimTypeEnum {
    NORMAL("1"), EXDEND("2"), MEASURE("3");

    private final String type;

    MDDimTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
