// Host stand-in: the list control of a bill's rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.HostView;
import kd.bos.host.Metadata;
import kd.bos.host.Out;
import kd.bos.list.events.BeforeCreateListColumnsArgs;
import kd.bos.list.events.BeforePackageDataListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowSelectAllListener;
import kd.bos.list.events.PackageDataListener;
import kd.bos.list.events.SetFilterListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class BillList extends AbstractGrid {
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> columnsListeners = new ArrayList<>();
    private final List<PackageDataListener> packageListeners = new ArrayList<>();
    private final List<BeforePackageDataListener> beforePackageListeners = new ArrayList<>();
    private String entityId;
    private QFilter filter;
    private List<QFilter> shownFilters;
    private ListDataProvider provider;
    private DynamicObjectCollection rows;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void addSetFilterListener(SetFilterListener l) {
        setFilterListeners.add(l);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener l) {
        providerListeners.add(l);
        provider = null;
    }

    public void addCreateListColumnsListener(CreateListColumnsListener l) {
        columnsListeners.add(l);
    }

    public void addPackageDataListener(PackageDataListener l) {
        packageListeners.add(l);
    }

    public void addBeforePackageDataListener(BeforePackageDataListener l) {
        beforePackageListeners.add(l);
    }

    /**
     * The listener is dropped in this stub, so it never hears of select-all, unlike the platform's
     * list, which registers it.
     */
    public void addListRowSelectAllListeners(ListRowSelectAllListener l) {
    }

    /**
     * Does nothing in this stub, whereas the platform's list switches custom sums on or off.
     */
    public void setEnableCustomSum(boolean enable) {
    }

    /**
     * Styles are only printed here and never reach the grid, unlike the platform, which applies
     * them to the cells.
     */
    public void setCellStyle(List<CellStyle> styles) {
        for (CellStyle c : styles) {
            Out.line("style", key + " " + c.getFieldKey() + " " + c.getRow() + " "
                + (c.getForeColor() != null ? c.getForeColor() : c.getBackColor()));
        }
    }

    /** Whether the rows were queried already. */
    public boolean isLoaded() {
        return rows != null;
    }

    /** The form's declared list columns (dotted paths), else none. */
    private List<String> columns() {
        HostView hv = (HostView) view;
        JSONObject own = Metadata.form(String.valueOf(hv.getFormShowParameter().getFormId()));
        if ((own == null || own.getJSONArray("listColumns") == null) && entityId != null) {
            own = Metadata.form(entityId);
        }
        return own == null || own.getJSONArray("listColumns") == null ? new ArrayList<>()
            : own.getJSONArray("listColumns").toJavaList(String.class);
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** The filter of the rows shown (filter-panel defaults, setFilter and the plug-ins' filters together). */
    public QFilter getFilter() {
        if (shownFilters == null || shownFilters.isEmpty()) {
            return filter;
        }
        QFilter f = new QFilter("id", "is not null");
        shownFilters.forEach(f::and);
        return f;
    }

    /** Queries the rows again (filters, data provider) and prints them. */
    public void refresh() {
        HostView hv = (HostView) view;
        List<QFilter> filters = new ArrayList<>();
        if (hv.getFormShowParameter() instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) hv.getFormShowParameter()).getListFilterParameter().getQFilters());
        }
        if (filter != null) {
            filters.add(filter);
        }
        SetFilterEvent e = new SetFilterEvent(this);
        e.getQFilters().addAll(filters);
        for (SetFilterListener l : new ArrayList<>(setFilterListeners)) {
            hv.guard(() -> l.setFilter(e));
        }
        hv.fire(IListPlugin.class, p -> p.setFilter(e));
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        all.removeIf(f -> f == null);
        shownFilters = all;
        if (provider == null) {
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
            hv.fire(IListPlugin.class, p -> p.beforeCreateListDataProvider(args));
            for (CreateListDataProviderListener l : new ArrayList<>(providerListeners)) {
                hv.guard(() -> l.beforeCreateListDataProvider(args));
            }
            provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
            BeforeCreateListColumnsArgs cols = new BeforeCreateListColumnsArgs();
            for (CreateListColumnsListener l : new ArrayList<>(columnsListeners)) {
                hv.guard(() -> l.beforeCreateListColumns(cols));
            }
        }
        provider.setEntityId(entityId);
        provider.setQFilters(all);
        hv.guard(() -> {
            QueryBuilder qb = new QueryBuilder();
            qb.setEntityType(Metadata.entityType(entityId));
            qb.setFilters(all.toArray(new QFilter[0]));
            provider.setQueryBuilder(qb);
        });
        // Fetches at most the first 10000 rows in one call with no paging, unlike the platform's
        // list, which loads a page at a time.
        hv.guard(() -> rows = provider.getData(0, 10000));
        hv.guard(provider::getRealCount);
        if (rows == null) {
            rows = new DynamicObjectCollection(Metadata.entityType(entityId), null);
        }
        for (BeforePackageDataListener l : new ArrayList<>(beforePackageListeners)) {
            hv.guard(() -> l.beforePackageData(new BeforePackageDataEvent(this, rows)));
        }
        hv.fire(IListPlugin.class, p -> p.beforePackageData(new BeforePackageDataEvent(this, rows)));
        Out.line("list", key + " " + rows.size() + " rows");
        List<String> cols = columns();
        for (DynamicObject row : rows) {
            StringBuilder line = new StringBuilder(HostView.describe(row));
            for (String col : cols) {
                PackageDataEvent pe = new PackageDataEvent(
                    new ColumnDesc(col, col), row, col, HostView.str(row, col));
                hv.fire(IListPlugin.class, p -> p.packageData(pe));
                for (PackageDataListener l : new ArrayList<>(packageListeners)) {
                    hv.guard(() -> l.packageData(pe));
                }
                line.append(' ').append(col).append('=').append(pe.getFormatValue());
            }
            Out.line("list", line.toString());
        }
    }

    public DynamicObjectCollection getRows() {
        if (rows == null) {
            refresh();
        }
        return rows;
    }

    /** Selects the shown rows with these primary keys. */
    public void select(List<Object> ids) {
        selectedRows = new ListSelectedRowCollection();
        DynamicObjectCollection shown = getRows();
        for (Object id : ids) {
            ListSelectedRow r = new ListSelectedRow(id);
            for (int i = 0; i < shown.size(); i++) {
                DynamicObject row = shown.get(i);
                if (String.valueOf(row.getPkValue()).equals(String.valueOf(id))) {
                    r.setPrimaryKeyValue(row.getPkValue());
                    r.setRowKey(i);
                    r.setNumber(HostView.str(row, "number"));
                    r.setName(HostView.str(row, "name"));
                }
            }
            selectedRows.add(r);
        }
    }

    /**
     * Always false in this stub, whereas the platform reports whether the user chose select-all.
     */
    public boolean isSelectedAll() {
        return false;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public Object getFocusRowPkId() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1).getPrimaryKeyValue();
    }

    @Override
    public void clearSelection() {
        super.clearSelection();
        selectedRows = new ListSelectedRowCollection();
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        DynamicObjectCollection shown = getRows();
        for (int i = 0; i < shown.size(); i++) {
            ListSelectedRow r = new ListSelectedRow(shown.get(i).getPkValue());
            r.setRowKey(i);
            all.add(r);
        }
        return all;
    }

    /** The shown rows as value lists: the declared list columns in order, else the row type's properties. */
    public Map<String, Object> getQingData(int start, int limit) {
        List<List<Object>> data = new ArrayList<>();
        DynamicObjectCollection shown = getRows();
        List<String> cols = columns();
        for (int i = start; i < shown.size() && i < start + limit; i++) {
            List<Object> values = new ArrayList<>();
            for (String col : cols) {
                values.add(shown.get(i).get(col));
            }
            data.add(cols.isEmpty() ? HostView.values(shown.get(i)) : values);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("rows", data);
        return map;
    }
}
