// Stand-in for the EMR app's data-model service: union (combined) models kept as emr_bizmodel rows.
package kd.epm.epbs.business.mservice;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.EpbsOperationResult;

public final class EmrUnionModelService {

    private EmrUnionModelService() {
    }

    public static void register() {
        DispatchServiceHelper.register("epm.emr.DataModelService.createUnionDataModel", a -> create((Map<?, ?>) a[0]));
        DispatchServiceHelper.register("epm.emr.DataModelService.saveUnionDataModel", a -> save((Map<?, ?>) a[0]));
    }

    /** Creates the union business model {id, number, name, modelId, ...}; its number must be new. */
    static EpbsOperationResult<Long> create(Map<?, ?> m) {
        String number = D.s(m.get("number"));
        if (!Store.query("emr_bizmodel", new QFilter("number", "=", number)).isEmpty()) {
            return EpbsOperationResult.fail(ResManager.loadKDString("业务模型编码已存在：%s", "EmrUnionModelService_0",
                    "epm-epbs-business", number));
        }
        DynamicObject row = Store.newObject("emr_bizmodel");
        row.set("id", D.l(m.get("id")));
        row.set("number", number);
        row.set("name", String.valueOf(m.get("name")));
        row.set("type", "union");
        row.set("model", D.l(m.get("modelId")));
        Store.save(row);
        return EpbsOperationResult.ok(D.l(m.get("id")));
    }

    /** Stores the deployed design of a union model on its business model. */
    static EpbsOperationResult<Long> save(Map<?, ?> m) {
        DynamicObject row = Store.load("emr_bizmodel", D.l(m.get("id")));
        if (row == null) {
            return EpbsOperationResult.fail(ResManager.loadKDString("业务模型不存在。", "EmrUnionModelService_1",
                    "epm-epbs-business"));
        }
        row.set("cube", D.s(m.get("number")));
        Store.save(row);
        return EpbsOperationResult.ok(D.l(m.get("id")));
    }
}
