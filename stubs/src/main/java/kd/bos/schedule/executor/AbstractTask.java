// Host stand-in: a background task (progress and custom data are kept for whoever runs it).
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private volatile int progress;
    private volatile String progressDesc;
    private volatile Map<String, Object> customData;
    private volatile boolean stop;

    public abstract void execute(RequestContext rc, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        this.progress = progress;
        this.progressDesc = desc;
        if (customData != null) {
            this.customData = customData;
        }
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        this.customData = customData;
    }

    public boolean isStop() {
        return stop;
    }

    public void stop() {
        stop = true;
    }

    public int getProgress() {
        return progress;
    }

    public String getProgressDesc() {
        return progressDesc;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
