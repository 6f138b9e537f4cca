/*
 * Runs an export of a list in two steps. exportConfirm counts the rows and asks the user through
 * the given listener; export then fetches the rows again and writes them out. Both build their
 * filters with listFilters and their rows with a QueryBillListService that carries this object's
 * permission filter and hidden fields, so set those first. The CSV text is saved under the temp
 * folder and handed to the download helper.
 */
package kd.epm.epdm.common.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.excelimport.POIUtils;

/**
 * Export of a data-model list: asks how many rows go out, then writes them (as the list shows them, or the
 * stored rows) to a CSV file offered for download.
 */
public class ExportBillListService {
    /**
     * Handed to each query service. Null adds no clause, because the service drops null filters.
     */
    private QFilter permFilter;
    /**
     * setNoPermFields keeps the caller's own list, while the query service copies it into its own
     * set.
     */
    private List<String> noPermFields = new ArrayList<>();

    /** The permission filter already stands for the data model. */
    public void setDataModelId(Long dataModelId) {
    }

    public void setPermFilter(QFilter permFilter) {
        this.permFilter = permFilter;
    }

    public void setNoPermFields(List<String> noPermFields) {
        this.noPermFields = noPermFields;
    }

    public void exportConfirm(BillList billList, ConfirmCallBackListener listener, Consumer<QFilter[]> filterFn) {
        exportConfirm(billList, listener, filterFn, null);
    }

    public void exportConfirm(BillList billList, ConfirmCallBackListener listener, Consumer<QFilter[]> filterFn,
            IFormView groupView) {
        // A selection is counted by its size, with no query. Otherwise the whole filtered result,
        // grouped when there is a group view, is loaded just to count it; e.g. 500 rows that fold
        // into 12 groups give 12.
        int count = billList.getSelectedRows().isEmpty()
                ? query(billList.getEntityId(), listFilters(billList, filterFn), groupView).getRealCount()
                : billList.getSelectedRows().size();
        billList.getView().showConfirm(String.format(ResManager.loadKDString("确认导出%s条记录吗？",
                "ExportBillListService_0", "epm-epdm-common"), count), MessageBoxOptions.YesNo, listener);
    }

    /**
     * The list's filter (rewritten by the filter function) and, for an ungrouped list, the selection.
     */
    public static List<QFilter> listFilters(BillList billList, Consumer<QFilter[]> filterFn) {
        // The one-element array lets the function swap the filter in place; filters[0] is read
        // back afterwards.
        QFilter[] filters = {billList.getFilter()};
        if (filters[0] != null && filterFn != null) {
            filterFn.accept(filters);
        }
        List<QFilter> list = new ArrayList<>(Arrays.asList(filters));
        // Selected rows narrow the result by primary key, so only the selection is exported.
        if (!billList.getSelectedRows().isEmpty()) {
            list.add(new QFilter("id", "in", Arrays.asList(billList.getSelectedRows().getPrimaryKeyValues())));
        }
        // Drops a null list filter. An empty list means no restriction from the list side.
        list.removeIf(Objects::isNull);
        return list;
    }

    protected QueryBillListService query(String entity, List<QFilter> filters, IFormView groupView) {
        // No data provider is passed, so only these filters and the permission filter apply.
        QueryBillListService service = new QueryBillListService(entity, null, filters, groupView);
        service.setPermFilter(permFilter);
        service.setNoPermFields(noPermFields);
        return service;
    }

    /**
     * Writes the list's rows to a file and offers it for download.
     */
    public void export(BillList billList, Consumer<QFilter[]> filterFn, boolean isList, DynamicObjectType type,
            IFormView groupView) {
        String entity = billList.getEntityId();
        // Only the list form (isList) keeps the group view; otherwise the stored rows are written
        // ungrouped.
        QueryBillListService service = query(entity, listFilters(billList, filterFn), isList ? groupView : null);
        DynamicObjectType rowType = type != null ? type
                : BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectType();
        // Start 0 with limit Integer.MAX_VALUE takes every row. getData compares in long, so the
        // sum cannot overflow.
        DynamicObjectCollection rows = service.getData(new DynamicObjectCollection(rowType, null), 0, Integer.MAX_VALUE);
        fillShownFields(billList.getView(), rows);
        write(billList.getView(), entity, rows);
    }

    /** Fills the fields that the list fills in when it shows its rows (none here). */
    protected void fillShownFields(IFormView view, DynamicObjectCollection rows) {
    }

    /**
     * Writes the rows (one line per row, the row type's plain fields) to a CSV file and records the download.
     */
    public static void write(IFormView view, String name, DynamicObjectCollection rows) {
        // Entry collections are left out, judged by the first row only. With no rows, every
        // property becomes a header.
        List<String> cols = new ArrayList<>();
        for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
            if (rows.isEmpty() || !(rows.get(0).get(p.getName()) instanceof DynamicObjectCollection)) {
                cols.add(p.getName());
            }
        }
        StringBuilder sb = new StringBuilder(String.join(",", cols)).append('\n');
        for (DynamicObject row : rows) {
            StringJoiner line = new StringJoiner(",");
            for (String c : cols) {
                Object v = row.get(c);
                // Reference objects are written as their number field; other values use toString.
                v = v instanceof DynamicObject ? ((DynamicObject) v).get("number") : v;
                line.add(v == null ? "" : csvCell(v.toString()));
            }
            sb.append(line).append('\n');
        }
        try {
            POIUtils.downloadFile(view, writeCsv(name, sb).getFileName().toString());
        } catch (IOException e) {
            // Rethrown unchecked so that callers need not declare IOException.
            throw new UncheckedIOException(e);
        }
    }

    /** A CSV cell: quoted, with its quotes doubled, when it holds a comma, a quote or a line break. */
    public static String csvCell(String s) {
        // For example, a,b gives "a,b" and a"b gives "a""b"; a lone \r also triggers quoting.
        if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0) {
            return s;
        }
        return '"' + s.replace("\"", "\"\"") + '"';
    }

    /** Writes the text to a new CSV file named after name in the export folder. */
    public static Path writeCsv(String name, CharSequence text) throws IOException {
        Path dir = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), "epdm-export"));
        // The nanoTime suffix keeps repeated exports of one entity from sharing a file name.
        Path file = dir.resolve(name + "_" + System.nanoTime() + ".csv");
        // Written as UTF-8 without a byte-order mark; the returned path is the new file.
        return Files.write(file, text.toString().getBytes(StandardCharsets.UTF_8));
    }
}
