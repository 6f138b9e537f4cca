/*
 * Default methods that build and read back a checkable tree of catalogs and templates for a page.
 * initAssignTree queries catalogs and templates with the filters of the context from
 * buildAssignTreeContext, nests templates under their catalogs and pre-checks the context's
 * selected records. getAssignSelectIds later turns the checked state back into template ids.
 * Catalog ids carry CATALOG_PREFIX and the root id is "root", which is how template ids are told
 * apart from grouping nodes.
 */
package kd.epm.epdm.formplugin.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epdm.formplugin.check.model.CheckAssignTreeListContext;

/**
 * A page with a checkable tree of templates grouped by catalog; the checked templates are the
 * targets of the page's assignments.
 */
public interface IAssignTreePage {
    /**
     * Keeps catalog node ids apart from template node ids, which are plain numbers.
     */
    String CATALOG_PREFIX = "catalog_";

    String getTreeBaseCatalogEntityId();

    String getTreeBaseTmplEntityId();

    TreeView getAssignTreeView();

    /**
     * Implementers override this to narrow the queries or pre-select templates; the default has
     * new filter builders and no selection.
     */
    default CheckAssignTreeListContext buildAssignTreeContext() {
        return new CheckAssignTreeListContext();
    }

    /**
     * Catalogs under one root, the templates (with field "catalog") under their catalogs; the
     * templates among the context's selected records start checked.
     */
    default void initAssignTree() {
        CheckAssignTreeListContext context = buildAssignTreeContext();
        TreeView tree = getAssignTreeView();
        tree.deleteAllNodes();
        TreeNode root = new TreeNode("", "root", ResManager.loadKDString("全部", "IAssignTreePage_0", "epm-epml-formplugin"));
        Map<Long, TreeNode> catalogs = new HashMap<>();
        for (DynamicObject c : QueryServiceHelper.query(getTreeBaseCatalogEntityId(), "id,number,name",
                context.getCalcQFBuilder().toArray(), "number")) {
            TreeNode node = new TreeNode(root.getId(), CATALOG_PREFIX + c.getLong("id"), c.getString("name"));
            root.addChild(node);
            catalogs.put(c.getLong("id"), node);
        }
        for (DynamicObject t : QueryServiceHelper.query(getTreeBaseTmplEntityId(), "id,number,name,catalog",
                context.getTmplQFBuilder().toArray(), "number")) {
            // A template whose catalog is missing from the catalog query, or that has no catalog,
            // hangs directly under the root.
            TreeNode parent = catalogs.getOrDefault(t.getLong("catalog"), root);
            parent.addChild(new TreeNode(parent.getId(), String.valueOf(t.getLong("id")), t.getString("name")));
        }
        tree.addNode(root);
        // The built root is cached through AbstractTreeBuilder, whose helpers getAssignSelectIds
        // later uses to expand checked nodes.
        AbstractTreeBuilder.cacheRoot(tree, root);
        if (context.getSelectRecords() != null) {
            List<String> ids = new ArrayList<>();
            // Records are matched to nodes by their string form, so they must be template ids as
            // the nodes carry them.
            context.getSelectRecords().forEach(id -> ids.add(String.valueOf(id)));
            tree.checkNodes(ids);
        }
    }

    /**
     * The ids of the checked templates; a checked catalog or root stands for the templates under it.
     */
    default List<String> getAssignSelectIds() {
        List<String> ids = new ArrayList<>();
        TreeView tree = getAssignTreeView();
        for (String id : tree.getTreeState().getCheckedNodeIds()) {
            TreeNode node = tree.getNode(id);
            ids.add(id);
            if (node != null) {
                // A checked catalog or root adds all its descendants, so checking a catalog
                // selects every template under it.
                ids.addAll(AbstractTreeBuilder.getAllChildNodeIds(node, false));
            }
        }
        // Grouping nodes are removed only after expansion; e.g. checking catalog_5, which holds
        // templates 11 and 12, yields [11, 12].
        ids.removeIf(id -> "root".equals(id) || id.startsWith(CATALOG_PREFIX));
        return ids;
    }
}
