// Host stand-in: a label.
package kd.bos.form.control;

import kd.bos.host.Out;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        // Besides keeping the text, this stub only writes it as a "value" line through Out, unlike
        // the platform's Label, which updates the text shown on the client.
        Out.line("value", key + " " + text);
    }
}
