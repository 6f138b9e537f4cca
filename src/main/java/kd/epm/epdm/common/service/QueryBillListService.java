/*
 * Gathers a list's filters and loads the entity's rows ordered by id. When a group view was given
 * and group fields are configured, it folds those rows into one summed row per group. getRealCount
 * and getData both call rows(), so every call reloads and regroups; getData then copies a page
 * into the caller's collection and leaves hidden fields unset. After grouping, groupIdMap ties
 * each made-up group id to its key values.
 */
package kd.epm.epdm.common.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Rows of a data-model list: the list's filters, the opening filters and the permission filter; grouped by the
 * configured group fields (epml_balance_groupfield) when a group view is given.
 */
public class QueryBillListService {
    protected final String entityId;
    protected final ListDataProvider provider;
    private final List<QFilter> openFilters;
    private final IFormView groupView;
    private QFilter permFilter;
    /**
     * A linked set keeps the given order and drops duplicate names.
     */
    private final Set<String> noPermFields = new LinkedHashSet<>();
    private final Map<Long, String[]> groupIdMap = new LinkedHashMap<>();
    private List<String> groupColumns;
    protected final Multimap<String, String> oriFieldsMap = ArrayListMultimap.create();

    public QueryBillListService(String entityId, ListDataProvider provider, List<QFilter> openFilters, IFormView groupView) {
        this.entityId = entityId;
        this.provider = provider;
        this.openFilters = openFilters;
        this.groupView = groupView;
    }

    public QueryBillListService(String entityId, ListDataProvider provider, Long dataModelId) {
        this(entityId, provider, null, null);
    }

    public void setPermFilter(QFilter permFilter) {
        this.permFilter = permFilter;
    }

    public Set<String> getNoPermFields() {
        return noPermFields;
    }

    public void setNoPermFields(Collection<String> fields) {
        // Replaces rather than merges, so a later call drops the fields of an earlier one.
        noPermFields.clear();
        noPermFields.addAll(fields);
    }

    public QFilter[] getFilters() {
        List<QFilter> all = new ArrayList<>();
        // The order is the provider's query-builder filters, then the opening filters, then the
        // permission filter.
        if (provider != null && provider.getQueryBuilder() != null) {
            all.addAll(Arrays.asList(provider.getQueryBuilder().getFilters()));
        }
        if (openFilters != null) {
            all.addAll(openFilters);
        }
        all.add(permFilter);
        // Nulls, such as an unset permission filter, are dropped. An empty array means no
        // restriction.
        all.removeIf(Objects::isNull);
        return all.toArray(new QFilter[0]);
    }

    public boolean isGroupBy() {
        return !getGroupColumns().isEmpty();
    }

    public List<String> getGroupColumns() {
        // Null means the fields have not been read yet. An empty list means they were read and
        // there are no group fields, so the query runs at most once.
        if (groupColumns == null) {
            groupColumns = new ArrayList<>();
            if (groupView != null) {
                // Unfiltered and ordered by seq, so the configured order sets the key order of
                // every group.
                QueryServiceHelper.query("epml_balance_groupfield", "field", new QFilter[0], "seq")
                        .forEach(r -> groupColumns.add(r.getString("field")));
            }
        }
        return groupColumns;
    }

    public Map<Long, String[]> getGroupIdMap() {
        return groupIdMap;
    }

    public Multimap<String, String> getOriFieldsMap() {
        return oriFieldsMap;
    }

    public int getRealCount() {
        return rows().size();
    }

    /**
     * Fills the target with the rows from start (at most limit) and returns it.
     */
    public DynamicObjectCollection getData(DynamicObjectCollection target, int start, int limit) {
        List<DynamicObject> rows = rows();
        // The long cast stops start + limit from overflowing. For example, start 10 with limit
        // Integer.MAX_VALUE would wrap negative as an int and copy nothing.
        for (int i = start; i < rows.size() && i < (long) start + limit; i++) {
            DynamicObject src = rows.get(i);
            // Copies go into new objects of the target's type, so the loaded rows stay unchanged.
            DynamicObject row = new DynamicObject(target.getDynamicObjectType());
            for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
                if (!noPermFields.contains(p.getName())) {
                    row.set(p.getName(), src.get(p.getName()));
                }
            }
            target.add(row);
        }
        return target;
    }

    protected List<DynamicObject> rows() {
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(
                BusinessDataServiceHelper.load(entityId, null, getFilters(), "id")));
        return isGroupBy() ? group(rows) : rows;
    }

    /** One row per group: the group fields and the sums of the decimal fields; ids numbered from 1. */
    private List<DynamicObject> group(List<DynamicObject> rows) {
        Map<List<String>, DynamicObject> groups = new LinkedHashMap<>();
        // Cleared on each call, so ids from an earlier load never linger.
        groupIdMap.clear();
        for (DynamicObject src : rows) {
            List<String> key = new ArrayList<>();
            // Values are read as strings. Rows with null in the same group fields share that key
            // part.
            getGroupColumns().forEach(c -> key.add(src.getString(c)));
            DynamicObject g = groups.get(key);
            if (g == null) {
                // The group row is given only id, the group fields and the sums; its other fields
                // stay unset.
                g = new DynamicObject(src.getDynamicObjectType());
                // Ids count up from 1 in first-seen order, e.g. the third distinct key gets id 3.
                long id = groups.size() + 1L;
                g.set("id", id);
                for (int i = 0; i < key.size(); i++) {
                    g.set(getGroupColumns().get(i), key.get(i));
                }
                groups.put(key, g);
                groupIdMap.put(id, key.toArray(new String[0]));
            }
            for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
                // Only values that are BigDecimal in this row are summed, starting from zero;
                // amounts 10.5 and 4.5 in one group give 15.0.
                if (src.get(p.getName()) instanceof BigDecimal) {
                    BigDecimal sum = g.get(p.getName()) instanceof BigDecimal ? g.getBigDecimal(p.getName()) : BigDecimal.ZERO;
                    g.set(p.getName(), sum.add(src.getBigDecimal(p.getName())));
                }
            }
        }
        return new ArrayList<>(groups.values());
    }
}
