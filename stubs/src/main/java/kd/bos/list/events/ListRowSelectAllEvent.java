// Host stand-in: the select-all of a list.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowSelectAllEvent extends EventObject {
    public ListRowSelectAllEvent(Object source) {
        super(source);
    }
}
