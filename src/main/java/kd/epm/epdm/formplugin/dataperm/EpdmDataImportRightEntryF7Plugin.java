/*
 * Fills the right-hand entry of the import F7 with the records under a chosen tree node and
 * preloads the selection from ids named in the context. initEntryData groups node ids by node
 * type, which serves as the form id. It queries each form through queryData into one id-keyed map,
 * then walks the subtree and writes one row per record found via addRow. afterCreateNewData
 * queries the base and bill forms through the same queryData to turn preselected ids into select
 * VOs before caching them. The rowindex field is shared state between initEntryData and addRow.
 */
package kd.epm.epdm.formplugin.dataperm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.bean.PermMemberF7SelectVO;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.treelist.AbstractRightEntryF7Plugin;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;

/**
 * @Description 数据引入体系方案参数权限引入F7插件
 **/
public class EpdmDataImportRightEntryF7Plugin extends AbstractRightEntryF7Plugin<PermMemberF7SelectVO> {

	/**
	 * Filled lazily by getCtx from the left-tree plugin's context, so it is resolved once per
	 * plugin instance.
	 */
	private TreeListF7Context _ctx;
	protected String getOrderBy() {
		return "createtime";
	}
	
	protected String getEntryName() {
		return getMetaDataEntity(getView(),"epbs_businessdomain");
	}
	
	protected String getGroupField() {
		return "model";
	}
	
	public TreeListF7Context getCtx() {
		if(_ctx==null) {
			_ctx = EpdmDataImportLeftTreeF7Plugin.getCtx(this.getView());
		}
		return  _ctx;
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//将上下文中已选的记录添加到选择集中
		LinkedHashMap<String, PermMemberF7SelectVO> selectedMap = getSelectedIdsFromCache();
		// Selected ids are looked up in both forms. Because vmap is keyed by id, a bill-form
		// record replaces a base record with the same id.
		Collection<Object> selectedIds = getCtx().getSelectRecords();
		if(CollectionUtils.isNotEmpty(selectedIds)) {
			Map<Long,DynamicObject> vmap = new HashMap<>(16);
			queryData(getCtx().getBaseEntityId(),selectedIds,vmap);
			queryData(getCtx().getBillFormId(), selectedIds, vmap);
			vmap.forEach((id,dy)->{
				selectedMap.put(dy.getString("id"), newF7SelectVOFromSrc(dy));
			});
		}
		// Caching and refreshing run even when nothing was preselected, so the cache keeps what
		// getSelectedIdsFromCache returned.
		cacheSelect(selectedMap);
		updateSelected();
	}
	
	@Override
	public void loadData(LoadDataEventArgs e) {
		super.loadData(e);
		//不做过滤
	}
	@Override
	protected PermMemberF7SelectVO newF7SelectVO(DynamicObject row) {
		return new PermMemberF7SelectVO(row.getLong("id"),row.getString("number"),row.getString("name"),row.getString("type"));
	}
	
	/**
	 * Unlike newF7SelectVO, which reads a "type" column, this takes the type from the record's
	 * entity type name.
	 */
	protected PermMemberF7SelectVO newF7SelectVOFromSrc(DynamicObject dy) {
		return new PermMemberF7SelectVO(dy.getLong("id"),dy.getString("number"),dy.getString("name"),dy.getDataEntityType().getName());
	}
	
	public void queryData(String formId,Collection<Object> ids,Map<Long,DynamicObject> vmap) {
		String fields = "id,name,number";
		// Only "epdm_importscheme" queries add the category name and data model; addRow reads
		// category.name for the catalog column.
		if(formId.equals("epdm_importscheme")) {
			fields+=",category.name,datamodel";
		}
		for (DynamicObject dy : QueryServiceHelper.query(formId, fields, new QFilter("id", "in", ids).toArray())){
			vmap.put(dy.getLong("id"),dy);
		}
	}

	/**
	 * Next entry row to fill. initEntryData resets it and addRow advances it only when a record is
	 * found, so filled rows stay contiguous.
	 */
	private int rowindex = 0;
	protected void addRow(TreeNode node,Map<Long,DynamicObject> map) {
		// Nodes whose id is not in the map, such as untyped nodes that were never queried, are
		// skipped without using up a row.
		DynamicObject dy = map.get(IDUtils.toLong(node.getId()));
		if( dy != null) {
			getModel().setValue("id", dy.getLong("id"), rowindex);
			getModel().setValue("number", dy.getString("number"), rowindex);
			getModel().setValue("name", dy.getString("name"), rowindex);
			if( node.getType().equals("epdm_importscheme")) {
				getModel().setValue("catalog", dy.getString("category.name"), rowindex);
			}
			getModel().setValue("type", node.getType(), rowindex);
			rowindex++;
		}
	}
	protected void initEntryData(String nodeId) {
		rowindex = 0;
		TreeView tv = getView().getControl("treeviewap");
		TreeNode root = AbstractTreeBuilder.getRootWithCache(tv);
		if(root != null) {
			TreeNode treeNode = root.getTreeNode(nodeId);
			if(treeNode == null) return;
			Map<String,List<Object>> map = new HashMap<>(16);
			// The chosen node counts along with its descendants. Nodes with an empty type are left
			// out because the type is used as the form id to query.
			if(StringUtils.isNotEmpty(treeNode.getType())) {
				map.computeIfAbsent(treeNode.getType(), k->new ArrayList<>(10)).add(IDUtils.toLong(treeNode.getId()));
			}
			treeNode.iterate(100, e->{
				if(StringUtils.isNotEmpty(e.getType())) {
					map.computeIfAbsent(e.getType(), k->new ArrayList<>(10)).add(IDUtils.toLong(e.getId()));
				}
			});
			Map<Long,DynamicObject> vmap = new HashMap<>(16);
			map.forEach((formId,ids)->{
				queryData(formId, ids, vmap);
			});
			if(!vmap.isEmpty()) {
				// Rows are created in one batch sized by the number of distinct records found,
				// then filled in subtree walk order.
				getModel().batchCreateNewEntryRow("entryentity", vmap.size());
				treeNode.iterate(100, e->{
					addRow(e,vmap);
				});
			}
		}
	}
	protected boolean isMultiSelect() {
		return true;
	}
}
