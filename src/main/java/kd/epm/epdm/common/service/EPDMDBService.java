/*
 * One shared instance wraps the platform query and delete helpers, so callers reach voucher rows
 * through getVoucher.
 */
package kd.epm.epdm.common.service;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The stores of the ledger data (vouchers).
 */
public class EPDMDBService {
    private static final EPDMDBService VOUCHER = new EPDMDBService();

    public static EPDMDBService getVoucher() {
        return VOUCHER;
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return QueryServiceHelper.query(entity, fields, filters);
    }

    public int delete(String entity, QFilter[] filters) {
        // Returns the count that the delete helper reports. The filter array is passed on
        // unchanged.
        return DeleteServiceHelper.delete(entity, filters);
    }
}
