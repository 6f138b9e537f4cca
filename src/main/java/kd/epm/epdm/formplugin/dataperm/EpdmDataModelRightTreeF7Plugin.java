/*
 * Fills the right-hand entry of the data-model F7 with the catalogs and data models under a chosen
 * node, in tree order. queryData loads catalogs and models for the subtree ids and builds a
 * parent-keyed node map. recursionTree with EpdmDataModelTreeBuilder links that map, and
 * addDysSorted with recursionAddDys flattens it, dropping records numbered "root". initEntryData
 * writes the result one row at a time through addRow. Only a single row may be selected.
 */
package kd.epm.epdm.formplugin.dataperm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.permission.bean.PermMemberF7SelectVO;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCacheHelper;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.TreeBuilderUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.treelist.AbstractRightEntryF7Plugin;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 数据关联模型参数关联权限选择器
 **/
public class EpdmDataModelRightTreeF7Plugin extends AbstractRightEntryF7Plugin<PermMemberF7SelectVO>{

	private TreeListF7Context _ctx;
	
	protected String getOrderBy() {
		return "modifytime";
	}

	protected String getEntryName() {
		return getCtx().getBillFormId();
	}
	
	protected String getGroupField() {
		return "model";
	}
	/**
	 * Gathers the node and every descendant reached by iterate into one id set. The entry is only
	 * touched when the query returns records.
	 */
	protected void initEntryData(String nodeId) {
		TreeView tv = getView().getControl("treeviewap");
		TreeNode root = AbstractTreeBuilder.getRootWithCache(tv);
		if(root != null) {
			TreeNode treeNode = root.getTreeNode(nodeId);
			if(treeNode == null) return;
			Set<Object> ids = new HashSet<>(10);
			ids.add(IDUtils.toLong(treeNode.getId()));
			treeNode.iterate(100, e->{
				ids.add(IDUtils.toLong(e.getId()));
			});
			Collection<DynamicObject> dys = queryData(ids);
			if(CollectionUtils.isNotEmpty(dys)) {
				getModel().batchCreateNewEntryRow("entryentity", dys.size());
				int rowindex = 0;
				for(DynamicObject dy:dys) {
					addRow(dy,rowindex);
					rowindex++;
				}
			}
		}
	}
	protected boolean isMultiSelect() {
		return false;
	}
	
	@Override
	protected PermMemberF7SelectVO newF7SelectVO(DynamicObject dy) {
		// The type is the base entity id when catalogname is empty, otherwise the bill form id.
		return new PermMemberF7SelectVO(dy.getLong("id"),dy.getString("number"),dy.getString("name"),StringUtils.isEmpty(dy.getString("catalogname"))?getCtx().getBaseEntityId():getCtx().getBillFormId());
	}

	public TreeListF7Context getCtx() {
		if(_ctx==null) {
			_ctx = EpdmDataModelLeftTreeF7Plugin.getCtx(this.getView());
		}
		return  _ctx;
	}
	
	protected Collection<DynamicObject> queryData(Collection<Object> ids) {
		//本质构建树，树结构构建，返回DynamicObject的集合
		Map<String, List<TreeNode>> map = new LinkedHashMap<>(16); 
		String catalog = getCtx().getBaseEntityId();
		String entityName = getCtx().getBillFormId();
		
		String fields = "id, name, number";
		DynamicObjectCollection catalogDys = QueryServiceHelper.query(catalog, fields+",parent", 
				EpdmDataModelCacheHelper.getIscCategoryCommonQFilter().toArray(),"modifytime");
		// Catalogs are queried with the common category filter, then narrowed in memory to the
		// requested ids. The full list is kept for the name lookup below.
		List<DynamicObject> effCatalogDys = catalogDys.stream().filter(x -> ids.contains(x.getLong("id"))).collect(Collectors.toList());
		for(DynamicObject catalogDy : effCatalogDys) {
			TreeNode treeNode = new TreeNode(catalogDy.getString("parent"),catalogDy.getString("id"), catalogDy.getString("name"), catalogDy);
			map.computeIfAbsent(treeNode.getParentid(), k -> new ArrayList<>()).add(treeNode);
		}
		
		// Matches models that sit in any requested catalog or whose own id was requested.
		QFilter qFilter = new QFilter("catalog", "in", ids).or("id", "in", ids);
		List<DynamicObject> dys = new ArrayList<>(32);
		DynamicObject[] entityDys = BusinessDataServiceHelper.load(entityName, fields+",catalog, catalogname",
				qFilter.toArray(),"modifytime");
		// With no models found, only the catalog nodes are flattened and returned.
		if (entityDys == null || entityDys.length == 0) {
			this.addDysSorted(map, dys);
			dys = dys.stream().filter(x -> !"root".equals(x.getString("number"))).collect(Collectors.toList());
			return dys;
		}
		// When catalog ids repeat, the first record is kept so toMap does not throw.
		Map<Long, DynamicObject> id2CatalogDys = catalogDys.stream().collect(Collectors.toMap(x -> x.getLong("id"), y -> y, (v1, v2) -> v1));
		
		for (DynamicObject entryDy : entityDys) {
			DynamicObject catalogDy = id2CatalogDys.get(entryDy.getLong("catalog"));
			if(catalogDy != null) {
				// Copies the catalog name onto the loaded model so addRow and newF7SelectVO can
				// read it.
				entryDy.set("catalogname", catalogDy.getString("name"));
			}
			// Keyed under its catalog id, so each model becomes a child of that catalog's node.
			TreeNode treeNode = new TreeNode(entryDy.getString("catalog"), entryDy.getString("id"), entryDy.getString("name"), entryDy); 
			map.computeIfAbsent(treeNode.getParentid(), k -> new ArrayList<>()).add(treeNode);
		}
		
		this.addDysSorted(map, dys);
		// Rows numbered "root" are left out of the returned list.
		dys = dys.stream().filter(x -> !"root".equals(x.getString("number"))).collect(Collectors.toList());
		return dys;
	}
	protected void addDysSorted(Map<String, List<TreeNode>> map, List<DynamicObject> dys) {
		// After linking, each parent-id list left in the map is walked in insertion order, adding
		// every node and then its children depth-first.
		TreeBuilderUtils.recursionTree(map, new EpdmDataModelTreeBuilder());
		Iterator<Map.Entry<String, List<TreeNode>>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, List<TreeNode>> next = iterator.next();
			List<TreeNode> treeNodes = next.getValue();
			this.recursionAddDys(treeNodes, dys);
		}
	}

	protected void recursionAddDys(List<TreeNode> treeNodes, List<DynamicObject> dys) {
		// A null or empty child list ends the recursion.
		if (!CollectionUtils.isNotEmpty(treeNodes)) {
			return;
		}
		for (TreeNode treeNode : treeNodes) {
			dys.add((DynamicObject) treeNode.getData());
			recursionAddDys(treeNode.getChildren(), dys);
		}
	}
	
	protected void addRow(DynamicObject dy,int rowindex) {
		getModel().setValue("id", dy.getLong("id"), rowindex);
		getModel().setValue("number", dy.getString("number"), rowindex);
		getModel().setValue("name", dy.getString("name"), rowindex);
		// Records without a catalogname property leave that column unset. Catalog rows queried
		// with only id, name, number and parent are one such case.
		if(dy.getDynamicObjectType().getProperties().containsKey("catalogname")) {
			getModel().setValue("catalogname", dy.getString("catalogname"), rowindex);
		}
	}
}
