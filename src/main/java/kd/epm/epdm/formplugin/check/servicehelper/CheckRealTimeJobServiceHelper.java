/*
 * Opens the real-time job form for three check tasks and reads their results back. Each create
 * method passes start a title, the handler's class name and that handler's parameter key. start
 * serializes the parameter object into the job's custom params, where the handler deserializes it
 * under the same key. The result returns through a CloseCallBack named by actionId, and
 * getTaskInfoData unpacks its return data.
 */
package kd.epm.epdm.formplugin.check.servicehelper;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epdm.business.check.model.elim.CheckElimEntryParam;
import kd.epm.epdm.business.check.model.elim.CheckElimParam;
import kd.epm.epdm.business.check.model.record.CheckParam;
import kd.epm.epdm.formplugin.check.task.RealTimeJobBalanceHandler;
import kd.epm.epdm.formplugin.check.task.RealTimeJobBackEntryHandler;
import kd.epm.epdm.formplugin.check.task.RealTimeJobElimHandler;

/**
 * Starts the check background jobs; each returns its result to the plug-in's closedCallBack.
 */
public class CheckRealTimeJobServiceHelper {

    public static void createBalanceTask(AbstractFormPlugin plugin, CheckParam param, String actionId) {
        start(plugin, ResManager.loadKDString("余额计算", "CheckRealTimeJobServiceHelper_0", "epm-epml-formplugin"),
                RealTimeJobBalanceHandler.class.getName(), RealTimeJobBalanceHandler.PARAM_CHECKPARAM, param, actionId);
    }

    public static void createElimTask(AbstractFormPlugin plugin, CheckElimParam param, String actionId) {
        start(plugin, ResManager.loadKDString("生成抵销", "CheckRealTimeJobServiceHelper_1", "epm-epml-formplugin"),
                RealTimeJobElimHandler.class.getName(), RealTimeJobElimHandler.PARAM, param, actionId);
    }

    public static void createBackEntryTask(AbstractFormPlugin plugin, CheckElimEntryParam param, String actionId) {
        start(plugin, ResManager.loadKDString("撤回抵销", "CheckRealTimeJobServiceHelper_2", "epm-epml-formplugin"),
                RealTimeJobBackEntryHandler.class.getName(), RealTimeJobBackEntryHandler.PARAM, param, actionId);
    }

    /**
     * paramKey must be the constant the handler reads, or the handler gets null; param must be
     * serializable by ObjectSerialUtil.
     */
    private static void start(AbstractFormPlugin plugin, String title, String taskClass, String paramKey, Object param, String actionId) {
        // The job can be stopped, closed and sent to the background; the CloseCallBack sends the
        // close event to the plug-in with actionId, so the plug-in can tell the tasks apart.
        new RealTimeJobBuilder().setCanStop(true).setJobInfoCanStop(true).setShowClose(true).setCanBackground(true)
                .setJobTitle(title).setTaskClassName(taskClass)
                .addCustomParams(paramKey, ObjectSerialUtil.toByteSerialized(param))
                .showForm(plugin, new CloseCallBack(plugin, actionId));
    }

    /**
     * The "data" object of the job's task info, or null.
     */
    public static JSONObject getTaskInfoData(Map<String, Object> returnData) {
        // Null return data and a missing "taskinfo" entry both give null.
        Object taskInfo = returnData == null ? null : returnData.get("taskinfo");
        if (taskInfo == null) {
            return null;
        }
        // taskinfo is parsed from its string form; a null parse result also gives null.
        JSONObject json = JSONObject.parseObject(taskInfo.toString());
        return json == null ? null : json.getJSONObject("data");
    }
}
