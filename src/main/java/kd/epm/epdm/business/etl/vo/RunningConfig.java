/*
 * Pairs a task id with the named parameter values of one run, kept in insertion order, and
 * converts a list of parameter configs into that map.
 */
package kd.epm.epdm.business.etl.vo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A run of an ETL task with its parameter values (parameter number -> value).
 */
public class RunningConfig {
    private Long taskId;
    /**
     * A LinkedHashMap keeps parameters in the order they were added; setParams replaces the whole
     * map.
     */
    private Map<String, Object> params = new LinkedHashMap<>();

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * Parameter configs (maps with "number" and "value") to parameter values.
     */
    public Map<String, Object> listToParams(List<Map<String, Object>> list) {
        // The map is only returned and never stored in params. A missing "number" becomes the key
        // "null" through String.valueOf, a repeated number keeps the later value, and a null list
        // throws.
        Map<String, Object> map = new LinkedHashMap<>();
        list.forEach(item -> map.put(String.valueOf(item.get("number")), item.get("value")));
        return map;
    }
}
