// Stand-in for the maker's shared library: a member of a dimension (entity) granted in a data-permission row.
package kd.epm.epbs.business.permission.bean;

public class PermDimMemberBean extends PermMemberBean {

    private static final long serialVersionUID = 1L;

    private String dimnumber;
    private String entityNumber;

    public String getDimnumber() {
        return dimnumber;
    }

    public void setDimnumber(String dimnumber) {
        this.dimnumber = dimnumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
