// Stand-in for the maker's shared library: data sent to the integrated-model page, answering one request.
package kd.epm.epbs.common.integratedmode;

import java.io.Serializable;

public class EpdmPluginCallbackEvent<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String eventName;
    private final T data;
    private final String primaryKey;

    public EpdmPluginCallbackEvent(String eventName, T data) {
        this(eventName, data, null);
    }

    public EpdmPluginCallbackEvent(String eventName, T data, String primaryKey) {
        this.eventName = eventName;
        this.data = data;
        this.primaryKey = primaryKey;
    }

    public String getEventName() {
        return eventName;
    }

    public T getData() {
        return data;
    }

    /** The key of the request this answers. */
    public String getPrimaryKey() {
        return primaryKey;
    }
}
