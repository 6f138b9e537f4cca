// Stand-in for the maker's shared library: a list F7 with a tree on its left; clicking a node filters the list.
package kd.epm.epbs.formplugin.treelist;

import java.util.EventObject;
import java.util.Map;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;

public abstract class AbstractTreeListF7Plugin extends AbstractListPlugin {

    protected static final String TREE_KEY = "treeviewap";
    private static final String FOCUS = "treelist_focus";

    protected abstract DynamicTreeContext getDynamicTreeContext();

    protected AbstractTreeBuilder getTreeBuilder(DynamicTreeContext context) {
        return new SimpleDynamicTreeBuilder<>(context);
    }

    protected TreeView getTreeView() {
        return getView().getControl(TREE_KEY);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tv = getTreeView();
        if (tv != null) {
            tv.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent evt) {
                    getPageCache().put(FOCUS, String.valueOf(evt.getNodeId()));
                    ((BillList) getView().getControl("billlistap")).refresh();
                }
            });
        }
        ensureTree();
        addClickListeners("btnok");
    }

    /** OK returns the selected rows to the caller. */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            getView().returnDataToParent(getSelectedRows());
            getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ensureTree();
    }

    /** The list is filtered by the tree, so the tree is built first. */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ensureTree();
    }

    /** Builds the tree (once per page) and focuses its root. */
    protected void ensureTree() {
        TreeView tv = getTreeView();
        if (tv != null && AbstractTreeBuilder.getRootWithCache(tv) == null) {
            TreeNode root = getTreeBuilder(getDynamicTreeContext()).buildTree(tv).getRoot();
            tv.focusNode(root);
            getPageCache().put(FOCUS, root.getId());
        }
    }

    /** The clicked (or focused) node's id. */
    public String getFocusNodeId() {
        ensureTree();
        return getPageCache().get(FOCUS);
    }

    /** The data (row values) of a tree node; null when the node is unknown. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getNodeData(String nodeId) {
        TreeNode root = getTreeView() == null ? null : AbstractTreeBuilder.getRootWithCache(getTreeView());
        TreeNode node = root == null || nodeId == null ? null : root.getTreeNode(nodeId);
        return node != null && node.getData() instanceof Map ? (Map<String, Object>) node.getData() : null;
    }
}
