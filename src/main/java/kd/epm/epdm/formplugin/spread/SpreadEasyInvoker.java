/*
 * Turns spread-control method calls into maps of method name and argument list, and sends them to
 * the client through the proxy under the spread key. Outside batch mode, each call is sent as soon
 * as it is made. In batch mode, calls build up until startToInvoke sends them as one action.
 */
package kd.epm.epdm.formplugin.spread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

/** Collects spread-control method calls and sends them to the client, one by one or as a batch. */
public class SpreadEasyInvoker {

    private final IClientViewProxy proxy;
    private final String spreadKey;
    /**
     * False by default, so each call is sent on its own.
     */
    private boolean batch;
    private final List<Map<String, Object>> calls = new ArrayList<>();

    public SpreadEasyInvoker(IClientViewProxy proxy, String spreadKey) {
        this.proxy = proxy;
        this.spreadKey = spreadKey;
    }

    /**
     * Turning batching off does not flush pending calls; they go out together with the next call
     * or with startToInvoke.
     */
    public void setBatch(boolean batch) {
        this.batch = batch;
    }

    public void setSpan(int row, int col, int rowCount, int colCount) {
        call("setSpan", row, col, rowCount, colCount);
    }

    public void updataValue(int row, int col, Object value) {
        call("updataValue", row, col, value);
    }

    public void setColumnsWidth(int col, int width) {
        call("setColumnsWidth", col, width);
    }

    public void setF7TypeCell(int row, int col, int rowCount, int colCount, int f7Type, int mulSelect) {
        call("setF7TypeCell", row, col, rowCount, colCount, f7Type, mulSelect);
    }

    public void setFrozenSheet(int row, int col, int trailingRow, int trailingCol, String color, int sheet) {
        call("setFrozenSheet", row, col, trailingRow, trailingCol, color, sheet);
    }

    public void setStyle(int row, int col, int rowCount, int colCount, Map<String, Object> style) {
        call("setStyle", row, col, rowCount, colCount, style);
    }

    public void lockCell(int row, int col, int rowCount, int colCount) {
        call("lockCell", row, col, rowCount, colCount);
    }

    /** Sends the collected calls of a batch. */
    public void startToInvoke() {
        if (!calls.isEmpty()) {
            // The list is copied before it is cleared, so the action that was sent keeps its
            // calls.
            proxy.addAction(spreadKey, new ArrayList<>(calls));
            calls.clear();
        }
    }

    private void call(String method, Object... args) {
        Map<String, Object> c = new HashMap<>(2);
        c.put("method", method);
        // The arguments keep their order, as in setSpan(0, 0, 1, 3), which sends [0, 0, 1, 3].
        c.put("args", Arrays.asList(args));
        calls.add(c);
        if (!batch) {
            startToInvoke();
        }
    }
}
