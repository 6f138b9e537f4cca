/*
 * Background task that deletes chosen elimination records of a scene together with their detail
 * rows. It deserializes the parameter stored under PARAM and checks each record's push status. It
 * deletes the records that may be withdrawn plus every record pointing to them through mainrecord.
 * It then feeds back the serialized CheckResult under "checkResult" for the caller's close
 * callback.
 */
package kd.epm.epdm.formplugin.check.task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.business.check.model.elim.CheckElimEntryParam;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.common.check.enums.CheckElimPushStatusEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.model.CheckResult;

/**
 * Withdraws elimination records with their entries; records pushed or being pushed are kept.
 */
public class RealTimeJobBackEntryHandler extends AbstractTask {
    /**
     * Key under which the serialized parameter arrives; it must match the key the starting helper
     * uses.
     */
    public static final String PARAM = "backparam";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        CheckElimEntryParam param = (CheckElimEntryParam) ObjectSerialUtil.deSerializedBytes((String) map.get(PARAM));
        CheckResult result = CheckResult.of();
        result.addTip(param.getTip());
        // Each scene has its own elimination form, so the form number is looked up per scene.
        String form = CheckDBServiceHelper.getFormNum(param.getSceneId(), CheckMainModelTypeEnum.ELIMINATE);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query(form, "id,number,pushstatus", new QFilter("id", "in", param.getNeedPushElimEntryIds()).toArray())) {
            String status = r.getString("pushstatus");
            // A pushed or pushing record is reported as an error by its number and kept; the other
            // records of the same run are still withdrawn.
            if (CheckElimPushStatusEnum.PUSHED.getStatus().equals(status) || CheckElimPushStatusEnum.PUSHING.getStatus().equals(status)) {
                result.addError(String.format(ResManager.loadKDString("抵销记录%s已推送，不能撤回。", "RealTimeJobBackEntryHandler_0", "epm-epml-formplugin"), r.getString("number")));
            } else {
                ids.add(r.get("id"));
            }
        }
        if (!ids.isEmpty()) {
            // Detail rows pointing at the withdrawn heads through mainrecord are added so heads
            // and details go in one delete call; the filter gets a copy because ids grows inside
            // forEach.
            QueryServiceHelper.query(form, "id", new QFilter("mainrecord", "in", new ArrayList<>(ids)).toArray()).forEach(r -> ids.add(r.get("id")));
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(form), ids.toArray());
        }
        Map<String, Object> data = new LinkedHashMap<>();
        // Errors do not stop the task; they travel back inside the serialized result.
        data.put("checkResult", ObjectSerialUtil.toByteSerialized(result));
        feedbackCustomdata(data);
    }
}
