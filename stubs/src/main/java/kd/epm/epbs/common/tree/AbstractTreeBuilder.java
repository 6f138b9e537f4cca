// Stand-in for the maker's shared library: builds a TreeView's tree and keeps its root for the page.
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;

public abstract class AbstractTreeBuilder {

    /** Roots per page and tree key, kept while the page lives. */
    private static final Map<IFormView, Map<String, TreeNode>> ROOTS = new WeakHashMap<>();

    protected TreeNode root;
    protected TreeView treeView;

    /** The tree nodes grouped by parent id. */
    protected abstract Map<String, List<TreeNode>> queryTreeNode();

    /** The id of the node to focus after building; null for none. */
    protected String getFocusTreeId() {
        return null;
    }

    /** Builds the tree, shows it in the control, keeps its root and focuses the focus node. */
    public AbstractTreeBuilder buildTree(TreeView tv) {
        this.treeView = tv;
        Map<String, List<TreeNode>> map = queryTreeNode();
        TreeBuilderUtils.recursionTree(map, this);
        List<TreeNode> tops = new ArrayList<>();
        map.values().forEach(tops::addAll);
        if (tops.size() == 1) {
            root = tops.get(0);
        } else {
            root = new TreeNode("", "root", "root");
            tops.forEach(root::addChild);
        }
        tv.deleteAllNodes();
        tv.addNode(root);
        cacheRoot(tv, root);
        TreeNode focus = getFocusTreeId() == null ? null : root.getTreeNode(getFocusTreeId());
        if (focus != null) {
            tv.focusNode(focus);
        }
        return this;
    }

    public TreeNode getRoot() {
        return root;
    }

    /** Clicks the focus node (or the root when there is none). */
    public void nodeClick() {
        TreeNode node = getFocusTreeId() == null ? null : root.getTreeNode(getFocusTreeId());
        node = node == null ? root : node;
        treeView.treeNodeClick(node.getParentid(), node.getId());
    }

    public static void cacheRoot(TreeView tv, TreeNode root) {
        synchronized (ROOTS) {
            ROOTS.computeIfAbsent(tv.getView(), v -> new HashMap<>()).put(tv.getKey(), root);
        }
    }

    public static TreeNode getRootWithCache(TreeView tv) {
        synchronized (ROOTS) {
            Map<String, TreeNode> roots = ROOTS.get(tv.getView());
            return roots == null ? null : roots.get(tv.getKey());
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends TreeNode> T getRootWithCache(TreeView tv, Class<T> type) {
        return (T) getRootWithCache(tv);
    }

    /** Every node below the given one (depth first), without the node itself. */
    public static List<TreeNode> getAllChildNodes(TreeNode node) {
        List<TreeNode> all = new ArrayList<>();
        if (node != null) {
            node.iterate(Integer.MAX_VALUE, all::add);
            all.remove(0);
        }
        return all;
    }

    /** The ids of every node below the given one, with the node's own id when asked. */
    public static Collection<String> getAllChildNodeIds(TreeNode node, boolean includeSelf) {
        Collection<String> ids = new LinkedHashSet<>();
        if (node == null) {
            return ids;
        }
        if (includeSelf) {
            ids.add(node.getId());
        }
        getAllChildNodes(node).forEach(n -> ids.add(n.getId()));
        return ids;
    }
}
