/*
 * Default methods for a left-hand org tree built from the members of the page's org structure
 * plan. initLeftTree links the members into nodes by parent id and restores the focused node.
 * getSelectedNode and getOrgList query the members again to resolve the stored selection or a
 * subtree into (id, number) pairs. The selection is the page-cache value under ACTIVE_ID;
 * setSelectNode writes it and also passes it to setUserMemory.
 */
package kd.epm.epdm.formplugin.check;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;

/**
 * A page with the org tree of an org structure plan (epml_orgstructmember) on its left; the
 * selected org is kept in the page cache and in the user memory under "entityActiveId".
 */
public interface ICheckOrgTreePage extends LeftTreeSearch {
    /**
     * Key of the tree control on the page.
     */
    String ORG_TREE = "treeviewap";
    String ACTIVE_ID = "entityActiveId";

    IDataModel getModel();

    IFormView getView();

    OrgStructPlan getOrgStructPlan();

    Pair<Long, String> getScenario();

    Pair<Long, String> getPeriod();

    void setUserMemory(Map<String, Object> maps);

    default TreeView getOrgTreeView() {
        return (TreeView) getView().getControl(ORG_TREE);
    }

    /**
     * Members are ordered by number, then id, which sets the sibling order in the tree. With no
     * plan, an empty collection is returned and no query runs.
     */
    default DynamicObjectCollection getOrgMembers() {
        OrgStructPlan plan = getOrgStructPlan();
        if (plan == null) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query("epml_orgstructmember", "id,number,name,parent",
                new QFilter("orgstructplan", "=", plan.getId()).toArray(), "number,id");
    }

    /**
     * Builds the tree of the plan's orgs; the node text follows the show type.
     */
    default boolean initLeftTree(boolean showMsg, ShowTypeEnum showType) {
        TreeView tree = getOrgTreeView();
        tree.deleteAllNodes();
        DynamicObjectCollection members = getOrgMembers();
        if (members.isEmpty()) {
            if (showMsg) {
                // The tip shown depends on whether getScenario returns null.
                getView().showTipNotification(getScenario() == null ? ResManager.loadKDString("请先选择对账情景。", "ICheckOrgTreePage_1", "epm-epml-formplugin")
                        : ResManager.loadKDString("请先选择组织架构方案。", "ICheckOrgTreePage_0", "epm-epml-formplugin"));
            }
            // Returns false so the caller knows no tree was built; the old nodes are already
            // deleted.
            return false;
        }
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject m : members) {
            // NUMNAME shows for example "1001 Sales"; any other show type shows the name only.
            String text = showType == ShowTypeEnum.NUMNAME ? m.getString("number") + " " + m.getString("name") : m.getString("name");
            TreeNode node = new TreeNode(String.valueOf(m.getLong("parent")), String.valueOf(m.getLong("id")), text);
            // The number is kept as node data so it can be read from a node without querying
            // again.
            node.setData(m.getString("number"));
            nodes.put(node.getId(), node);
        }
        // Nodes are linked in a second pass because a parent may come after its child in query
        // order.
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            if (parent != null) {
                parent.addChild(node);
            }
        }
        // Every member whose parent is not a member of the plan becomes a top-level node, so the
        // tree can have several roots, each cached.
        members.stream().map(m -> nodes.get(String.valueOf(m.getLong("id"))))
                .filter(n -> !nodes.containsKey(n.getParentid())).forEach(root -> {
                    tree.addNode(root);
                    AbstractTreeBuilder.cacheRoot(tree, root);
                });
        // The stored selection is focused only if it still exists in the rebuilt tree; otherwise
        // the cache entry is dropped so a stale id is not kept.
        String selected = getSelectNodeId();
        if (selected != null && nodes.containsKey(selected)) {
            tree.focusNode(nodes.get(selected));
        } else {
            clearSelectNode();
        }
        return true;
    }

    default void setSelectNode(String nodeId) {
        // An id that IDUtils.toLong2 turns into 0 clears the selection instead of storing it.
        if (IDUtils.toLong2(nodeId) == 0L) {
            clearSelectNode();
            return;
        }
        // The page cache serves getSelectNodeId; the same value also goes to setUserMemory.
        getView().getPageCache().put(ACTIVE_ID, nodeId);
        setUserMemory(Collections.singletonMap(ACTIVE_ID, nodeId));
    }

    default void clearSelectNode() {
        // Only the page cache is cleared; whatever was passed to setUserMemory is untouched.
        getView().getPageCache().remove(ACTIVE_ID);
    }

    default String getSelectNodeId() {
        return getView().getPageCache().get(ACTIVE_ID);
    }

    default TreeNode getSelectedNode() {
        String id = getSelectNodeId();
        // With no stored id the loop runs over an empty collection, so no query runs and null is
        // returned.
        for (DynamicObject m : id == null ? new DynamicObjectCollection() : getOrgMembers()) {
            if (id.equals(String.valueOf(m.getLong("id")))) {
                TreeNode node = new TreeNode(String.valueOf(m.getLong("parent")), id, m.getString("name"));
                node.setData(m.getString("number"));
                return node;
            }
        }
        return null;
    }

    /**
     * The orgs (id, number) under the node: the node only, its detail orgs, or the node and
     * everything below it.
     */
    default List<Pair<Long, String>> getOrgList(TreeNode node, RangeEnum range) {
        List<Pair<Long, String>> result = new ArrayList<>();
        if (node == null) {
            return result;
        }
        DynamicObjectCollection members = getOrgMembers();
        // Children are indexed by parent id in one pass, so the walk below needs no further
        // queries.
        Map<Long, List<DynamicObject>> children = new HashMap<>();
        Map<Long, DynamicObject> byId = new HashMap<>();
        for (DynamicObject m : members) {
            byId.put(m.getLong("id"), m);
            children.computeIfAbsent(m.getLong("parent"), k -> new ArrayList<>()).add(m);
        }
        // Long.valueOf throws for a non-numeric node id; a node that is not in the current plan
        // gives an empty list.
        DynamicObject root = byId.get(Long.valueOf(node.getId()));
        if (root == null) {
            return result;
        }
        // ONLY returns just the node's own pair, without visiting its children.
        if (range == RangeEnum.ONLY) {
            result.add(Pair.onePair(root.getLong("id"), root.getString("number")));
            return result;
        }
        // Depth-first walk, using the list as a stack: the last child pushed is visited first, so
        // the result does not follow tree order.
        List<DynamicObject> stack = new ArrayList<>(Collections.singletonList(root));
        while (!stack.isEmpty()) {
            DynamicObject m = stack.remove(stack.size() - 1);
            List<DynamicObject> subs = children.getOrDefault(m.getLong("id"), Collections.emptyList());
            // ALL_DETAIL keeps only orgs without children; other ranges keep every visited org,
            // the node included. E.g. for A with children B and C, where C has child D, a full
            // range gives A, C, D, B and ALL_DETAIL gives D, B.
            if (range != RangeEnum.ALL_DETAIL || subs.isEmpty()) {
                result.add(Pair.onePair(m.getLong("id"), m.getString("number")));
            }
            stack.addAll(subs);
        }
        return result;
    }
}
