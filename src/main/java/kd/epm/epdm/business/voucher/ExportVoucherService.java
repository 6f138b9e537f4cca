/*
 * Writes the voucher list to an export file. export starts from the list's filters and narrows
 * them to whole vouchers when rows are selected. It then queries every matching line and fills the
 * shown account names. Before write, it can project the rows onto the recorded shown fields.
 */
package kd.epm.epdm.business.voucher;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;

import com.google.common.collect.Multimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.epdm.common.service.ExportBillListService;
import kd.epm.epdm.common.service.QueryBillListService;

/**
 * Export of voucher lines: a selected row stands for all lines of its voucher.
 */
public class ExportVoucherService extends ExportBillListService {
    private final Multimap<String, String> oriFieldsMap;

    /**
     * With no field map, every queried field is written.
     */
    public ExportVoucherService() {
        this(null);
    }

    public ExportVoucherService(Multimap<String, String> oriFieldsMap) {
        this.oriFieldsMap = oriFieldsMap;
    }

    @Override
    public void export(BillList billList, Consumer<QFilter[]> filterFn, boolean isList, DynamicObjectType type, IFormView groupView) {
        List<QFilter> filters = listFilters(billList, filterFn);
        if (!billList.getSelectedRows().isEmpty()) {
            // The last list filter is dropped and replaced by one that matches every line of the
            // selected vouchers.
            filters.remove(filters.size() - 1);
            // Starting from 1 = 0 makes the or-chain match nothing unless some selected line still
            // has a voucher.
            QFilter vouchers = new QFilter("1", "=", 0);
            for (Object pk : billList.getSelectedRows().getPrimaryKeyValues()) {
                vouchers.or(EPMDVoucherHelper.uniqueFilter(EPMDVoucherHelper.idToFilterMap(pk.toString())));
            }
            filters.add(vouchers);
        }
        QueryBillListService service = query(billList.getEntityId(), filters, null);
        // Rows are read from offset 0 with no practical limit.
        DynamicObjectCollection rows = service.getData(new DynamicObjectCollection(type, null), 0, Integer.MAX_VALUE);
        // Names are filled before any projection so that accountname can be kept by it.
        fillShownFields(billList.getView(), rows);
        if (oriFieldsMap != null && !oriFieldsMap.isEmpty()) {
            DynamicObjectCollection kept = new DynamicObjectCollection(new DynamicObjectType(billList.getEntityId()), null);
            rows.forEach(r -> {
                DynamicObject k = kept.addNew();
                // Each distinct shown field is copied once, in the order it first appears in the
                // map.
                new LinkedHashSet<>(oriFieldsMap.values()).forEach(f -> k.set(f, r.get(f)));
            });
            rows = kept;
        }
        write(billList.getView(), billList.getEntityId(), rows);
    }

    @Override
    protected void fillShownFields(IFormView view, DynamicObjectCollection rows) {
        EPMDVoucherServiceHelper.dealAccountNameAndAccountingToDy(rows, view);
    }
}
