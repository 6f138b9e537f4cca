// Stand-in for the maker's shared library: the ids of a tree node and the nodes below it.
package kd.epm.epbs.formplugin.treelist;

import java.util.Collection;
import java.util.LinkedHashSet;
import kd.bos.entity.tree.TreeNode;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.util.D;

public final class TreeListSelectedF7Helper {

    private TreeListSelectedF7Helper() {
    }

    /** The focus node and every node below it (the whole tree when nothing is focused). */
    public static Collection<Long> genTreeIdListRange(DynamicTreeContext ctx, TreeNode root, String focusId) {
        return genTreeIdListRange(root, focusId == null ? (root == null ? null : root.getId()) : focusId, true);
    }

    public static Collection<Long> genTreeIdListRange(TreeNode root, String id, boolean withChildren) {
        Collection<Long> ids = new LinkedHashSet<>();
        TreeNode node = root == null || id == null ? null : root.getTreeNode(id);
        if (node == null) {
            return ids;
        }
        ids.add(D.l(node.getId()));
        if (withChildren) {
            AbstractTreeBuilder.getAllChildNodes(node).forEach(n -> ids.add(D.l(n.getId())));
        }
        return ids;
    }
}
