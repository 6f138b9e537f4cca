// Stand-in for the maker's shared library: data a plug-in sends to its page's custom control.
package kd.epm.epbs.common.integratedmode;

import java.io.Serializable;

public class PluginCallbackEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String eventName;
    private final Object data;

    public PluginCallbackEvent(String eventName, Object data) {
        this.eventName = eventName;
        this.data = data;
    }

    public String getEventName() {
        return eventName;
    }

    public Object getData() {
        return data;
    }
}
