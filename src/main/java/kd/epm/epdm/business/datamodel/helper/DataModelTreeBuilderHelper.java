/*
 * Static entry points that the data-model pages use to reach the shared tree builders: one builds
 * a tree into a TreeView control, the other caches that control's root node.
 */
package kd.epm.epdm.business.datamodel.helper;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;

/** Catalog trees of the data-model pages. */
public final class DataModelTreeBuilderHelper {

    /**
     * Static only; no instances.
     */
    private DataModelTreeBuilderHelper() {
    }

    /** Builds the tree of the context's entity rows into the control. */
    public static AbstractTreeBuilder buildTree(DynamicTreeContext context, TreeView treeView) {
        return new SimpleDynamicTreeBuilder<>(context).buildTree(treeView);
    }

    /** Keeps the root of the control's tree for the page. */
    public static void cacheNode(TreeView treeView, TreeNode root) {
        AbstractTreeBuilder.cacheRoot(treeView, root);
    }
}
