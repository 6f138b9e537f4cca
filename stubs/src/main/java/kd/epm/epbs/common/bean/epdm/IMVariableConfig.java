// Stand-in for the maker's shared library: one variable setting of an integrated model.
package kd.epm.epbs.common.bean.epdm;

import java.io.Serializable;

public class IMVariableConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private String value;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
