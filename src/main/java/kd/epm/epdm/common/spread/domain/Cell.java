/*
 * Holds one cell's value and a small map of extra per-cell objects keyed by string.
 */
package kd.epm.epdm.common.spread.domain;

import java.util.HashMap;
import java.util.Map;

/** One cell of a spread sheet: its value and user objects. */
public class Cell {

    private Object value;
    /**
     * Every cell gets its own map. A key set twice keeps the last value, and an unknown key reads
     * as null.
     */
    private final Map<String, Object> userObjects = new HashMap<>(2);

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setUserObject(String key, Object value) {
        userObjects.put(key, value);
    }

    public Object getUserObject(String key) {
        return userObjects.get(key);
    }
}
