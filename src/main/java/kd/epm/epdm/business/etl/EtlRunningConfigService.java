/*
 * Starts an ETL run for a task. It stores the given parameter values on the task, starts the
 * task's data flow through IscxService and records a run-status row. The outcome is reported as a
 * RunningStatus code of 200, 404 or 500, with the stream id (0 on failure).
 */
package kd.epm.epdm.business.etl;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.common.enums.ETLStatusEnum;

/**
 * Starts ETL runs: the run's parameter values are kept on the task, then its data flow is started.
 */
public class EtlRunningConfigService {

    public RunningStatus setRunningParams(RunningConfig conf) {
        // A null task id is answered like a missing task, without a lookup.
        DynamicObject task = conf.getTaskId() == null ? null : BusinessDataServiceHelper.loadSingle(conf.getTaskId(), "epdm_etl_task");
        if (task == null) {
            return new RunningStatus(404, ResManager.loadKDString("采集任务不存在", "EtlRunningConfigService_0", "epm-epdm-business"), 0L);
        }
        Map<String, Object> params = conf.getParams();
        for (DynamicObject p : task.getDynamicObjectCollection("params")) {
            String number = p.getString("param_number");
            // Only parameters named in the map are touched; the others keep their stored values,
            // and a null value clears the stored one.
            if (params.containsKey(number)) {
                Object v = params.get(number);
                p.set("param_value", v == null ? null : v.toString());
            }
        }
        // Saved before start, which is given no parameter map; the values stay saved even when the
        // start fails below.
        SaveServiceHelper.save(new DynamicObject[]{task});
        long streamId = new IscxService().start(conf.getTaskId());
        if (streamId == 0L) {
            return new RunningStatus(500, ResManager.loadKDString("采集任务未部署或未启用", "EtlRunningConfigService_1", "epm-epdm-business"), 0L);
        }
        // the run-status row that the ETL list's start writes, so the run shows in the run-status lists
        DynamicObject state = BusinessDataServiceHelper.newDynamicObject("epdm_etl_running_status");
        state.set("task", conf.getTaskId());
        // deployid holds the new stream's id.
        state.set("deployid", streamId);
        state.set("status", ETLStatusEnum.Running.getNumber());
        state.set("creater", UserUtils.getUserId());
        state.set("modifier", UserUtils.getUserId());
        state.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{state});
        return new RunningStatus(200, "", streamId);
    }
}
