// Host stand-in: a basedata (F7) field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.HostView;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7Listeners = new ArrayList<>();
    private String refEntity;
    private boolean f7Click;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7Listeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7Listeners;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public boolean isF7Click() {
        return f7Click;
    }

    /** Opens the F7 of this field, as the user's click on it does. */
    @Override
    public void click() {
        f7Click = true;
        try {
            ((HostView) view).openF7(this, -1);
        } finally {
            f7Click = false;
        }
    }
}
