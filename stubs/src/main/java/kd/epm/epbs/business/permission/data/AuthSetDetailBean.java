// Stand-in for the maker's shared library: one column of a permission setting (a dimension and its entity).
package kd.epm.epbs.business.permission.data;

import java.io.Serializable;

public class AuthSetDetailBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dimNumber;
    private final String entityNumber;
    private String f7FormId;
    private String baseEntityId;

    public AuthSetDetailBean(String dimNumber, String entityNumber) {
        this.dimNumber = dimNumber;
        this.entityNumber = entityNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** The picker form of the column (a list form, or a two-pane F7 when a base entity is set); null for none. */
    public String getF7FormId() {
        return f7FormId;
    }

    public void setF7FormId(String f7FormId) {
        this.f7FormId = f7FormId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
