package kd.epm.epdm.business.datamodel.bean;

/**
 * A data model: its id, number and name.
 */
public class DataModelBean {
    private final Long id;
    private final String number;
    private final String name;

    public DataModelBean(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
