// Host stand-in: the view of an open form: controls, plug-ins, page cache, parent.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasedataController;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.StepsOption;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * In this stub, form events run directly against plug-ins loaded by class name, and changes to
 * visibility, enabling, messages, notifications, confirms and client actions are printed as output
 * lines. The platform's own form view sends these to the browser client as commands instead.
 * Controls are made by reflection from the declared field types, and the page cache is a plain map
 * held by this view.
 */
public class HostView implements IFormView {
    private static int seq;
    final Client client;
    private final FormShowParameter param;
    private final JSONObject meta;
    private final String entityId;
    private final String pageId = "page" + (++seq);
    private final Map<String, Control> controls = new LinkedHashMap<>();
    final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    HostModel model;
    HostView parent;
    private Object returnData;
    String shownId;
    final List<FilterItemInfo> headFilters = new ArrayList<>();
    String sortInfo;
    String sortable = "";
    String f7Field;
    int f7Row;

    public HostView(Client client, FormShowParameter param, JSONObject meta, String entityId) {
        this.client = client;
        this.param = param;
        this.meta = meta;
        this.entityId = entityId;
        param.setPageId(pageId);
    }

    JSONObject fields() {
        return meta == null ? null : meta.getJSONObject("fields");
    }

    /** The declared field {type, entity, fields} of a head or entry field, or null. */
    JSONObject fieldDef(String key) {
        JSONObject fields = fields();
        if (fields == null) {
            return null;
        }
        Object def = fields.get(key);
        if (def == null) {
            String entry = model == null ? null : model.entryOf(key);
            def = entry == null ? null : fields.getJSONObject(entry).getJSONObject("fields").get(key);
        }
        if (def instanceof String) {
            JSONObject o = new JSONObject();
            o.put("type", def);
            return o;
        }
        return (JSONObject) def;
    }

    /** The property of a field, from the row type of the head or of its entry. */
    public IDataEntityProperty property(String key) {
        IDataEntityProperty p = null;
        try {
            String entry = model.entryOf(key);
            p = entry == null ? model.getDataEntity().getDataEntityType().getProperties().get(key)
                : model.getEntryEntity(entry).getDynamicObjectType().getProperties().get(key);
        } catch (RuntimeException e) {
            // undeclared
        }
        return p != null ? p : new DynamicSimpleProperty(key, Object.class, null);
    }

    void addControl(String key, String type, String refEntity) {
        Control c = newControl(type);
        c.setKey(key);
        c.setView(this);
        if (c instanceof BasedataEdit) {
            ((BasedataEdit) c).setRefEntity(refEntity);
        }
        if (c instanceof BillList) {
            ((BillList) c).setEntityId(entityId);
        }
        controls.put(key, c);
    }

    void addFieldControls(JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object def = fields.get(key);
            String type = def instanceof JSONObject ? ((JSONObject) def).getString("type") : String.valueOf(def);
            String ref = def instanceof JSONObject ? ((JSONObject) def).getString("entity") : null;
            switch (type) {
                case "text":
                    addControl(key, "TextEdit", null);
                    break;
                case "basedata":
                    addControl(key, "BasedataEdit", ref);
                    break;
                case "mulbasedata":
                    addControl(key, "MulBasedataEdit", ref);
                    break;
                case "combo":
                    addControl(key, "ComboEdit", null);
                    break;
                case "entry":
                    addControl(key, "EntryGrid", null);
                    addFieldControls(((JSONObject) def).getJSONObject("fields"));
                    break;
                default:
                    addControl(key, "FieldEdit", null);
            }
        }
    }

    void addControls(JSONObject types) {
        if (types != null) {
            for (String key : types.keySet()) {
                addControl(key, types.getString(key), null);
            }
        }
        JSONObject steps = meta == null ? null : meta.getJSONObject("wizardSteps");
        for (String key : steps == null ? new HashSet<String>() : steps.keySet()) {
            List<StepsOption> options = new ArrayList<>();
            for (Object title : steps.getJSONArray(key)) {
                StepsOption o = new StepsOption();
                o.setTitle(new LocaleString(String.valueOf(title)));
                options.add(o);
            }
            if (getControl(key) instanceof Wizard) {
                ((Wizard) getControl(key)).getStepsOptions().addAll(options);
            }
        }
    }

    private static Control newControl(String type) {
        String[] pkgs = {"", "kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.", "kd.bos.list.",
            "kd.bos.report.", "kd.bos.ext.form.control."};
        for (String pkg : pkgs) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | RuntimeException e) {
                // next package
            }
        }
        return new Control();
    }

    void addPlugins(List<String> classes) {
        if (classes == null) {
            return;
        }
        for (String cls : classes) {
            try {
                IFormPlugin p = (IFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (Throwable t) {
                Client.error(t);
            }
        }
    }

    /** Runs the plug-in lifecycle up to the bound data. */
    void start(boolean list) {
        boolean ownList = list && param.getFormId() != null && fields() != null && meta == Metadata.form(param.getFormId());
        String entity = entityId == null || ownList ? param.getFormId() : entityId;
        MainEntityType type = entity == null ? null : Metadata.entityType(entity);
        GetEntityTypeEventArgs ge = new GetEntityTypeEventArgs(type);
        fire(AbstractFormPlugin.class, p -> p.getEntityType(ge));
        boolean own = ge.getNewEntityType() != null;
        model = new HostModel(this, entity, own ? ge.getNewEntityType() : type, own);
        model.beginInit();
        guard(model::createNewData);
        model.endInit();
        EventObject e = new EventObject(this);
        firePlugins(IFormPlugin::initialize);
        firePlugins(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        if (!client.pastChecks) {
            fire(AbstractFormPlugin.class, p -> p.preOpenForm(pre));
        }
        if (pre.isCancel()) {
            client.remove(this);
            return;
        }
        if (list) {
            FilterContainerInitArgs fa = new FilterContainerInitArgs();
            JSONArray fcs = meta == null ? null : meta.getJSONArray("filterColumns");
            for (int i = 0; fcs != null && i < fcs.size(); i++) {
                fa.addFilterColumn(new FilterColumn(fcs.getString(i)));
            }
            fire(IListPlugin.class, p -> p.filterContainerInit(fa));
            for (FilterColumn c : fa.getCommonFilterColumns()) {
                if (!c.getDefaultValues().isEmpty() && param instanceof ListShowParameter) {
                    // the defaults of a basedata column (x.number) are the ids of the chosen rows
                    String f = c.getFieldName();
                    List<Object> values = new ArrayList<>();
                    c.getDefaultValues().forEach(v -> values.add(HostModel.id(v)));
                    ((ListShowParameter) param).getListFilterParameter().getQFilters().add(
                        new QFilter(f.contains(".") ? f.substring(0, f.indexOf('.')) + ".id" : f, "in", values));
                }
            }
            firePlugins(p -> p.afterCreateNewData(e));
        } else {
            Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
            if (pk != null) {
                if (param.getStatus() == OperationStatus.ADDNEW) {
                    param.setStatus(OperationStatus.EDIT);
                }
                LoadDataEventArgs le = new LoadDataEventArgs(this);
                fire(AbstractFormPlugin.class, p -> p.loadData(le));
                if (!le.isCancel()) {
                    guard(() -> {
                        DynamicObject row = Store.load(entity, pk);
                        if (row == null) {
                            throw new IllegalArgumentException("no " + entity + " " + pk);
                        }
                        model.setData(row);
                    });
                }
                fire(AbstractFormPlugin.class, p -> p.afterLoadData(e));
            } else {
                firePlugins(p -> p.afterCreateNewData(e));
            }
        }
        firePlugins(p -> p.beforeBindData(e));
        firePlugins(p -> p.afterBindData(e));
        refreshLists(false);
    }

    /** Queries the lists and reports again; with again false, lists already loaded while binding stay as shown. */
    private void refreshLists(boolean again) {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof BillList && (again || !((BillList) c).isLoaded())) {
                guard(((BillList) c)::refresh);
            } else if (c instanceof ReportList) {
                guard(() -> queryReport((ReportList) c));
            }
        }
    }

    /** Runs the report's query plug-in and shows its rows. */
    public void queryReport(ReportList list) {
        String cls = meta == null ? null : meta.getString("queryPlugin");
        if (cls == null) {
            return;
        }
        ReportQueryParam qp = new ReportQueryParam();
        qp.getCustomParam().putAll(param.getCustomParams());
        FilterInfo filter = new FilterInfo();
        JSONObject fields = fields();
        if (fields != null) {
            for (String key : fields.keySet()) {
                if (!"entry".equals(fieldDef(key).getString("type"))) {
                    filter.addFilterItem(key, model.getValue(key));
                }
            }
        }
        filter.setTableHeadFilterItems(new ArrayList<>(headFilters));
        for (FilterItemInfo i : headFilters) {
            String cp = i.getCompareType();
            filter.getHeadFilters().add(new QFilter(i.getPropName(), "ISNULL".equals(cp) ? "is null" : "NOTISNULL".equals(cp) ? "is not null" : cp, i.getValue()));
        }
        qp.setFilter(filter);
        qp.setSortInfo(sortInfo);
        boolean[] ok = {true};
        fire(AbstractReportFormPlugin.class, p -> ok[0] &= p.verifyQuery(qp));
        if (!ok[0]) {
            return;
        }
        fire(AbstractReportFormPlugin.class, p -> p.beforeQuery(qp));
        try {
            AbstractReportListDataPlugin dp = (AbstractReportListDataPlugin) Class.forName(cls).getDeclaredConstructor()
                .newInstance();
            dp.setQueryParam(qp);
            DataSet keys = dp.queryBatchBy(qp);
            List<DataSet> sets = new ArrayList<>();
            if (keys == null) {
                sets.add(dp.query(qp, null));
            } else {
                ReportQueryParam.BatchInfo batch = (ReportQueryParam.BatchInfo) qp.byBatchInfo();
                List<Row> all = new ArrayList<>();
                keys.forEach(all::add);
                for (int i = 0; i < all.size(); i += batch.getCountPerBatch()) {
                    batch.setCurrentBatchRows(all.subList(i, Math.min(all.size(), i + batch.getCountPerBatch())));
                    sets.add(dp.query(qp, null));
                }
            }
            DynamicObjectCollection rows = new DynamicObjectCollection(null, null);
            for (DataSet ds : sets) {
                if (ds == null) {
                    continue;
                }
                String[] names = ds.getRowMeta().getFieldNames();
                for (Row r : ds) {
                    DynamicObject o = Store.newObject(param.getFormId());
                    for (String n : names) {
                        o.set(n, r.get(n));
                    }
                    rows.add(o);
                }
            }
            fire(AbstractReportFormPlugin.class, p -> p.processRowData(list.getKey(), rows, qp));
            list.setRows(rows);
            List<AbstractReportColumn> cols = dp.getColumns(new ArrayList<>());
            if (!cols.isEmpty()) {
                Out.line("list", list.getKey() + " columns " + columns(cols));
                List<String> merge = new ArrayList<>();
                List<SortAndFilterEvent> sf = new ArrayList<>();
                for (String k : columns(cols).replaceAll("\\w+\\[|\\]", "").split(",")) {
                    sf.add(new SortAndFilterEvent(k));
                }
                fire(AbstractReportFormPlugin.class, p -> {
                    p.setMergeColums(merge);
                    p.setSortAndFilter(sf);
                });
                String sort = sf.stream().filter(e -> e.isSort()).map(e -> e.getColumnName()).collect(Collectors.joining(","));
                sortable = sort;
                String filt = sf.stream().filter(e -> e.isFilter()).map(e -> e.getColumnName()).collect(Collectors.joining(","));
                if (!sort.isEmpty() || !filt.isEmpty() || !merge.isEmpty()) {
                    Out.line("list", list.getKey() + " sort " + sort + " filter " + filt + " merge " + String.join(",", merge));
                }
                if (!merge.isEmpty()) {
                    printMerged(list.getKey(), rows, leaves(cols, new ArrayList<>()), merge);
                }
            }
        } catch (Throwable t) {
            Client.error(t);
        }
    }

    /** Packages every cell; a merge column's cell joins the one above when equal and not refused by a plug-in. */
    private void printMerged(String key, List<DynamicObject> rows, List<ReportColumn> cols, List<String> merge) {
        for (int i = 0; i < rows.size(); i++) {
            Set<String> noMerge = new HashSet<>();
            for (ReportColumn c : cols) {
                PackageDataEvent e = new PackageDataEvent(
                    c, rows.get(i), c.getFieldKey(), HostModel.read(rows.get(i), c.getFieldKey()));
                fire(AbstractReportFormPlugin.class, p -> p.packageData(e));
                noMerge.addAll(e.getNoMergeKey());
            }
            DynamicObject row = rows.get(i);
            DynamicObject above = i == 0 ? null : rows.get(i - 1);
            String cells = merge.stream().filter(k -> above != null && !noMerge.contains(k)
                && display(HostModel.read(row, k)).equals(display(HostModel.read(above, k)))).collect(Collectors.joining(","));
            if (!cells.isEmpty()) {
                Out.line("list", key + " row " + (i + 1) + " merged with the row above: " + cells);
            }
        }
    }

    private static List<ReportColumn> leaves(List<AbstractReportColumn> cols, List<ReportColumn> out) {
        for (AbstractReportColumn c : cols) {
            if (c instanceof ReportColumnGroup) {
                leaves(((ReportColumnGroup) c).getChildren(), out);
            } else if (c instanceof ReportColumn) {
                out.add((ReportColumn) c);
            }
        }
        return out;
    }

    /** Visible report columns by key, a group followed by its children in brackets. */
    private static String columns(List<AbstractReportColumn> cols) {
        List<String> keys = new ArrayList<>();
        for (AbstractReportColumn c : cols) {
            if (c instanceof ReportColumnGroup) {
                keys.add(c.getFieldKey() + "[" + columns(((ReportColumnGroup) c).getChildren()) + "]");
            } else if (!c.isHide()) {
                keys.add(c.getFieldKey());
            }
        }
        return String.join(",", keys);
    }

    /** beforeFieldPostBack of a field edit; false when a plug-in cancels the posted value. */
    boolean postBack(String key, Object value, int row) {
        Control c = controls.get(key);
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(c, value, row);
        if (c instanceof FieldEdit) {
            fire(AbstractFormPlugin.class, p -> p.beforeFieldPostBack(e));
        }
        return !e.isCancel();
    }

    public void firePlugins(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            guard(() -> event.accept(p));
        }
    }

    /** Fires an event at the plug-ins of one kind. */
    public <T> void fire(Class<T> kind, Consumer<T> event) {
        firePlugins(p -> {
            if (kind.isInstance(p)) {
                event.accept(kind.cast(p));
            }
        });
    }

    public void guard(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            Client.error(t);
        }
    }

    /** Opens the F7 list of a basedata field as the top form. */
    public void openF7(BasedataEdit edit, int row) {
        String key = edit.getKey();
        if (row < 0) {
            String entry = model.entryOf(key);
            row = entry == null ? 0 : model.getEntryCurrentRowIndex(entry);
        }
        JSONObject refMeta = Metadata.form(edit.getRefEntity());
        ListShowParameter lp = new ListShowParameter();
        // the referenced entity's metadata may name its F7 list form ("f7ListFormId")
        lp.setFormId(refMeta != null && refMeta.getString("f7ListFormId") != null ? refMeta.getString("f7ListFormId") : "bos_listf7");
        lp.setBillFormId(edit.getRefEntity());
        lp.setLookUp(true);
        lp.setMultiSelect(edit instanceof MulBasedataEdit);
        lp.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent be = new BeforeF7SelectEvent(edit, property(key), row, lp);
        if (!edit.isF7Click()) {
            be.setSourceMethod("getLookUpList");
        }
        try {
            for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
                l.beforeF7Select(be);
            }
        } catch (Throwable t) {
            Client.error(t);
            return;
        }
        if (be.isCancel()) {
            return;
        }
        lp.getListFilterParameter().getQFilters().addAll(be.getCustomQFilters());
        guard(() -> lp.getListFilterParameter().getQFilters().addAll(controllerFilters(edit, lp)));
        HostView f7 = client.open(lp, this);
        if (f7 != null) {
            f7.f7Field = key;
            f7.f7Row = row;
        }
    }

    /** The filters that the basedata controller named by the looked-up entity's metadata ("controller") adds for a source. */
    static List<QFilter> controllerFilters(Object source, ListShowParameter lp) {
        JSONObject refMeta = Metadata.form(lp.getBillFormId());
        BaseDataCustomControllerEvent ce = new BaseDataCustomControllerEvent(source, lp);
        if (refMeta != null && refMeta.getString("controller") != null) {
            try {
                ((AbstractBasedataController) Class.forName(refMeta.getString("controller"))
                        .getDeclaredConstructor().newInstance()).buildBaseDataCoreFilter(ce);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return ce.getQfilters();
    }

    /** The row's id, number and name (or its values) for an output line. */
    public static String describe(DynamicObject row) {
        String number = str(row, "number");
        String name = str(row, "name");
        if (number == null && name == null) {
            List<String> shown = new ArrayList<>();
            values(row).forEach(v -> shown.add(display(v)));
            return shown.toString();
        }
        return display(row.getPkValue()) + " " + number + " " + name;
    }

    public static String str(DynamicObject row, String prop) {
        Object v = HostModel.read(row, prop);
        return v == null ? null : display(v);
    }

    public static List<Object> values(DynamicObject row) {
        List<Object> list = new ArrayList<>();
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            list.add(HostModel.read(row, p.getName()));
        }
        return list;
    }

    /** Rows (entry rows too) as maps of their values, a referenced row as its id, for printing. */
    private static Object plain(Object o, int depth) {
        if (o instanceof DynamicObject) {
            if (depth > 0) {
                return ((DynamicObject) o).getPkValue();
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty p : ((DynamicObject) o).getDynamicObjectType().getProperties()) {
                map.put(p.getName(), plain(HostModel.read((DynamicObject) o, p.getName()), depth + 1));
            }
            return map;
        }
        if (o instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) o).forEach((k, v) -> map.put(k, plain(v, depth)));
            return map;
        }
        if (o instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) o).forEach(v -> list.add(plain(v, 0)));
            return list;
        }
        return o;
    }

    public static String display(Object v) {
        if (v instanceof DynamicObject) {
            Object number = HostModel.read((DynamicObject) v, "number");
            return String.valueOf(number != null ? number : ((DynamicObject) v).getPkValue());
        }
        if (v instanceof Object[]) {
            return Arrays.toString((Object[]) v);
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject d : (DynamicObjectCollection) v) {
                items.add(display(d.containsProperty("fbasedataid") ? d.get("fbasedataid") : d));
            }
            return items.toString();
        }
        return String.valueOf(v);
    }

    static String json(Object o) {
        try {
            return JSON.toJSONString(plain(o, 0));
        } catch (RuntimeException e) {
            return String.valueOf(o);
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            addControl(key, "Control", null);
            c = controls.get(key);
        }
        return (T) c;
    }

    @Override
    public IPageCache getPageCache() {
        // Each call returns a new wrapper over this view's in-memory map, so cached values last
        // only as long as this view object. The platform's page cache is kept per page ID by a
        // cache service outside the view.
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                @Override
                public void addAction(String action, Object p) {
                    Out.line("download".equals(action) ? "download" : "custom", "download".equals(action) ? p : action + " " + json(p));
                }

                @Override
                public Object getViewState(String key) {
                    // This stub always returns null for any key, whereas the platform returns the
                    // state the client reported for that key.
                    return null;
                }
            };
        }
        // Only IClientViewProxy is served here; for every other service type this stub returns
        // null.
        return null;
    }

    @Override
    public void setStatus(OperationStatus status) {
        param.setStatus(status);
    }

    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // The change is only printed, and no control keeps a visible flag, so later reads of a
        // control's visibility do not reflect this call.
        Out.line("visible", visible + " " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        // As with setVisible, enabling is only printed and is not stored on the controls.
        Out.line("enable", enable + " " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        Out.line("enable", enable + " [" + row + "] " + String.join(",", keys));
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> props) {
    }

    @Override
    public void setFormTitle(LocaleString title) {
    }

    @Override
    public void refresh() {
        Object pk = model == null || model.getDataEntity() == null ? null : model.getDataEntity().getPkValue();
        if (!(this instanceof ListView) && pk != null && !"0".equals(String.valueOf(pk)) && entityId != null) {
            DynamicObject row = Store.load(entityId, pk);
            if (row != null) {
                model.setData(row);
            }
        }
        refreshLists(true);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Out.line("return", data instanceof ListSelectedRowCollection
            ? Arrays.toString(((ListSelectedRowCollection) data).getPrimaryKeyValues()) : json(data));
    }

    @Override
    public void close() {
        BeforeClosedEvent be = new BeforeClosedEvent(this);
        fire(AbstractFormPlugin.class, p -> p.beforeClosed(be));
        if (be.isCancel()) {
            return;
        }
        // forms marked "confirmChanges" ask before dropping changed data
        if (meta != null && meta.getBooleanValue("confirmChanges") && model.getDataChanged()
            && model.getDataEntity() != null && model.getDataEntity().getDataEntityState().hasBizChanged()) {
            showConfirm("内容已修改，是否不保存直接关闭？", MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("contentChange"));
            return;
        }
        client.remove(this);
        Out.line("close", shownId);
        CloseCallBack cb = param.getCloseCallBack();
        // a lookup list opened for a field without a callback fills that field with the rows it returns
        if (f7Field != null && cb == null && returnData instanceof ListSelectedRowCollection
            && !((ListSelectedRowCollection) returnData).isEmpty()) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            Object value = parent.getControl(f7Field) instanceof MulBasedataEdit ? rows.getPrimaryKeyValues()
                : rows.get(0).getPrimaryKeyValue();
            parent.getModel().setValue(f7Field, value, f7Row);
        }
        if (parent != null && cb != null) {
            ClosedCallBackEvent ev = new ClosedCallBackEvent(parent, cb.getActionId(), returnData);
            if (cb.getPlugin() != null) {
                guard(() -> cb.getPlugin().closedCallBack(ev));
            } else {
                parent.firePlugins(p -> p.closedCallBack(ev));
            }
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(pageId);
        if (parameter.getParentFormId() == null) {
            parameter.setParentFormId(param.getFormId());
        }
        client.open(parameter, this);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate op = new FormOperate();
        op.setOperateKey(operateKey);
        op.setType(operateKey);
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        String opName = ops == null ? null : ops.getString(operateKey);
        op.setOperateName(new LocaleString(opName == null ? operateKey : opName));
        op.getOption().setVariableValue("operatename", opName == null ? operateKey : opName);
        BeforeDoOperationEventArgs be = new BeforeDoOperationEventArgs(op);
        // an exception in the before-event ends the operation, as a cancel does
        try {
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.beforeDoOperation(be);
            }
        } catch (Throwable t) {
            Client.error(t);
            be.setCancel(true);
        }
        OperationResult result = new OperationResult();
        if (be.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        result.setSuccess(true);
        // metadata "noOps": operations that only fire the plug-in events (the host's "do nothing" type)
        boolean noOp = meta != null && meta.getJSONArray("noOps") != null && meta.getJSONArray("noOps").contains(operateKey);
        try {
            if (!noOp) {
                operate(operateKey, result);
            }
        } catch (Throwable t) {
            result.setSuccess(false);
            Client.error(t);
        }
        AfterDoOperationEventArgs ae = new AfterDoOperationEventArgs(op, operateKey, result);
        firePlugins(p -> p.afterDoOperation(ae));
        if ("delete".equals(operateKey) && this instanceof ListView && !noOp) {
            ((ListView) this).clearSelection();
        }
        return result;
    }

    private void operate(String key, OperationResult result) {
        switch (key) {
            case "save":
            case "submit":
                // a form marked "transient" in its metadata is a dialog whose data the save op does not store
                if (!(this instanceof ListView) && !(meta != null && meta.getBooleanValue("transient"))) {
                    Object[] ids = Store.save(model.getDataEntity());
                    result.getSuccessPkIds().addAll(Arrays.asList(ids));
                }
                break;
            case "delete":
                List<Object> ids = new ArrayList<>();
                if (this instanceof ListView) {
                    ids.addAll(Arrays.asList(((ListView) this).getSelectedRows().getPrimaryKeyValues()));
                } else if (model.getDataEntity() != null) {
                    ids.add(model.getDataEntity().getPkValue());
                }
                Store.delete(entityId, ids);
                result.getSuccessPkIds().addAll(ids);
                if (this instanceof ListView) {
                    ((ListView) this).getBillList().refresh();
                }
                break;
            case "refresh":
                refresh();
                break;
            case "new":
                if (this instanceof ListView) {
                    openBill(null);
                } else {
                    model.beginInit();
                    model.createNewData();
                    model.endInit();
                    EventObject e = new EventObject(this);
                    firePlugins(p -> p.afterCreateNewData(e));
                    firePlugins(p -> p.afterBindData(e));
                }
                break;
            case "close":
                close();
                break;
            default:
                JSONObject entryOps = meta == null ? null : meta.getJSONObject("entryOps");
                if (entryOps != null && entryOps.containsKey(key)) {
                    // a key of the form's own ({"type": "deleteentry", "entry": ...}) or a standard key naming its entry
                    JSONObject op = entryOps.get(key) instanceof JSONObject ? entryOps.getJSONObject(key) : null;
                    entryOp(op == null ? key : op.getString("type"), op == null ? entryOps.getString(key) : op.getString("entry"));
                }
                break;
        }
    }

    /** Entry operations named by the metadata's "entryOps"; on a tree entry (pid) a row's children go with it. */
    private void entryOp(String key, String entry) {
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        int cur = model.getEntryCurrentRowIndex(entry);
        if ("newentry".equals(key)) {
            rows.get(model.createNewEntryRow(entry)).set("id", Store.newId());
            return;
        }
        if ("deleteentry".equals(key)) {
            // the grid's ticked rows, from the last one up
            int[] selected = ((EntryGrid) getControl(entry)).getSelectRows();
            Arrays.sort(selected);
            for (int k = selected.length - 1; k >= 0; k--) {
                int row = selected[k];
                if (row < rows.size()) {
                    if (rows.get(row).getPkValue() == null) {
                        rows.get(row).set("id", Store.newId());
                    }
                    for (int i = subtreeEnd(rows, row) - 1; i >= row; i--) {
                        model.deleteEntryRow(entry, i);
                    }
                }
            }
            ((EntryGrid) getControl(entry)).clearSelection();
            return;
        }
        if (cur < 0 || cur >= rows.size()) {
            return;
        }
        if (rows.get(cur).getPkValue() == null) {
            rows.get(cur).set("id", Store.newId());
        }
        int end = subtreeEnd(rows, cur);
        Object pid = rows.get(cur).get("pid");
        if ("insertentry".equals(key)) {
            int at = model.insertEntryRow(entry, end);
            rows.get(at).set("id", Store.newId());
            rows.get(at).set("pid", rows.get(cur).getPkValue());
        } else if ("moveentryup".equals(key) || "moveentrydown".equals(key)) {
            int from = cur;
            int to = end;
            if ("moveentryup".equals(key)) {
                from = cur - 1;
                while (from >= 0 && !Objects.equals(rows.get(from).get("pid"), pid)) {
                    from--;
                }
                to = cur;
            } else if (end < rows.size() && Objects.equals(rows.get(end).get("pid"), pid)) {
                from = end;
                to = subtreeEnd(rows, end);
            }
            if (from >= 0 && from != to && (from != cur || to != end)) {
                // the block [from, to) goes to the other side of the moved row's block
                List<DynamicObject> block = new ArrayList<>(rows.subList(from, to));
                rows.subList(from, to).clear();
                rows.addAll(from < cur ? from + (end - cur) : cur, block);
                model.setEntryCurrentRowIndex(entry, from < cur ? from : cur + (to - from));
            }
        }
    }

    /** The index after the row's last descendant (rows keep tree order). */
    private static int subtreeEnd(DynamicObjectCollection rows, int row) {
        Set<Object> ids = new HashSet<>();
        ids.add(rows.get(row).getPkValue());
        int i = row + 1;
        while (i < rows.size() && ids.contains(rows.get(i).get("pid"))) {
            ids.add(rows.get(i++).getPkValue());
        }
        return i;
    }

    /** Opens the list's bill form: a new row, or the stored row of this id. */
    public void openBill(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entityId);
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        showForm(p);
    }

    @Override
    public void showTipNotification(String msg) {
        Out.line("notify tip", msg);
    }

    @Override
    public void showTipNotification(String msg, int duration) {
        // The duration argument is ignored, and the tip is printed exactly as the overload without
        // a duration prints it.
        showTipNotification(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        Out.line("notify success", msg);
    }

    @Override
    public void showSuccessNotification(String msg, int duration) {
        // The duration argument is ignored here as well.
        showSuccessNotification(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        Out.line("notify error", msg);
    }

    @Override
    public void showMessage(String msg) {
        Out.line("message", msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        // The message type is ignored, so every kind of message prints under the same "message"
        // label.
        Out.line("message", detail == null || detail.isEmpty() ? msg : msg + " " + detail);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        String msg = result.getMessage();
        if (msg == null || msg.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                sb.append(sb.length() == 0 ? "" : " ").append(info.getMessage());
            }
            msg = sb.toString();
        }
        Out.line(result.isSuccess() ? "notify success" : "notify error", msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, types, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, types, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customVaule) {
        // The button names are ignored, and no dialog appears; the answer comes from
        // client.confirm, which receives the listener and customVaule.
        Out.line("confirm", detail == null || detail.isEmpty() ? msg : msg + " " + detail);
        client.confirm(this, listener, customVaule);
    }
}
