/*
 * Empties an integrated model's table when a clear is confirmed: the listener declares only
 * CONFIRM_CLEAR, runs no checks of its own before the operation, and its actionOp hands the host
 * to IntegratedModeHelper.doDeleteTable.
 */
package kd.epm.epdm.formplugin.integratedmode.oplistener;

import java.util.Collections;
import java.util.List;

import kd.epm.epdm.business.datamodel.oplistener.IIntegratedModelOpListener;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelContext;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelOpEnum;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;

/**
 * 数据引入-支持Vue-清空
 *
 */
public class IntegratedModelClearOpListener implements IIntegratedModelOpListener {


    @Override
    public List<IntegratedModelOpEnum> getSupportedOps() {
        return Collections.singletonList(IntegratedModelOpEnum.CONFIRM_CLEAR);
    }

    @Override
    public void actionOp(IntegratedModelContext ctx) {
        // All of the deletion logic, including which table is removed, lies in doDeleteTable; only
        // the host is passed.
        IntegratedModeHelper.get().doDeleteTable(ctx.getHost());
    }


}
