// Host stand-in: the state of a tree control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TreeState {
    private String focusNodeId;
    private Map<String, Object> focusNode = new HashMap<>();

    public String getFocusNodeId() {
        return focusNodeId;
    }

    public Map<String, Object> getFocusNode() {
        return focusNode;
    }

    public void setFocusNode(String id, Map<String, Object> node) {
        this.focusNodeId = id;
        this.focusNode = node;
    }

    private final List<String> checkedNodeIds = new ArrayList<>();

    public List<String> getCheckedNodeIds() {
        return checkedNodeIds;
    }
}
