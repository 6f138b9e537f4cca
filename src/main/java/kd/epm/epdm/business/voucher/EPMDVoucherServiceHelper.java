/*
 * Prepares voucher-list data and filters and starts its export. registerProperty adds an
 * accountname property to the line row type, and dealAccountNameAndAccountingToDy fills it.
 * Head-field filters are rewritten onto line fields. export hands the shown-field map to
 * ExportVoucherService, whose fill step calls back into this class. Several methods only pass
 * through to EPMDBalanceServiceHelper.
 */
package kd.epm.epdm.business.voucher;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.common.collect.Multimap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epdm.business.balance.EPMDBalanceServiceHelper;
import kd.epm.epdm.business.dataperm.BillListServicePermHelper;

/**
 * Voucher list helpers.
 */
public class EPMDVoucherServiceHelper {

    public static void addUserPresetToCol(List<?> listColumns) {
        EPMDBalanceServiceHelper.addUserPresetToCol(listColumns);
    }

    /** Fills accountname with the name of the line's account. */
    public static void dealAccountNameAndAccountingToDy(DynamicObjectCollection rows, IFormView view) {
        // Names are fetched in one call for the account values of all rows; each row then takes
        // the name of its own account.
        Map<String, String> names = EPMDBalanceServiceHelper.accountNames(
                rows.stream().map(r -> r.getString("accountrow")).collect(Collectors.toList()));
        rows.forEach(r -> r.set("accountname", names.get(r.getString("accountrow"))));
    }

    /** Registers accountname on the row type; the select fields always carry the voucher's unique key. */
    public static String registerProperty(DynamicObjectType type, String selectFields) {
        // The property is registered whatever selectFields holds, so accountname can be set on
        // rows of this type later.
        type.registerSimpleProperty(new DynamicSimpleProperty("accountname", String.class, ""));
        if (selectFields == null || selectFields.isEmpty()) {
            // A null or empty field list comes back unchanged, without the key fields.
            return selectFields;
        }
        StringBuilder sb = new StringBuilder(selectFields);
        // Presence is tested by substring, and missing key fields are appended in list order:
        // id,orgrow becomes id,orgrow,numberrow,periodrow.
        EPMDVoucherHelper.filterUniKeyList.stream().filter(k -> !selectFields.contains(k)).forEach(k -> sb.append(',').append(k));
        return sb.toString();
    }

    public static void dealCommonBaseDataFilter(QFilter[] filters) {
        EPMDBalanceServiceHelper.dealCommonBaseDataFilter(filters);
    }

    /** Filters on the voucher's head fields (x) apply to its lines (xrow). */
    public static void dealVoucherrowsFilter(QFilter[] filters) {
        // A null array loops zero times, and null entries are left in place.
        for (int i = 0; filters != null && i < filters.length; i++) {
            QFilter f = filters[i];
            if (f != null && ("number".equals(f.getProperty()) || "billstatus".equals(f.getProperty()))) {
                // The compare type and value are kept and only the property gets the row suffix,
                // so billstatus = v becomes billstatusrow = v; the array is changed in place.
                filters[i] = new QFilter(f.getProperty() + "row", f.getCP(), f.getValue());
            }
        }
    }

    public static void setFilterColumnEntityType() {
        // the filter columns are the fields of the list's own entity
    }

    public static void setDefaultFilterValue(List<FilterColumn> columns) {
        // Only the periodrow column loses its default value.
        columns.stream().filter(c -> "periodrow".equals(c.getFieldName())).forEach(c -> c.setDefaultValue(null));
    }

    public static void setFilterSchemeF7(List<FilterColumn> columns) {
        EPMDBalanceServiceHelper.setFilterSchemeF7(columns);
    }

    /** Exports the list; the file keeps the fields the list showed (oriFieldsMap values) when known. */
    public static void export(BillList billList, boolean isList, DynamicObjectType type, Multimap<String, String> oriFieldsMap) {
        // The permission filter is set on the service before export runs, and null is passed for
        // the group view.
        ExportVoucherService service = new ExportVoucherService(oriFieldsMap);
        BillListServicePermHelper.setPermQfilterExportConfirm(service, DataModelPresetEnum.T_EPM_VOUCHER);
        service.export(billList, EPMDVoucherServiceHelper::dealCommonBaseDataFilter, isList, type, null);
    }

    /**
     * Buttons of the voucher list with their log texts.
     */
    public enum ButtonEnum {
        /**
         * POSTING is the only button; its success tip takes one argument through %1$s.
         */
        POSTING(new MultiLangEnumBridge("过账", "EPMDVoucherServiceHelper_0", "epm-epdm-business"),
                new MultiLangEnumBridge("过账成功，凭证编码：%1$s。", "EPMDVoucherServiceHelper_1", "epm-epdm-business"));

        private final MultiLangEnumBridge buttonName;
        private final MultiLangEnumBridge successTip;

        ButtonEnum(MultiLangEnumBridge buttonName, MultiLangEnumBridge successTip) {
            this.buttonName = buttonName;
            this.successTip = successTip;
        }

        public MultiLangEnumBridge getButtonNameLocale() {
            return buttonName;
        }

        public MultiLangEnumBridge getSuccessTipLocale() {
            return successTip;
        }
    }
}
