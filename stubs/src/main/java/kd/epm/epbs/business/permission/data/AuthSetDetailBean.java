// Stand-in for the maker's shared library: one column of a permission setting (a dimension and its entity).
package kd.epm.epbs.business.permission.data;

import java.io.Serializable;

public class AuthSetDetailBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dimNumber;
    private final String entityNumber;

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
}
