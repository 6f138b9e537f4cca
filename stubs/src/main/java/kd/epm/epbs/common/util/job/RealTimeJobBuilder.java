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

public class RealTimeJobBuilder {

    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private String jobTitle;
    private String taskClassName;
    private boolean canStop;
    private boolean jobInfoCanStop;
    private boolean showClose;
    private boolean canBackground;

    public RealTimeJobBuilder setCanStop(boolean canStop) {
        this.canStop = canStop;
        return this;
    }

    public RealTimeJobBuilder setJobInfoCanStop(boolean jobInfoCanStop) {
        this.jobInfoCanStop = jobInfoCanStop;
        return this;
    }

    public RealTimeJobBuilder setShowClose(boolean showClose) {
        this.showClose = showClose;
        return this;
    }

    public RealTimeJobBuilder setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
        return this;
    }

    public RealTimeJobBuilder setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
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
        Map<String, Object> data;
        try {
            AbstractTask task = (AbstractTask) Class.forName(taskClassName).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), new HashMap<>(customParams));
            data = task.getCustomData() == null ? new HashMap<>() : task.getCustomData();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        JSONObject info = new JSONObject();
        info.put("data", data);
        info.put("isStop", false);
        Map<String, Object> result = new HashMap<>();
        result.put("taskinfo", info.toJSONString());
        plugin.closedCallBack(new ClosedCallBackEvent(plugin.getView(), callBack.getActionId(), result));
    }
}
