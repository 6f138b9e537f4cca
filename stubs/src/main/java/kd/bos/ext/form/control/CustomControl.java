// Host stand-in: a custom control with its own front end.
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.bos.host.Out;

public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
        Out.line("custom", key + " " + JSON.toJSONString(data));
    }

    public Object getData() {
        return data;
    }
}
