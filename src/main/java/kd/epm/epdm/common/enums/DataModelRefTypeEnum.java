/*
 * Lists the reference kinds, which are looked up by exact constant name.
 */
package kd.epm.epdm.common.enums;

/**
 * Kinds of value a data-model field or task parameter may reference; the name is the stored value.
 */
public enum DataModelRefTypeEnum {
    Entityobject, Assistantdata, Enum, EpmDimension;

    /**
     * @return the kind of the name, null when unknown
     */
    public static DataModelRefTypeEnum getEnumByName(String name) {
        // Matches name() exactly and is case-sensitive, so "enum" does not find Enum, and null
        // finds nothing.
        for (DataModelRefTypeEnum e : values()) {
            if (e.name().equals(name)) {
                return e;
            }
        }
        return null;
    }
}
