// Stand-in for the maker's shared library: a tree node built under data permission.
package kd.epm.epbs.common.tree;

import kd.bos.entity.tree.TreeNode;

public class PermTreeNode extends TreeNode {

    public PermTreeNode() {
    }

    public PermTreeNode(String parentId, String id, String text, Object data) {
        super(parentId, id, text, data);
    }
}
