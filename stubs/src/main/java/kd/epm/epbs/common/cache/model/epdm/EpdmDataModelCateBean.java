// Stand-in for the maker's shared library: a catalog of data models.
package kd.epm.epbs.common.cache.model.epdm;

public class EpdmDataModelCateBean {

    private final Long id;
    private final String name;

    public EpdmDataModelCateBean(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNameString() {
        return name;
    }
}
