// Stand-in for the maker's shared library: searching the nodes of a left tree by text.
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;

public interface LeftTreeSearch {

    IFormView getView();

    /** Focuses the first node whose text contains the text; tells when none does. */
    default void leftSearch(TreeView tv, String text) {
        getView().getPageCache().put("leftsearch_" + tv.getKey(), text == null ? "" : text);
        getView().getPageCache().put("leftsearch_index_" + tv.getKey(), "-1");
        leftSearchNext(tv, tv.getKey());
    }

    /** Focuses the next node (the previous one for searchbefore) that matches the last search of the tree. */
    default void leftSearchNext(TreeView tv, String key) {
        String text = getView().getPageCache().get("leftsearch_" + tv.getKey());
        TreeNode root = AbstractTreeBuilder.getRootWithCache(tv);
        List<TreeNode> hits = new ArrayList<>();
        if (root != null && text != null && !text.isEmpty()) {
            root.iterate(Integer.MAX_VALUE, n -> {
                if (n.getText() != null && n.getText().contains(text)) {
                    hits.add(n);
                }
            });
        }
        if (hits.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("未找到匹配的节点。",
                    "LeftTreeSearch_0", "epm-epbs-common"));
            return;
        }
        String last = getView().getPageCache().get("leftsearch_index_" + tv.getKey());
        int index = (last == null ? -1 : Integer.parseInt(last)) + ("searchbefore".equals(key) ? -1 : 1);
        index = index >= hits.size() ? 0 : index < 0 ? hits.size() - 1 : index;
        getView().getPageCache().put("leftsearch_index_" + tv.getKey(), String.valueOf(index));
        tv.focusNode(hits.get(index));
        tv.treeNodeClick(hits.get(index).getParentid(), hits.get(index).getId());
    }
}
