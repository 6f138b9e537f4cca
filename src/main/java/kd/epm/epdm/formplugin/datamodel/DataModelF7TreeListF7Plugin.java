/*
 * Tree-list F7 for data models. The left tree holds "iscx_catalog" nodes under the EPM root,
 * ordered by priority with preset catalogs hidden, and its nodes are built from a READ_WRITE
 * permission context. setFilter narrows the right list to the focused node's subtree, adds the EPM
 * filter for the bill form, and adds a permission filter over the focused node and every
 * descendant in the cached tree.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.helper.BizDataPermHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.epdm.CataLogPresetEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.treelist.AbstractTreeListF7Plugin;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.dataperm.DataModelPermHelper;
import kd.epm.epdm.common.constant.EPDMCatalogConstant;
import kd.epm.epdm.common.util.CatalogUtil;

public class DataModelF7TreeListF7Plugin extends AbstractTreeListF7Plugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	protected DynamicTreeContext getDynamicTreeContext() {
		// Tree nodes are limited to catalogs whose long_number starts with the EPM root prefix,
		// minus the hidden presets.
		QFilter qFilter = new QFilter("long_number", "like", EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER + "%");
		qFilter.and(CataLogPresetEnum.hideCatalogFilter());
		DynamicTreeContext context =new DynamicTreeContext("iscx_catalog");
		context.setSelectFields("id,number,name,parent,type,long_number");
		context.setOrderby("priority");
		context.setqFilters(qFilter.toArray());
		return context;
	}
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		String billFormId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
		QFilter categoryFilter=null;
		// For "epdm_dm", models are matched by the catalog long_number of the focused node and
		// those below it, which covers its whole subtree. When the node has no data, the match
		// falls back to the EPM root.
		if("epdm_dm".equals(billFormId)){
			//树上选中的节点的long_number
			Map<String, Object> nodeData = this.getNodeData(this.getFocusNodeId());

			if(nodeData!=null){
				categoryFilter=CatalogUtil.subtreeFilter("catalog.long_number", nodeData.get("long_number"));
			}else{
				categoryFilter=new QFilter("catalog.long_number", "like", EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER + "%");
			}
		}else{
			// Other bill forms match by catalog id, using the focused node and its descendants
			// from getCatalogIds.
			List<Long> catalogIds = this.getCatalogIds(this.getFocusNodeId());
			categoryFilter = new QFilter("catalog", "in", catalogIds);
		}

		// The EPM filter is added to whichever branch built categoryFilter.
		categoryFilter.and(DataModelServiceHelper.get().getEPMFilter(billFormId));
		TreeNode root = AbstractTreeBuilder.getRootWithCache((TreeView) this.getView().getControl("treeviewap"));
		// Descendants come from the cached tree under "treeviewap"; e.g. focus node 10 with
		// children 11 and 12 gives {10, 11, 12} once the focused id is added.
		List<TreeNode> allChildNodes = AbstractTreeBuilder.getAllChildNodes(root.getTreeNode(this.getFocusNodeId()));
		Collection<Long> catalogIds = allChildNodes.stream().map(node -> IDUtils.toLong(node.getId())).collect(Collectors.toSet());
		catalogIds.add(IDUtils.toLong(this.getFocusNodeId()));
		QFilter filter1 = DataModelPermHelper.getDataModelListPermQFilter(catalogIds,billFormId);
		// A null permission filter leaves the category and EPM restrictions as the only
		// conditions.
		if(filter1!=null){
			categoryFilter.and(filter1);
		}
		e.addCustomQFilter(categoryFilter);
	}

	@Override
	protected SimpleDynamicTreeBuilder getTreeBuilder(DynamicTreeContext context){
		SimpleDynamicTreeBuilder builder=new SimpleDynamicTreeBuilder(context);
		// Nodes come from the permission helper rather than the builder's own query, so only
		// catalogs the READ_WRITE context allows appear.
		builder.setQueryTreeNodeFunc(e-> BizDataPermHelper.createTreeNode(DataModelPermHelper.getDataModelTreePermContext(DataPermTypeEnum.READ_WRITE,context)));
		return builder;
	}


	/**
	 * The node and its descendants are found by long_number. An id with no record yields the
	 * root subtree instead of an empty list.
	 */
	protected List<Long> getCatalogIds(String id) {
		// 当前节点
		QFilter qFilter = new QFilter("id", "=", D.l(id));
		// Looks up the focused node's own long_number, which decides the subtree filter used
		// below.
		DynamicObject dy = QueryServiceHelper.queryOne("iscx_catalog", "id,number,long_number", new QFilter[]{qFilter});
		// 所有子节点
		if (null != dy) {
			qFilter = CatalogUtil.subtreeFilter("long_number", dy.get("long_number"));
		} else {
			qFilter = new QFilter("long_number", "like", EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER+"%");
		}
		DynamicObjectCollection dys = QueryServiceHelper.query("iscx_catalog", "id,number,long_number",
				new QFilter[]{qFilter});
		List<Long> ids = new ArrayList<>(dys.size());
		// Ids keep the order the query returns them; no sort is applied.
		for (DynamicObject obj : dys) {
			ids.add(obj.getLong("id"));
		}
		return ids;
	}
}
