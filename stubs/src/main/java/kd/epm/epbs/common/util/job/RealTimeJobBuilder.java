// Stand-in for the maker's shared library: runs a background task class in this process and returns its result to the plug-in.
package kd.epm.epbs.common.util.job;

import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.executor.AbstractTask;

/** The job page's display options (title, stop, close, background) change nothing here. */
public class RealTimeJobBuilder {

    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private String taskClassName;

    public RealTimeJobBuilder setCanStop(boolean canStop) {
        return this;
    }

    public RealTimeJobBuilder setJobInfoCanStop(boolean jobInfoCanStop) {
        return this;
    }

    public RealTimeJobBuilder setShowClose(boolean showClose) {
        return this;
    }

    public RealTimeJobBuilder setCanBackground(boolean canBackground) {
        return this;
    }

    public RealTimeJobBuilder setJobTitle(String jobTitle) {
        return this;
    }

    public RealTimeJobBuilder setTaskClassName(String taskClassName) {
        this.taskClassName = taskClassName;
        return this;
    }

    public RealTimeJobBuilder addCustomParams(String key, Object value) {
        customParams.put(key, value);
        return this;
    }

    /**
     * Runs the task now and gives the plug-in's closedCallBack the result as the job page would:
     * {"taskinfo": JSON text of {"data": custom data the task fed back, "isStop": false}}.
     */
    public void showForm(AbstractFormPlugin plugin, CloseCallBack callBack) {
        AbstractTask task = run(taskClassName, new HashMap<>(customParams));
        Map<String, Object> data = task.getCustomData() == null ? new HashMap<>() : task.getCustomData();
        JSONObject info = new JSONObject();
        info.put("data", data);
        info.put("isStop", false);
        Map<String, Object> result = new HashMap<>();
        result.put("taskinfo", info.toJSONString());
        plugin.closedCallBack(new ClosedCallBackEvent(plugin.getView(), callBack.getActionId(), result));
    }

    /** Runs the task class with its parameters in this process, as the job service would; returns the finished task. */
    public static AbstractTask run(String taskClassName, Map<String, Object> params) {
        try {
            AbstractTask task = (AbstractTask) Class.forName(taskClassName).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), params);
            return task;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
