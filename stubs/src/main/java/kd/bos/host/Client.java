// Host stand-in: the open forms of one user and the commands that drive them.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.google.common.io.ByteStreams;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

/** Runs runner commands against the open forms; the last opened form is the top form. */
public final class Client {
    private final List<HostView> forms = new ArrayList<>();
    private HostView confirmView;
    private ConfirmCallBackListener confirmListener;
    private String confirmValue;
    boolean pastChecks;

    /** Resets the store and loads the seed (a classpath resource; none if null). */
    public static Client start(String seedClasspathResource) {
        Store.reset();
        if (seedClasspathResource != null) {
            try (InputStream in = Client.class.getClassLoader().getResourceAsStream(seedClasspathResource)) {
                if (in == null) {
                    throw new IllegalArgumentException("seed not found: " + seedClasspathResource);
                }
                Store.loadSeed(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        Out.take();
        return new Client();
    }

    /** Opens a form past its pre-open checks (the licence); only tests call it, to begin behind them. */
    String openPastChecks(String formId, String paramsJson) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(params(new String[] {paramsJson}, 0));
        pastChecks = true;
        try {
            open(p, null);
        } finally {
            pastChecks = false;
        }
        return String.join("\n", Out.take());
    }

    /** Runs the command lines and returns the output lines they made. */
    public String run(String commands) {
        for (String line : commands.split("\n")) {
            exec(line.trim());
        }
        return String.join("\n", Out.take());
    }

    static void error(Throwable t) {
        while ((t instanceof InvocationTargetException || t instanceof UndeclaredThrowableException)
            && t.getCause() != null) {
            t = t.getCause();
        }
        if (Boolean.getBoolean("host.trace")) {
            t.printStackTrace();
        }
        String msg = t.getMessage() == null ? "" : t.getMessage();
        Out.line("error", t.getClass().getName().startsWith("kd.") ? msg : t.getClass().getSimpleName() + ": " + msg);
    }

    HostView top() {
        if (forms.isEmpty()) {
            throw new IllegalStateException("no open form");
        }
        return forms.get(forms.size() - 1);
    }

    void remove(HostView view) {
        forms.remove(view);
    }

    void confirm(HostView view, ConfirmCallBackListener listener, String value) {
        confirmView = view;
        confirmListener = listener;
        confirmValue = value;
    }

    /** Opens a registered form (or list) as the top form; an unregistered one is only recorded. */
    @SuppressWarnings("unchecked")
    HostView open(FormShowParameter p, HostView parent) {
        // custom params reach the page as JSON: lists arrive as JSON arrays
        p.getCustomParams().replaceAll((k, v) -> v instanceof List && !(v instanceof JSONArray)
            ? new JSONArray((List<Object>) v) : v);
        String formId = p.getFormId();
        JSONObject own = formId == null ? null : Metadata.form(formId);
        String shown = formId;
        HostView view = null;
        List<String> plugins = null;
        if (p instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) p;
            if (lp.getBillFormId() == null && own != null) {
                lp.setBillFormId(own.getString(own.containsKey("billFormId") ? "billFormId" : "entity"));
            }
            String bill = lp.getBillFormId();
            JSONObject billMeta = bill == null ? null : Metadata.form(bill);
            if (own == null && bill != null) {
                shown = bill;
            }
            if (own == null && billMeta != null && "list".equals(billMeta.getString("kind"))) {
                // a list form named as the bill form is opened as itself, over the entity it names
                own = billMeta;
                bill = own.getString("entity");
            }
            if (own != null || billMeta != null) {
                view = new ListView(this, p, own != null ? own : billMeta, bill);
                view.addControl("billlistap", "BillList", null);
                view.addControl("toolbarap", "Toolbar", null);
                if (own != null && own.getJSONObject("fields") != null) {
                    view.addFieldControls(own.getJSONObject("fields"));
                }
                view.addControls(own != null ? own.getJSONObject("controls") : billMeta.getJSONObject("listControls"));
                plugins = list(own != null ? own : billMeta, own != null ? "plugins" : "listPlugins");
            }
        } else if (own != null) {
            String entity = own.getString("entity");
            view = new HostView(this, p, own, entity == null ? formId : entity);
            view.addFieldControls(own.getJSONObject("fields"));
            view.addControls(own.getJSONObject("controls"));
            plugins = list(own, "plugins");
        }
        Out.line("show", shown + " " + HostView.json(p.getCustomParams()) + " " + p.getOpenStyle().getShowType()
            + (p.getStatus() == OperationStatus.ADDNEW ? "" : " " + p.getStatus()));
        if (view == null) {
            return null;
        }
        view.parent = parent;
        view.shownId = shown;
        view.addPlugins(plugins);
        forms.add(view);
        view.start(view instanceof ListView);
        return forms.contains(view) ? view : null;
    }

    private static List<String> list(JSONObject meta, String key) {
        return meta.getJSONArray(key) == null ? null : meta.getJSONArray(key).toJavaList(String.class);
    }

    private static Object value(String text) {
        try {
            return JSON.parse(text);
        } catch (RuntimeException e) {
            return text;
        }
    }

    private static JSONObject params(String[] t, int i) {
        JSONObject params = t.length > i ? JSON.parseObject(t[i]) : new JSONObject();
        params.replaceAll((k, v) -> v instanceof Integer ? Long.valueOf((Integer) v) : v);
        return params;
    }

    private static List<Object> ids(String text) {
        List<Object> ids = new ArrayList<>();
        for (String s : text.split(",")) {
            ids.add(HostModel.id(s.trim()));
        }
        return ids;
    }

    /** Runs one command line; an exception is printed as an error line. */
    public void exec(String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        try {
            command(line);
        } catch (Throwable t) {
            error(t);
        }
    }

    private void command(String line) {
        String[] t = line.split("\\s+", 2);
        String rest = t.length > 1 ? t[1] : "";
        switch (t[0]) {
            case "open": {
                String[] a = rest.split("\\s+", 2);
                JSONObject meta = Metadata.form(a[0]);
                String kind = meta == null ? "" : String.valueOf(meta.getString("kind"));
                FormShowParameter p = "report".equals(kind) ? new ReportShowParameter()
                    : "list".equals(kind) ? new ListShowParameter() : "dynamic".equals(kind) ? new FormShowParameter()
                    : "base".equals(kind) ? new BaseShowParameter() : new BillShowParameter();
                p.setFormId(a[0]);
                p.setCustomParams(params(a, 1));
                open(p, null);
                break;
            }
            case "list": {
                String[] a = rest.split("\\s+", 2);
                ListShowParameter p = new ListShowParameter();
                p.setBillFormId(a[0]);
                p.setCustomParams(params(a, 1));
                open(p, null);
                break;
            }
            case "edit": {
                String[] a = rest.split("\\s+", 3);
                JSONObject meta = Metadata.form(a[0]);
                BillShowParameter p = meta != null && "base".equals(meta.getString("kind"))
                    ? new BaseShowParameter() : new BillShowParameter();
                p.setFormId(a[0]);
                Object pk = value(a[1]);
                p.setPkId(pk instanceof Integer ? Long.valueOf((Integer) pk) : pk);
                p.setStatus(OperationStatus.EDIT);
                p.setCustomParams(params(a, 2));
                open(p, null);
                break;
            }
            case "set": {
                String[] a = rest.split("\\s+", 2);
                top().getModel().setValue(a[0], a.length > 1 ? value(a[1]) : null);
                break;
            }
            case "setrow": {
                String[] a = rest.split("\\s+", 4);
                int row = Integer.parseInt(a[1]);
                top().getModel().setEntryCurrentRowIndex(a[0], row);
                Object v = a.length > 3 ? value(a[3]) : null;
                if (top().postBack(a[2], v, row)) {
                    top().getModel().setValue(a[2], v, row);
                }
                break;
            }
            case "addrow":
                top().getModel().createNewEntryRow(rest.trim());
                break;
            case "click":
                top().getControl(rest.trim()).click();
                break;
            case "item":
                item(rest.split("\\s+"));
                break;
            case "op":
                top().invokeOperation(rest.trim());
                break;
            case "f7": {
                String[] a = rest.split("\\s+");
                top().openF7((BasedataEdit) top().getControl(a[0]), a.length > 1 ? Integer.parseInt(a[1]) : -1);
                break;
            }
            case "pick":
                pick(ids(rest));
                break;
            case "select": {
                String[] a = rest.trim().split("\\s+");
                Control c = a.length == 2 ? top().getControl(a[0]) : null;
                if (c instanceof EntryGrid) {
                    ((EntryGrid) c).selectByUser(a[1]);
                    break;
                }
                if (c instanceof ReportList) {
                    int[] rows = ids(a[1]).stream().mapToInt(r -> ((Number) r).intValue()).toArray();
                    ((ReportList) c).selectRows(rows, rows.length == 0 ? 0 : rows[0]);
                    break;
                }
                if (!(top() instanceof ListView) && top().getControl("billlistap") instanceof BillList) {
                    ((BillList) top().getControl("billlistap")).select(ids(rest));
                    break;
                }
                select(ids(rest));
                break;
            }
            case "node": {
                String[] a = rest.split("\\s+");
                TreeView tv = top().getControl(a[0]);
                TreeNode n = tv.getNode(a[1]);
                tv.treeNodeClick(n == null ? null : n.getParentid(), a[1]);
                break;
            }
            case "link":
                link(rest.split("\\s+"));
                break;
            case "yes":
            case "no":
                answer("yes".equals(t[0]) ? MessageBoxResult.Yes : MessageBoxResult.No);
                break;
            case "return": {
                HostView v = top();
                v.returnDataToParent(value(rest));
                v.close();
                break;
            }
            case "close":
                top().close();
                break;
            case "event": {
                String[] a = rest.split("\\s+", 3);
                HostView v = top();
                if (v.getControl(a[0]) instanceof TreeView && "check".equals(a[1])) {
                    ((TreeView) v.getControl(a[0])).treeNodeCheck(a.length > 2 ? a[2] : "");
                    break;
                }
                if (v.getControl(a[0]) instanceof Tab && "tabselect".equals(a[1])) {
                    ((Tab) v.getControl(a[0])).select(a.length > 2 ? a[2] : "");
                    break;
                }
                CustomEventArgs e = new CustomEventArgs(v.getControl(a[0]), a[0], a[1], a.length > 2 ? a[2] : "");
                v.fire(AbstractFormPlugin.class, p -> p.customEvent(e));
                break;
            }
            case "step": {
                String[] a = rest.split("\\s+");
                ((Wizard) top().getControl(a[0])).stepChange(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                break;
            }
            case "cell": {
                String[] a = rest.split("\\s+");
                ((EntryGrid) top().getControl(a[0])).cellClick(a[1], Integer.parseInt(a[2]));
                break;
            }
            case "sort": {
                String[] a = rest.split("\\s+", 3);
                if (!Arrays.asList(top().sortable.split(",")).contains(a[1])) {
                    Out.line("list", a[0] + " not sortable by " + a[1]);
                    break;
                }
                top().sortInfo = a[1] + (a.length > 2 ? " " + a[2] : "");
                top().queryReport((ReportList) top().getControl(a[0]));
                break;
            }
            case "headfilter": {
                String[] a = rest.split("\\s+", 4);
                top().headFilters.add(new FilterItemInfo(a[1], a.length > 3 ? a[3] : null, a[2]));
                top().queryReport((ReportList) top().getControl(a[0]));
                break;
            }
            case "filter":
                filter(rest.split("\\s+", 3));
                break;
            case "remove": {
                String[] a = rest.split("\\s+", 2);
                ((F7SelectedList) top().getControl(a[0])).remove(a.length > 1 ? a[1] : null);
                break;
            }
            case "search": {
                String[] a = rest.split("\\s+", 2);
                ((Search) top().getControl(a[0])).search(a.length > 1 ? a[1] : "");
                break;
            }
            case "task": {
                String[] a = rest.split("\\s+", 2);
                task(a[0], params(a, 1));
                break;
            }
            case "model":
                printModel(top());
                break;
            case "rows":
                for (DynamicObject row : Store.query(rest.trim())) {
                    Out.line("list", HostView.describe(row));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + line);
        }
    }

    /**
     * The job service's part: runs a background task by class name with its parameters and prints its progress and
     * custom data. A parameter given as a JSON object naming its class in "$type" is built as that object and passed
     * serialized; serialized custom data is printed as JSON.
     */
    private static void task(String className, JSONObject params) {
        for (String key : params.keySet()) {
            JSONObject v = params.get(key) instanceof JSONObject ? params.getJSONObject(key) : null;
            if (v != null && v.containsKey("$type")) {
                params.put(key, ObjectSerialUtil.toByteSerialized(v.toJavaObject(TypeUtils.loadClass((String) v.remove("$type")))));
            }
        }
        AbstractTask task = RealTimeJobBuilder.run(className, params);
        task.getProgress().forEach(p -> Out.line("progress", p));
        if (task.getCustomData() != null) {
            task.getCustomData().forEach((k, v) -> Out.line("data", k + " " + (v instanceof String && ((String) v).startsWith("rO0AB")
                ? JSON.toJSONString(ObjectSerialUtil.deSerializedBytes((String) v)) : v)));
        }
    }

    private void item(String[] a) {
        HostView v = top();
        Control bar = v.getControl(a[0]);
        Set<ItemClickListener> listeners = new LinkedHashSet<>(bar.getItemClickListeners());
        if (v instanceof ListView) {
            for (Object p : v.plugins) {
                if (p instanceof ItemClickListener) {
                    listeners.add((ItemClickListener) p);
                }
            }
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(bar, a[1], a[1]);
        for (ItemClickListener l : listeners) {
            v.guard(() -> l.beforeItemClick(before));
        }
        if (!before.isCancel()) {
            ItemClickEvent e = new ItemClickEvent(bar, a[1], a[1]);
            for (ItemClickListener l : listeners) {
                v.guard(() -> l.itemClick(e));
            }
        }
    }

    private ListView topList() {
        if (!(top() instanceof ListView)) {
            throw new IllegalStateException("the top form is not a list");
        }
        return (ListView) top();
    }

    /** The list's filter panel: a column over a basedata field offers the rows the entity's controller allows. */
    private void filter(String[] a) {
        ListView v = topList();
        Object prop = Metadata.entityType(v.getEntityId()).getProperties().get(a[0].split("\\.")[0]);
        if (prop instanceof BasedataProp) {
            String ref = ((BasedataProp) prop).getBaseEntityId();
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(ref);
            List<QFilter> filters = HostView.controllerFilters(new CommonBaseDataFilterColumn(a[0], ref), lp);
            for (DynamicObject row : Store.query(ref, filters.toArray(new QFilter[0]))) {
                Out.line("list", "filter " + a[0] + " offers " + HostView.describe(row));
            }
        }
        Object value = a.length < 3 ? null : a[1].toLowerCase().endsWith("in") ? ids(a[2]) : value(a[2]);
        // a column holds one condition: a new one replaces the column's last
        List<QFilter> conditions = ((ListShowParameter) v.getFormShowParameter()).getListFilterParameter().getQFilters();
        conditions.removeIf(f -> a[0].equals(f.getProperty()));
        conditions.add(new QFilter(a[0], a[1], value));
        v.getBillList().refresh();
    }

    private void select(List<Object> ids) {
        ListView v = topList();
        v.getBillList().select(ids);
        ListRowClickEvent e = new ListRowClickEvent(v.getBillList());
        v.fire(IListPlugin.class, p -> p.listRowClick(e));
    }

    private void pick(List<Object> ids) {
        ListView v = topList();
        v.getBillList().select(ids);
        v.returnDataToParent(v.getSelectedRows());
        v.close();
    }

    private void link(String[] a) {
        HostView v = top();
        int row = a.length > 1 ? Integer.parseInt(a[1]) : 0;
        if (v instanceof ListView) {
            BillList list = ((ListView) v).getBillList();
            ListSelectedRowCollection all = list.getCurrentListAllRowCollection();
            list.select(Arrays.asList(all.get(row).getPrimaryKeyValue()));
            HyperLinkClickArgs args = new HyperLinkClickArgs(
                new BillListHyperLinkClickEvent(list, a[0], row, list.getSelectedRows().get(0)));
            v.fire(IListPlugin.class, p -> p.billListHyperLinkClick(args));
            if (!args.isCancel()) {
                ((ListView) v).openBill(list.getSelectedRows().get(0).getPrimaryKeyValue());
            }
            return;
        }
        AbstractGrid grid = null;
        for (String key : new String[] {"reportlistap", v.model.entryOf(a[0])}) {
            if (key != null && v.getControl(key) instanceof AbstractGrid) {
                grid = v.getControl(key);
                break;
            }
        }
        if (grid == null) {
            throw new IllegalStateException("no grid for " + a[0]);
        }
        if (!(grid instanceof ReportList)) {
            v.getModel().setEntryCurrentRowIndex(grid.getKey(), row);
        }
        grid.hyperLinkClick(a[0], row);
    }

    private void answer(MessageBoxResult result) {
        if (confirmListener == null) {
            throw new IllegalStateException("no open message box");
        }
        HostView v = confirmView;
        ConfirmCallBackListener l = confirmListener;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(v, l.getCallBackId(), result, confirmValue);
        confirmView = null;
        confirmListener = null;
        confirmValue = null;
        if (l.getPlugin() != null) {
            v.guard(() -> l.getPlugin().confirmCallBack(e));
        } else {
            v.firePlugins(p -> p.confirmCallBack(e));
        }
    }

    private void printModel(HostView v) {
        JSONObject fields = v.fields();
        if (fields == null || v.model.getDataEntity() == null) {
            return;
        }
        for (String key : fields.keySet()) {
            JSONObject def = v.fieldDef(key);
            if ("entry".equals(def.getString("type"))) {
                DynamicObjectCollection rows = v.model.getEntryEntity(key);
                for (int i = 0; rows != null && i < rows.size(); i++) {
                    for (String f : def.getJSONObject("fields").keySet()) {
                        Out.line("value", key + "[" + i + "]." + f + " " + HostView.display(HostModel.read(rows.get(i), f)));
                    }
                }
            } else {
                Out.line("value", key + " " + HostView.display(HostModel.read(v.model.getDataEntity(), key)));
            }
        }
    }
}
