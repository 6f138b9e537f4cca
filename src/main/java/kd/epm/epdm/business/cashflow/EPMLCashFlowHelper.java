/*
 * Backs the cash-flow list, mostly by delegating to the balance helper: the empty hooks, the
 * basedata filter rewrite and the period default, here taken from epml_cashflow. Its own parts
 * fill cash-flow item names into rows and export with the preset cash-flow model's permissions. It
 * also keeps the shown row type in the page cache under its entity name. setCacheDynType must have
 * run on the same page cache before getCacheDynType returns a type.
 */
package kd.epm.epdm.business.cashflow;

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
import kd.bos.form.IPageCache;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epdm.business.balance.EPMDBalanceServiceHelper;
import kd.epm.epdm.business.dataperm.BillListServicePermHelper;
import kd.epm.epdm.common.service.ExportBillListService;

/**
 * Cash-flow list helpers; the row-type cache is shared by the ledger lists.
 */
public class EPMLCashFlowHelper {
    private static final String CACHE_DYN_TYPE = "cacheDynType";

    public static void addUserPresetToCol(List<?> listColumns) {
        EPMDBalanceServiceHelper.addUserPresetToCol(listColumns);
    }

    /** Fills cashflowitemname with the name of the row's cash-flow item (epml_cashflowitem). */
    public static void queryNoAliasField(DynamicObjectCollection rows) {
        // Distinct item numbers are looked up in one query. Rows whose item is unknown get a null
        // name.
        List<String> items = rows.stream().map(r -> r.getString("cashflowitem")).distinct().collect(Collectors.toList());
        Map<String, String> names = new HashMap<>();
        for (DynamicObject item : QueryServiceHelper.query("epml_cashflowitem", "number,name",
                new QFilter[]{new QFilter("number", "in", items)})) {
            names.put(item.getString("number"), item.getString("name"));
        }
        rows.forEach(r -> r.set("cashflowitemname", names.get(r.getString("cashflowitem"))));
    }

    public static void convertRefField(DynamicObjectCollection rows) {
        EPMDBalanceServiceHelper.convertRefField(rows);
    }

    public static void dealCommonBaseDataFilter(QFilter[] filters) {
        EPMDBalanceServiceHelper.dealCommonBaseDataFilter(filters);
    }

    public static void initCommonFilterColumnsDefaultValue(List<FilterColumn> columns) {
        // The default is the latest fperiod of the cash-flow rows, not of the balance rows.
        EPMDBalanceServiceHelper.defaultPeriod(columns, "epml_cashflow");
    }

    public static void setFilterColumnEntityType(String entity) {
        // the filter columns are the fields of the list's own entity
    }

    public static void setFilterSchemeF7(List<FilterColumn> columns) {
        EPMDBalanceServiceHelper.setFilterSchemeF7(columns);
    }

    public static void export(BillList billList, Consumer<QFilter[]> filterFn, boolean isList, DynamicObjectType type,
            IFormView groupView) {
        // The subclass fills cashflowitemname on the rows passed to fillShownFields.
        ExportBillListService service = new ExportBillListService() {
            @Override
            protected void fillShownFields(IFormView view, DynamicObjectCollection rows) {
                queryNoAliasField(rows);
            }
        };
        BillListServicePermHelper.setPermQfilterExportConfirm(service, DataModelPresetEnum.T_EPM_CASHFLOW);
        service.export(billList, filterFn, isList, type, groupView);
    }

    public static void setCacheDynType(IPageCache pageCache, DynamicObjectType type) {
        // Only the type's name is cached, because the page cache stores strings.
        pageCache.put(CACHE_DYN_TYPE, type.getName());
    }

    /** The row type of the last shown page; null before any page was shown. */
    public static DynamicObjectType getCacheDynType(IPageCache pageCache) {
        String name = pageCache.get(CACHE_DYN_TYPE);
        // The type is recovered by creating a new object of the named entity, so the cached name
        // must be an entity known to BusinessDataServiceHelper.
        return name == null ? null : BusinessDataServiceHelper.newDynamicObject(name).getDynamicObjectType();
    }
}
