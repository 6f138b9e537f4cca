// Host stand-in: a wizard step change.
package kd.bos.form.control.events;

import java.util.EventObject;

public class StepEvent extends EventObject {
    private final int oldValue;
    private final int value;

    public StepEvent(Object source, int oldValue, int value) {
        super(source);
        this.oldValue = oldValue;
        this.value = value;
    }

    public int getOldValue() {
        return oldValue;
    }

    public int getValue() {
        return value;
    }
}
