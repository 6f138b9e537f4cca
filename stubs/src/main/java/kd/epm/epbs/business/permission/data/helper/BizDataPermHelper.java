// Stand-in for the maker's shared library: the tree nodes a user may see (by the rows of the permission page).
package kd.epm.epbs.business.permission.data.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.entity.tree.TreeNode;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.service.BizDataPermService;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;

public final class BizDataPermHelper {

    private BizDataPermHelper() {
    }

    /**
     * The nodes of the context's tree, grouped by parent id. When permission rows name the tree's entity, only the
     * granted nodes, their ancestors and their descendants are kept.
     */
    public static Map<String, List<TreeNode>> createTreeNode(BizTreeListPermContext context) {
        DynamicTreeContext tree = context.getTreeContext() != null ? context.getTreeContext()
                : new DynamicTreeContext(context.getBizEntity());
        Map<String, List<TreeNode>> map = new Nodes(tree).nodes();
        Set<Long> granted = BizDataPermService.INSTANCE.getPermMembers(null, null, context.getBizEntity(),
                context.getPermType());
        if (granted == null) {
            return map;
        }
        Map<String, String> parents = new HashMap<>();
        map.values().forEach(l -> l.forEach(n -> parents.put(n.getId(), n.getParentid())));
        Set<String> ids = granted.stream().map(String::valueOf).collect(Collectors.toSet());
        Set<String> keep = new HashSet<>();
        for (String id : parents.keySet()) {
            for (String p = id; p != null && !p.isEmpty(); p = parents.get(p)) {
                if (ids.contains(p)) {
                    keep.add(id);
                    break;
                }
            }
            if (ids.contains(id)) {
                for (String p = id; p != null && !p.isEmpty(); p = parents.get(p)) {
                    keep.add(p);
                }
            }
        }
        Map<String, List<TreeNode>> result = new LinkedHashMap<>();
        map.forEach((parent, nodes) -> {
            List<TreeNode> kept = nodes.stream().filter(n -> keep.contains(n.getId())).collect(Collectors.toList());
            if (!kept.isEmpty()) {
                result.put(parent, kept);
            }
        });
        return result;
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
