// Host stand-in: a tree control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.host.Out;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> nodeCheckListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final Map<String, TreeNode> nodes = new HashMap<>();
    private boolean rootVisible = true;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        nodeClickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        nodeCheckListeners.add(listener);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public boolean isRootVisible() {
        return rootVisible;
    }

    public void addNode(TreeNode node) {
        put(node);
        print(node, "");
    }

    private void print(TreeNode node, String indent) {
        Out.line("tree", key + " " + indent + node.getId() + " " + node.getText());
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                print(child, indent + "  ");
            }
        }
    }

    private void put(TreeNode node) {
        nodes.put(node.getId(), node);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                put(child);
            }
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
        treeState.getCheckedNodeIds().clear();
    }

    /**
     * The body is empty in this stub, so no node is ever expanded, unlike the platform's tree,
     * which expands that node on the client.
     */
    public void expand(String nodeId) {
    }

    public void focusNode(TreeNode node) {
        put(node);
        focus(node.getParentid(), node.getId(), node);
        Out.line("tree", key + " focus " + node.getId() + " " + node.getText());
    }

    /** Focuses the node and runs the node click listeners. */
    public void treeNodeClick(String parentId, String nodeId) {
        focus(parentId, nodeId, nodes.get(nodeId));
        for (TreeNodeClickListener l : new ArrayList<>(nodeClickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    private void focus(String parentId, String nodeId, TreeNode node) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", nodeId);
        map.put("parentid", parentId);
        if (node != null) {
            map.put("text", node.getText());
            map.put("data", node.getData());
        }
        treeState.setFocusNode(nodeId, map);
    }

    /** Checks the nodes without firing the check listeners. */
    public void checkNodes(List<String> nodeIds) {
        treeState.getCheckedNodeIds().addAll(nodeIds);
    }

    /** Toggles the node's check and runs the node check listeners. */
    public void treeNodeCheck(String nodeId) {
        if (!treeState.getCheckedNodeIds().remove(nodeId)) {
            treeState.getCheckedNodeIds().add(nodeId);
        }
        for (TreeNodeCheckListener l : new ArrayList<>(nodeCheckListeners)) {
            l.treeNodeCheck(new TreeNodeCheckEvent(this, nodeId));
        }
    }

    public TreeNode getNode(String nodeId) {
        return nodes.get(nodeId);
    }
}
