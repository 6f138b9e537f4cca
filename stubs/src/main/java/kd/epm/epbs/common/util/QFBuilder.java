// Stand-in for the maker's shared library: a filter list builder.
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(String field, String cp, Object value) {
        add(field, cp, value);
    }

    public QFBuilder(QFBuilder other) {
        filters.addAll(other.filters);
    }

    public QFBuilder add(String field, String cp, Object value) {
        filters.add(new QFilter(field, cp, value));
        return this;
    }

    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    /** All filters joined with "and"; null when empty. */
    public QFilter toFilter() {
        QFilter all = null;
        for (QFilter f : filters) {
            all = all == null ? f : all.and(f);
        }
        return all;
    }

    public List<QFilter> getFilters() {
        return filters;
    }
}
