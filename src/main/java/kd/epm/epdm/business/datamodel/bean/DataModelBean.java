/*
 * Holds the name of a data model that the field selector shows.
 */
package kd.epm.epdm.business.datamodel.bean;

/**
 * A data model as the field selector shows it.
 */
public class DataModelBean {
    private final String name;

    public DataModelBean(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
