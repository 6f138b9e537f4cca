// Stand-in for the maker's shared library: a tree built from the rows of one entity (id, name, parent).
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.QueryServiceHelper;

public class SimpleDynamicTreeBuilder<C extends DynamicTreeContext> extends AbstractTreeBuilder {

    protected C _cxt;
    private Function<C, Map<String, List<TreeNode>>> queryTreeNodeFunc;

    public SimpleDynamicTreeBuilder(C cxt) {
        this._cxt = cxt;
    }

    public void setQueryTreeNodeFunc(Function<C, Map<String, List<TreeNode>>> func) {
        this.queryTreeNodeFunc = func;
    }

    @Override
    protected String getFocusTreeId() {
        return _cxt == null ? null : _cxt.getFocusTreeId();
    }

    @Override
    protected Map<String, List<TreeNode>> queryTreeNode() {
        if (queryTreeNodeFunc != null) {
            return queryTreeNodeFunc.apply(_cxt);
        }
        Map<String, List<TreeNode>> map = new LinkedHashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeNode" + _cxt.getEntity(), _cxt.getEntity(),
                _cxt.getSelectFields(), _cxt.getqFilters(), _cxt.getOrderby())) {
            ds.iterator().forEachRemaining(row -> {
                TreeNode node = newTreeNode(row);
                map.computeIfAbsent(node.getParentid(), k -> new ArrayList<>()).add(node);
            });
        }
        return map;
    }

    /** A node of a row: id, name and parent, with the selected fields as its data. */
    protected TreeNode newTreeNode(Row row) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (String field : _cxt.getSelectFields().split(",")) {
            String f = field.trim();
            int as = f.toLowerCase().indexOf(" as ");
            String name = as < 0 ? f : f.substring(as + 4).trim();
            data.put(name, row.get(name));
        }
        Object parent = data.get("parent");
        String parentId = parent == null || "0".equals(parent.toString()) ? "" : parent.toString();
        Object name = data.get("name");
        return new PermTreeNode(parentId, String.valueOf(data.get("id")), name == null ? "" : name.toString(), data);
    }
}
