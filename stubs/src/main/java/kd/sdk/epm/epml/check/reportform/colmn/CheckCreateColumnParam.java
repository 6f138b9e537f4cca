// Stand-in for the maker's SDK: the columns of a check report, in order, with their groups.
package kd.sdk.epm.epml.check.reportform.colmn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CheckCreateColumnParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Column> columns = new LinkedHashMap<>();
    private final Map<String, GroupColumn> groupColumns = new LinkedHashMap<>();

    /** Adds (or replaces, by property key) a column; groups go to the groups. */
    public void addColumn(Column column) {
        if (column instanceof GroupColumn) {
            groupColumns.put(column.getFieldKey(), (GroupColumn) column);
        } else {
            columns.put(column.getPropertyKey(), column);
        }
    }

    public Map<String, Column> getColumns() {
        return columns;
    }

    public Map<String, GroupColumn> getGroupColumns() {
        return groupColumns;
    }

    public Column getColumn(String propertyKey) {
        return columns.get(propertyKey);
    }

    /** The property keys of the main (header) columns read from the store. */
    public Collection<String> getMainSelectProperties() {
        List<String> keys = new ArrayList<>();
        for (Column c : columns.values()) {
            if (!c.isDetail() && c.isQueryField()) {
                keys.add(c.getPropertyKey());
            }
        }
        return keys;
    }

    /** Puts the columns named in first at the front (in that order) and those in last at the end. */
    public void sort(List<String> first, List<String> last) {
        Map<String, Column> sorted = new LinkedHashMap<>();
        first.stream().filter(columns::containsKey).forEach(k -> sorted.put(k, columns.get(k)));
        columns.forEach((k, v) -> {
            if (!sorted.containsKey(k) && !last.contains(k)) {
                sorted.put(k, v);
            }
        });
        last.stream().filter(columns::containsKey).forEach(k -> sorted.put(k, columns.get(k)));
        columns = sorted;
    }
}
