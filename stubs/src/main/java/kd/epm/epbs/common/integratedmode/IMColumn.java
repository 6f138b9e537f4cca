// Stand-in for the maker's shared library: a column of an integrated-model preview.
package kd.epm.epbs.common.integratedmode;

import java.io.Serializable;

public class IMColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private String dataType;

    public IMColumn() {
    }

    public IMColumn(String number, String name, String dataType) {
        this.number = number;
        this.name = name;
        this.dataType = dataType;
    }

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

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
