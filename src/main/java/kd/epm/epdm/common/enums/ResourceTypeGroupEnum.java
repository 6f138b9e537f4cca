/*
 * Has a single group whose value() text equals its constant name.
 */
package kd.epm.epdm.common.enums;

/**
 * Groups of resource types offered by the type selection form.
 */
public enum ResourceTypeGroupEnum {
    DataModel("DataModel");

    private final String value;

    ResourceTypeGroupEnum(String value) {
        this.value = value;
    }

    /**
     * Returns the stored text, which here is the same as name().
     */
    public String value() {
        return value;
    }
}
