// Stand-in for the maker's shared library: linking tree nodes and refreshing trees.
package kd.epm.epbs.common.tree;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public final class TreeBuilderUtils {

    private TreeBuilderUtils() {
    }

    /**
     * Hangs every group of nodes under the node whose id is the group's parent id and removes that group from
     * the map, so only the top-level groups stay.
     */
    public static void recursionTree(Map<String, List<TreeNode>> map, AbstractTreeBuilder builder) {
        Map<String, TreeNode> byId = new HashMap<>();
        map.values().forEach(list -> list.forEach(n -> byId.put(n.getId(), n)));
        Set<String> linked = new HashSet<>();
        for (Iterator<Map.Entry<String, List<TreeNode>>> it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, List<TreeNode>> e = it.next();
            TreeNode parent = byId.get(e.getKey());
            if (parent != null && !linked.contains(e.getKey())) {
                e.getValue().forEach(parent::addChild);
                linked.add(e.getKey());
                it.remove();
            }
        }
    }

    /** Focuses the given node of the tree shown in the control. */
    public static void refreshTree(TreeView tv, String focusId) {
        TreeNode root = AbstractTreeBuilder.getRootWithCache(tv);
        if (root != null) {
            TreeNode node = root.getTreeNode(focusId);
            if (node != null) {
                tv.focusNode(node);
            }
        }
    }
}
