// Host stand-in: an html control.
package kd.bos.form.control;

import kd.bos.host.Out;

public class Html extends Control {
    public void setConent(String content) {
        // This stub only writes the control key and content as a "value" line through Out, unlike
        // the platform's Html control, which sends the content to the client.
        Out.line("value", key + " " + content);
    }
}
