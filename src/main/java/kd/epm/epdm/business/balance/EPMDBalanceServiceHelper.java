/*
 * Backs the balance list. It fills account names into rows, rewrites basedata number filters to
 * plain member numbers, defaults the period filter and exports. Several hooks are empty because
 * the list holds plain member numbers of its own entity. The export subclass fills accountname
 * through addAccountNameToDy on the rows it is given. The cash-flow helper reuses defaultPeriod,
 * dealCommonBaseDataFilter and the empty hooks.
 */
package kd.epm.epdm.business.balance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epdm.business.dataperm.BillListServicePermHelper;
import kd.epm.epdm.common.service.ExportBillListService;

/**
 * Balance list helpers.
 */
public class EPMDBalanceServiceHelper {

    public static void addUserPresetToCol(List<?> listColumns) {
        // the list shows the preset model's own fields; users add none
    }

    /** Fills the property with the name of the row's account (bd_accountview, by number). */
    public static void addAccountNameToDy(DynamicObjectCollection rows, String prop) {
        // One query fetches the names of all the accounts. A row whose account is not found gets
        // null.
        Map<String, String> names = accountNames(rows.stream().map(r -> r.getString("faccount")).collect(Collectors.toList()));
        rows.forEach(r -> r.set(prop, names.get(r.getString("faccount"))));
    }

    public static Map<String, String> accountNames(List<String> numbers) {
        Map<String, String> names = new HashMap<>();
        for (DynamicObject a : QueryServiceHelper.query("bd_accountview", "number,name",
                new QFilter[]{new QFilter("number", "in", numbers.stream().distinct().collect(Collectors.toList()))})) {
            names.put(a.getString("number"), a.getString("name"));
        }
        return names;
    }

    public static void convertRefField(DynamicObjectCollection rows) {
        // dimension members are kept as their numbers: nothing to convert
    }

    /** Filters on a basedata's number (x.number) become filters on the stored member number (x). */
    public static void dealCommonBaseDataFilter(QFilter[] filters) {
        for (int i = 0; filters != null && i < filters.length; i++) {
            QFilter f = filters[i];
            if (f != null && f.getProperty() != null && f.getProperty().endsWith(".number")) {
                // Seven characters is the length of ".number", so "org.number" becomes "org" with
                // the same compare and value. The array is changed in place; null entries and
                // other properties stay as they are.
                filters[i] = new QFilter(f.getProperty().substring(0, f.getProperty().length() - 7), f.getCP(), f.getValue());
            }
        }
    }

    public static void initCommonFilterColumnsDefaultValue(List<FilterColumn> columns) {
        defaultPeriod(columns, "epdm_balance");
    }

    /** The period column defaults to the latest period of the entity's rows. */
    public static void defaultPeriod(List<FilterColumn> columns, String entity) {
        // One row sorted by fperiod descending gives the latest period. With no rows, no default
        // is set.
        DynamicObjectCollection last = QueryServiceHelper.query(entity, "fperiod", new QFilter[0], "fperiod desc", 1);
        columns.stream().filter(c -> "fperiod".equals(c.getFieldName()) && !last.isEmpty())
                .forEach(c -> c.setDefaultValue(last.get(0).getString("fperiod")));
    }

    public static void setFilterColumnEntityType() {
        // the filter columns are the fields of the list's own entity
    }

    public static void setFilterSchemeF7(List<FilterColumn> columns) {
        // scheme filters use the same plain member numbers as the common filters
    }

    public static void export(BillList billList, Consumer<QFilter[]> filterFn, boolean isList, DynamicObjectType type,
            IFormView groupView) {
        // The anonymous subclass supplies fillShownFields, which fills accountname on the rows
        // passed to it.
        ExportBillListService service = new ExportBillListService() {
            @Override
            protected void fillShownFields(IFormView view, DynamicObjectCollection rows) {
                addAccountNameToDy(rows, "accountname");
            }
        };
        // Permission filters come from the preset balance model.
        BillListServicePermHelper.setPermQfilterExportConfirm(service, DataModelPresetEnum.T_EPM_BALANCE);
        service.export(billList, filterFn, isList, type, groupView);
    }

    /** The source type of a balance row; null when the row is gone. */
    public static EPMDBalanceConstant.SourceType getBalaceSourceType(Object pk) {
        DynamicObject row = QueryServiceHelper.queryOne("epdm_balance", "sourcetype", new QFilter[]{new QFilter("id", "=", pk)});
        String type = row == null ? null : row.getString("sourcetype");
        // An empty or missing source type gives null. Any other text must be a SourceType constant
        // name, or valueOf throws IllegalArgumentException.
        return type == null || type.isEmpty() ? null : EPMDBalanceConstant.SourceType.valueOf(type);
    }

    /** Balance lists are grouped when group fields are configured (epml_balance_groupfield). */
    public static boolean isEpmlBalanceListGroup() {
        // Any row at all in epml_balance_groupfield turns grouping on.
        return QueryServiceHelper.exists("epml_balance_groupfield", new QFilter[0]);
    }
}
