/*
 * Marks every balance row of one import as an initial-period balance, derives its opening balances
 * in both amount sets, and saves all the rows together.
 */
package kd.epm.epdm.business.balance;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Initial-period balances.
 */
public class BalanceInitPeriodHelper {

    /**
     * The balance rows of the import become the initial-period balances: their opening balance is the ending
     * balance less the period's amount.
     */
    public static void saveBalanceInitPeriod(String importLogId) {
        // The import log id must be numeric; Long.valueOf throws NumberFormatException otherwise.
        DynamicObject[] rows = BusinessDataServiceHelper.load("epdm_balance", null,
                new QFilter[]{new QFilter("importlog", "=", Long.valueOf(importLogId))});
        for (DynamicObject row : rows) {
            row.set("initperiod", true);
            // For example, an ending balance of 100 with 30 in the period gives an opening balance
            // of 70. The same rule applies to the fbc amounts below.
            row.set("fbpbalance", row.getBigDecimal("fendingbalance").subtract(row.getBigDecimal("fcurperiod")));
            row.set("fbcbpbalance", row.getBigDecimal("fbcendingbalance").subtract(row.getBigDecimal("fbccurperiod")));
        }
        // An import with no rows saves nothing.
        if (rows.length > 0) {
            SaveServiceHelper.save(rows);
        }
    }
}
