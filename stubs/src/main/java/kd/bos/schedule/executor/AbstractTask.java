// Host stand-in: a background task (progress and custom data are kept for whoever runs it; nothing stops it).
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private volatile Map<String, Object> customData;
    private final List<String> progress = Collections.synchronizedList(new ArrayList<>());

    public abstract void execute(RequestContext rc, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        this.progress.add(progress + " " + desc);
        if (customData != null) {
            this.customData = customData;
        }
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        this.customData = customData;
    }

    public boolean isStop() {
        return false;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    /** The progress fed back so far, one "percent description" a line. */
    public List<String> getProgress() {
        return progress;
    }
}
