// Host stand-in: the event that formats one cell of a list or report.
package kd.bos.entity.datamodel.events;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent {
    private final Object source;
    private final DynamicObject rowData;
    private final String colKey;
    private Object formatValue;
    private final Set<String> noLinkKey = new HashSet<>();
    private final Set<String> noMergeKey = new HashSet<>();

    public PackageDataEvent(Object source, DynamicObject rowData, String colKey, Object formatValue) {
        this.source = source;
        this.rowData = rowData;
        this.colKey = colKey;
        this.formatValue = formatValue;
    }

    public Object getSource() {
        return source;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public String getColKey() {
        return colKey;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }

    public Set<String> getNoLinkKey() {
        return noLinkKey;
    }

    public Set<String> getNoMergeKey() {
        return noMergeKey;
    }
}
