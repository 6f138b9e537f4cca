// Stand-in for the maker's shared library: keeps a deployment version of an integrated model.
package kd.epm.epbs.business.integratedmode;

import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.util.JSONUtils;

public final class IntegratedModeDeployManageHelper {

    private IntegratedModeDeployManageHelper() {
    }

    /** Saves the design as a new version (epdm_dm_deploy_manage) of its data model. */
    public static void deploy(UiData data) {
        List<DynamicObject> dms = Store.query(IntegratedModeUtils.DM, new QFilter("number", "=", data.getNumber()));
        DynamicObject row = Store.newObject(IntegratedModeUtils.DEPLOY);
        row.set("number", data.getNumber() + "_" + System.currentTimeMillis());
        row.set("name", data.getName());
        row.set("linkedmodelid", dms.isEmpty() ? 0L : dms.get(0).getLong("id"));
        row.set("content", JSONUtils.toString(data));
        row.set("createtime", new Date());
        Store.save(row);
    }
}
