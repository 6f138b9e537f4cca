// Stand-in for the maker's shared library: a member granted in a data-permission row.
package kd.epm.epbs.business.permission.bean;

import java.io.Serializable;

public class PermMemberBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String memberid;
    private int scope;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMemberid() {
        return memberid;
    }

    public void setMemberid(String memberid) {
        this.memberid = memberid;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
