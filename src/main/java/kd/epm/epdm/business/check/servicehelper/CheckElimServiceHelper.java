/*
 * Serves elimination work of a check scenario: a per-scenario cache of which check templates are
 * assigned to each elimination plan, the creation of a collection task from the elimination model
 * to an org structure plan's model, and the start of that task for chosen records. Records are
 * marked as pushing before the start and as failed if the start is refused.
 */
package kd.epm.epdm.business.check.servicehelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.ddl.MainModelRouteBean;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.etl.EtlRunningConfigService;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.common.check.enums.CheckElimPushStatusEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.enums.ElimReportTypeEnum;
import kd.epm.epdm.common.enums.ETLTargetTypeEnum;

/**
 * Elimination services: the assignment of check templates to elimination plans, the collection
 * tasks that push elimination entries to the plan's model.
 */
public class CheckElimServiceHelper {
    /**
     * Lives as long as the JVM and is filled lazily per scenario; only clearElimAssignCache
     * removes an entry, and ConcurrentHashMap rejects a null scenario id.
     */
    private static final Map<Long, Map<Long, Set<Long>>> ASSIGN_CACHE = new ConcurrentHashMap<>();

    /**
     * Elimination plan id -> the check templates assigned to it in the scenario (cached).
     */
    public static Map<Long, Set<Long>> getElimAssign(Long scenarioId) {
        // The returned map is the cached one itself, so a caller that changes it changes what
        // every later caller sees. A scenario with no assignment rows caches an empty map.
        return ASSIGN_CACHE.computeIfAbsent(scenarioId, s -> {
            Map<Long, Set<Long>> map = new HashMap<>();
            QueryServiceHelper.query("epml_elimassign", "elimplan,checktmpl", new QFilter("checkscene", "=", s).toArray())
                    .forEach(r -> map.computeIfAbsent(r.getLong("elimplan"), k -> new HashSet<>()).add(r.getLong("checktmpl")));
            return map;
        });
    }

    public static void clearElimAssignCache(Long scenarioId) {
        // Needed after assignments change; until then getElimAssign keeps returning the map built
        // on first use.
        ASSIGN_CACHE.remove(scenarioId);
    }

    /**
     * Creates a collection task from the scenario's elimination model to the entries of the plan's
     * model, with no mapping yet.
     */
    public static EPDMDataResponse<Long> createEmptyEntryEtlTask(Long scenarioId, Long orgStructPlanId, String number, Object name) {
        MainModelRouteBean route = CheckSceneServiceHelper.loadSceneRoute(scenarioId).getElimRouteBean();
        OrgStructPlan plan = OrgStructPlanHelper.getOrgStruct(orgStructPlanId);
        // An unset elimination model comes back as the shared EMPTYROUTE, so an identity test is
        // enough; this check runs first, so it wins when the plan is missing too.
        if (route == MainModelRouteBean.EMPTYROUTE) {
            return EPDMDataResponse.fail(ResManager.loadKDString("情景未配置抵销模型", "CheckElimServiceHelper_0", "epm-epdm-business"));
        }
        if (plan == null) {
            return EPDMDataResponse.fail(ResManager.loadKDString("请选择组织架构方案", "CheckElimServiceHelper_1", "epm-epdm-business"));
        }
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("epdm_etl_task");
        task.set("number", number);
        task.set("name", name);
        // The source is the ETL id of the elimination data model, or 0 when the preset map has
        // none.
        task.set("datamodesrc", route.getIscDataModelId());
        task.set("tartype", ETLTargetTypeEnum.ENTRIES.getNumber());
        task.set("modeltar", plan.getModelId());
        SaveServiceHelper.save(new DynamicObject[]{task});
        // The saved task's primary key is returned as the response data.
        return EPDMDataResponse.success((Long) task.getPkValue());
    }

    /**
     * Starts the collection task for the records with the preset parameters filled and marks the
     * records as being pushed under a new batch number.
     */
    public static void pushEntryEtlTask(Long scenarioId, Long orgStructPlanId, String periodNumber, Long taskId,
                                        Set<Long> elimRecordIds, Map<String, Object> params) {
        // The batch number is the current time in milliseconds, so two pushes in the same
        // millisecond share one.
        String batchNo = String.valueOf(System.currentTimeMillis());
        Map<String, Object> values = new HashMap<>(params);
        // These are put after params is copied, so the presets override caller entries with the
        // same key.
        values.put("fperiod_eq", periodNumber);
        values.put("forgstructplanid_eq", String.valueOf(orgStructPlanId));
        values.put("fbatchno_eq", batchNo);
        values.put("fpushstatus_eq", CheckElimPushStatusEnum.PUSHING.getStatus());
        values.put("freporttype_eq", ElimReportTypeEnum.DETAIL.getType());
        Map<String, Object> fields = new HashMap<>();
        fields.put("pushstatus", CheckElimPushStatusEnum.PUSHING.getStatus());
        fields.put("elttask", taskId);
        fields.put("fbatchno", batchNo);
        // Null when params has no process entry.
        fields.put("process", params.get("process"));
        CheckBizModelMultParam model = new CheckBizModelMultParam(scenarioId, CheckMainModelTypeEnum.ELIMINATE);
        CheckDBServiceHelper.update(model, fields, new QFilter("id", "in", elimRecordIds));
        // Rows whose mainrecord points at the chosen records are marked too, and all of it happens
        // before the task starts.
        CheckDBServiceHelper.update(model, fields, new QFilter("mainrecord", "in", elimRecordIds));
        RunningConfig conf = new RunningConfig();
        conf.setTaskId(taskId);
        // Each parameter config item gets as its value the entry of values named by its number;
        // for example, fperiod_eq gets periodNumber, and items with no matching entry get null.
        List<Map<String, Object>> list = EPDMETLTaskHelper.getParamConfigById(taskId, item -> ((Map) item).put("value", values.get(((Map) item).get("number"))));
        conf.setParams(conf.listToParams(list));
        RunningStatus status = new EtlRunningConfigService().setRunningParams(conf);
        // On any code other than 200, both row sets are set to PUSHERROR with the same task, batch
        // and process values, and then the status message is thrown as KDBizException.
        if (status.getCode() != 200) {
            fields.put("pushstatus", CheckElimPushStatusEnum.PUSHERROR.getStatus());
            CheckDBServiceHelper.update(model, fields, new QFilter("id", "in", elimRecordIds));
            CheckDBServiceHelper.update(model, fields, new QFilter("mainrecord", "in", elimRecordIds));
            throw new KDBizException(status.getMessage());
        }
    }
}
