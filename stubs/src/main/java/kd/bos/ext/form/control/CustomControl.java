// Host stand-in: a custom control with its own front end.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;
import kd.bos.host.Out;

public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
        Out.line("custom", key + " " + com.alibaba.fastjson.JSON.toJSONString(data));
    }

    public Object getData() {
        return data;
    }
}
