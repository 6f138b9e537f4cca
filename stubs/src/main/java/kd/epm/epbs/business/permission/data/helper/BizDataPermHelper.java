// Stand-in for the maker's shared library: the tree nodes a user may see (every node: no data permission is set up here).
package kd.epm.epbs.business.permission.data.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.entity.tree.TreeNode;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;

public final class BizDataPermHelper {

    private BizDataPermHelper() {
    }

    /** The nodes of the context's tree, grouped by parent id. */
    public static Map<String, List<TreeNode>> createTreeNode(BizTreeListPermContext context) {
        DynamicTreeContext tree = context.getTreeContext() != null ? context.getTreeContext()
                : new DynamicTreeContext(context.getBizEntity());
        return new Nodes(tree).nodes();
    }

    private static final class Nodes extends SimpleDynamicTreeBuilder<DynamicTreeContext> {

        Nodes(DynamicTreeContext cxt) {
            super(cxt);
        }

        Map<String, List<TreeNode>> nodes() {
            Map<String, List<TreeNode>> map = queryTreeNode();
            return map == null ? new LinkedHashMap<>() : map;
        }
    }
}
