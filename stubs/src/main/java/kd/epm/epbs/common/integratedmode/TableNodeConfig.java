// Stand-in for the maker's shared library: the table settings of a flow node.
package kd.epm.epbs.common.integratedmode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TableNodeConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<TableField> tableFields = new ArrayList<>();
    private List<Map<String, Object>> fieldColumnsConfig = new ArrayList<>();

    public List<TableField> getTableFields() {
        return tableFields;
    }

    public void setTableFields(List<TableField> tableFields) {
        this.tableFields = tableFields;
    }

    public List<Map<String, Object>> getFieldColumnsConfig() {
        return fieldColumnsConfig;
    }

    public void setFieldColumnsConfig(List<Map<String, Object>> fieldColumnsConfig) {
        this.fieldColumnsConfig = fieldColumnsConfig;
    }
}
