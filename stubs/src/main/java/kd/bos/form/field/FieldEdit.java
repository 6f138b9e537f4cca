// Host stand-in: a field control.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.host.HostView;
import kd.bos.host.Out;

public class FieldEdit extends Control {
    private boolean mustInput;
    private LocaleString caption;

    public String getFieldKey() {
        return key;
    }

    public IDataEntityProperty getProperty() {
        return view instanceof HostView ? ((HostView) view).property(key) : null;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
        // Besides keeping the caption, this stub only writes it as a "value" line through Out,
        // unlike the platform's field, which updates the caption shown on the client.
        Out.line("value", key + ".caption " + (caption == null ? null : caption.getLocaleValue()));
    }

    public LocaleString getCaption() {
        return caption;
    }
}
