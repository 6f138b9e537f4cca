/*
 * Reorders report field lists so that fixed columns come first and last, and splits a filter list
 * into filters on detail columns and filters on the rest.
 */
package kd.epm.epdm.business.check.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;
import kd.sdk.epm.epml.check.reportform.colmn.CheckCreateColumnParam;
import kd.sdk.epm.epml.check.reportform.colmn.Column;

/**
 * Column order and column filters of the check reports.
 */
public class CheckCreateColumnHelper {
    public static final List<String> BALANCE_FIRST_COLUMNS = Collections.unmodifiableList(Arrays.asList("fgroupkey", "checktmpl", "fentity", "flcp"));
    public static final List<String> BALANCE_LAST_COLUMNS = Collections.unmodifiableList(Arrays.asList("diffetc"));
    public static final List<String> balanceReportITKeys = Collections.emptyList();

    /**
     * Moves the fields of first to the front and those of last to the end, each in the given order.
     */
    public static void dealFieldsOrder(List<String> fields, List<String> first, List<String> last) {
        List<String> head = new ArrayList<>();
        List<String> tail = new ArrayList<>();
        // head follows the order of first, not of fields, and entries missing from fields are
        // ignored. Example: fields [a, flcp, diffetc, fentity, b] with the balance lists gives
        // head [fentity, flcp], tail [diffetc] and the result [fentity, flcp, a, b, diffetc].
        first.stream().filter(fields::contains).forEach(head::add);
        // A field named in both lists stays at the front.
        last.stream().filter(f -> fields.contains(f) && !head.contains(f)).forEach(tail::add);
        List<String> mid = new ArrayList<>(fields);
        // removeAll drops every copy, so a repeated head or tail field ends up appearing once.
        mid.removeAll(head);
        mid.removeAll(tail);
        // fields is rewritten in place and must be modifiable.
        fields.clear();
        fields.addAll(head);
        fields.addAll(mid);
        fields.addAll(tail);
    }

    public static List<QFilter> delDetailColumnQFilter(CheckCreateColumnParam param, List<QFilter> filters) {
        List<QFilter> result = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                Column c = param.getColumn(f.getProperty());
                // Filters whose property has no column are kept along with the non-detail ones; a
                // null filter list gives an empty result.
                if (c == null || !c.isDetail()) {
                    result.add(f);
                }
            }
        }
        return result;
    }

    /**
     * The filters on detail columns, renamed to the detail model's field names.
     */
    public static List<QFilter> getDetailColumnQFilter(List<QFilter> filters, Function<String, Column> columnFn) {
        List<QFilter> result = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                Column c = columnFn.apply(f.getProperty());
                if (c != null && c.isDetail()) {
                    // Rebuilt on the column's field key with the same comparison and value.
                    result.add(new QFilter(c.getFieldKey(), f.getCP(), f.getValue()));
                }
            }
        }
        return result;
    }
}
