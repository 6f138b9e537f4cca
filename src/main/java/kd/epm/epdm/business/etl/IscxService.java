/*
 * Keeps ETL data flows and their runs as platform records. A flow shares its task's id; deploy
 * writes it disabled, enable switches it on, and only an enabled flow can start a stream. retry
 * and tryTerminate then move a stream between the running and aborted states. Every change is a
 * load, set and save of one record, and the service holds no state.
 */
package kd.epm.epdm.business.etl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epdm.business.etl.vo.iscx.flow.FlowType;
import kd.epm.epdm.common.enums.ETLStatusEnum;

/**
 * Client of the integration service: one data flow (entity iscx_data_flow) per ETL task, keyed by the task id.
 */
public class IscxService {

    public static final String FLOW_ENTITY = "iscx_data_flow";

    /**
     * Disables the task's data flow, trying up to retry times; a task without a flow is left as it is.
     */
    public void disableAnyway(long taskId, int retry) {
        RuntimeException last = null;
        // At least one attempt is made even when retry is 0 or negative; retry 3 means up to three
        // load-and-save attempts.
        for (int i = 0; i < Math.max(retry, 1); i++) {
            try {
                DynamicObject flow = BusinessDataServiceHelper.loadSingle(taskId, FLOW_ENTITY);
                // Saves only when the flow exists and is enabled; otherwise the attempt returns
                // without writing.
                if (flow != null && flow.getBoolean("enable")) {
                    flow.set("enable", false);
                    SaveServiceHelper.save(new DynamicObject[] { flow });
                }
                return;
            } catch (RuntimeException e) {
                last = e;
            }
        }
        // Reached only when every attempt threw; the last failure is rethrown.
        throw last;
    }

    /**
     * Deploys (creates or replaces) the task's data flow, disabled; returns the flow with its "id".
     */
    public Map<String, Object> deploy(long taskId, FlowType type) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "epdm_etl_task");
        if (task == null) {
            throw new IllegalStateException("ETL task " + taskId + " not found");
        }
        // The flow record reuses the task id, so a task has at most one flow and redeploying
        // updates it.
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(taskId, FLOW_ENTITY);
        if (flow == null) {
            flow = BusinessDataServiceHelper.newDynamicObject(FLOW_ENTITY);
            flow.set("id", taskId);
        }
        flow.set("number", task.getString("number"));
        flow.set("type", type.name());
        // Always left disabled: a deployed flow must be enabled before start returns anything but
        // 0.
        flow.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[] { flow });
        Map<String, Object> rs = new HashMap<>(4);
        rs.put("id", taskId);
        rs.put("type", type.name());
        return rs;
    }

    /**
     * Enables the task's deployed data flow.
     */
    public void enable(long taskId) {
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(taskId, FLOW_ENTITY);
        if (flow == null) {
            throw new IllegalStateException("data flow " + taskId + " not deployed");
        }
        flow.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[] { flow });
    }

    /**
     * Entity sources are read through the entity layer, so their flow converts entity data.
     */
    public boolean isNeedConvertEntity(DynamicObject task) {
        return "entity".equals(task.getString("sourcetype"));
    }

    public static final String STREAM_ENTITY = "iscx_data_stream";

    /**
     * Starts a run of the task's enabled data flow.
     *
     * @return the id of the new stream (iscx_data_stream), 0 when the flow is not deployed or not enabled
     */
    public long start(long taskId) {
        return start(taskId, null);
    }

    /**
     * Starts a run with the parameter values given at start ("param_number" -> value); null keeps the task's own.
     */
    public long start(long taskId, Map<?, ?> params) {
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(taskId, FLOW_ENTITY);
        // A missing or disabled flow starts nothing and returns 0, which callers read as not
        // deployed or not enabled.
        if (flow == null || !flow.getBoolean("enable")) {
            return 0L;
        }
        DynamicObject stream = BusinessDataServiceHelper.newDynamicObject(STREAM_ENTITY);
        Date now = new Date();
        // Stream numbers are the flow number plus the start time in milliseconds; for example, T01
        // at 1000 ms gives T01_1000.
        stream.set("number", flow.getString("number") + "_" + now.getTime());
        stream.set("flow", taskId);
        stream.set("state", ETLStatusEnum.RUN_R.getNumber());
        stream.set("createtime", now);
        stream.set("modifytime", now);
        if (params != null) {
            // Copies the map so the caller's map is untouched, and drops any id entry before
            // storing the rest as JSON text; with null params, the field stays unset.
            Map<Object, Object> values = new HashMap<>(params);
            values.remove("id");
            stream.set("params", JSON.toJSONString(values));
        }
        SaveServiceHelper.save(new DynamicObject[] { stream });
        return stream.getLong("id");
    }

    /**
     * Runs a finished stream again.
     *
     * @return false when the stream is unknown or still running
     */
    public boolean retry(long streamId) {
        DynamicObject stream = BusinessDataServiceHelper.loadSingle(streamId, STREAM_ENTITY);
        // A running stream is refused; any other state is set back to RUN_R.
        if (stream == null || ETLStatusEnum.RUN_R.getNumber().equals(stream.getString("state"))) {
            return false;
        }
        setState(stream, ETLStatusEnum.RUN_R);
        return true;
    }

    /**
     * Asks a running stream to stop; it ends aborted.
     */
    public boolean tryTerminate(long streamId) {
        DynamicObject stream = BusinessDataServiceHelper.loadSingle(streamId, STREAM_ENTITY);
        // Only a stream in RUN_R can be stopped; it is then marked RUN_B.
        if (stream == null || !ETLStatusEnum.RUN_R.getNumber().equals(stream.getString("state"))) {
            return false;
        }
        setState(stream, ETLStatusEnum.RUN_B);
        return true;
    }

    private void setState(DynamicObject stream, ETLStatusEnum state) {
        // Each state change also stamps modifytime and saves at once.
        stream.set("state", state.getNumber());
        stream.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[] { stream });
    }
}
