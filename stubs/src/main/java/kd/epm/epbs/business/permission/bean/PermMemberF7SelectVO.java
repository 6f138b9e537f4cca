// Stand-in for the maker's shared library: a row picked in a permission F7.
package kd.epm.epbs.business.permission.bean;

import java.io.Serializable;

public class PermMemberF7SelectVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;
    private final String name;
    private final String type;

    public PermMemberF7SelectVO(long id, String number, String name, String type) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
