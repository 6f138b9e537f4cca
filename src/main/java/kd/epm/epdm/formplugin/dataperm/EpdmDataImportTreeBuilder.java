/*
 * Builds the import tree from two queries. First come category rows from the base entity, using
 * the context's fields, filters and order. Then come bill-form rows whose reference field to the
 * base entity is aliased as parent, so each scheme hangs under its category. Every node is typed
 * with its form id and grouped by parent id before recursionTree links them.
 */
package kd.epm.epdm.formplugin.dataperm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreeBuilderUtils;
import kd.epm.epbs.common.util.CommonServiceHelper;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;

class EpdmDataImportTreeBuilder extends SimpleDynamicTreeBuilder<TreeListF7Context>{

	
	public EpdmDataImportTreeBuilder(TreeListF7Context cxt) {
		super(cxt);
	}
	
	private void queryData(String formId,String selectfieldls,QFilter[] qfs,String orderby,Map<String, List<TreeNode>> map) {
		DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData"+formId, formId, selectfieldls, qfs, orderby);
		// Closing in finally releases the data set even if building a node throws.
		try {
			ds.iterator().forEachRemaining(row->{
				TreeNode treeNode = newTreeNode(row);
				treeNode.setType(formId);
				map.computeIfAbsent(treeNode.getParentid(), k -> new ArrayList<>())
				.add(treeNode);
			});
		}finally {
			ds.close();
		}
	}
	protected Map<String, List<TreeNode>> queryTreeNode() {
		Map<String, List<TreeNode>> map = new LinkedHashMap<>(); 
		TreeListF7Context cxt = _cxt;
		queryData(_cxt.getBaseEntityId(),_cxt.getSelectFields(),_cxt.getqFilters(), _cxt.getOrderby(), map); 
		queryData(cxt.getBillFormId(),"id,name,number," + CommonServiceHelper.getRefField(cxt.getBaseEntityId(), cxt.getBillFormId()) + " as parent",null,null,map);
		TreeBuilderUtils.recursionTree(map, this);
		return map;
	   }

}
