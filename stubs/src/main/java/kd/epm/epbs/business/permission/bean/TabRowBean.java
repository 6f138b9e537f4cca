// Stand-in for the maker's shared library: one row of a permission tab (its members, one per column).
package kd.epm.epbs.business.permission.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TabRowBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<PermMemberBean> permMemberBeanList = new ArrayList<>();

    public List<PermMemberBean> getPermMemberBeanList() {
        return permMemberBeanList;
    }

    /** The row's levels: "read" (view) and "write" (use). */
    private boolean read;
    private boolean write;

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isWrite() {
        return write;
    }

    public void setWrite(boolean write) {
        this.write = write;
    }
}
