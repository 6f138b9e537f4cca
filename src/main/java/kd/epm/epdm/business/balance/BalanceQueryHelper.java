/*
 * Exports a data model's balance list through ExportBillListService, with that model's data
 * permissions set on the service first.
 */
package kd.epm.epdm.business.balance;

import java.util.function.Consumer;

import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.epdm.business.dataperm.BillListServicePermHelper;
import kd.epm.epdm.common.service.ExportBillListService;

/**
 * Balance queries of a data model.
 */
public class BalanceQueryHelper {

    public static void export(BillList billList, Long dataModelId, Consumer<QFilter[]> filterFn) {
        ExportBillListService service = new ExportBillListService();
        // The permission filters are set before export, so the exported rows respect them.
        BillListServicePermHelper.setPermQfilterExportConfirm(service, dataModelId, billList.getEntityId());
        service.export(billList, filterFn, false, null, null);
    }
}
