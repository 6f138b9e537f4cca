/*
 * Limits a data-model F7 list to the catalogs under the focused tree node and shows each row's
 * catalog name in place of its id. When opened from the "epbs_dataperm_auth" form, it also blocks
 * OK for any chosen model whose catalog has no authorization set up. setFilter and beforeClick
 * both read the tree root through getRootWithCache on the same "treeviewap" control.
 */
package kd.epm.epdm.formplugin.dataperm;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.util.AuthSetUtils;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCacheHelper;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCateBean;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.PermTreeNode;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.treelist.CommonTreeListF7Plugin;
import kd.epm.epbs.formplugin.treelist.TreeListSelectedF7Helper;

/**
 * @Description 数据模型选择
 **/
public class DataModelTreeListSelectPlugin extends CommonTreeListF7Plugin {

	/**
	 * Adds an in-filter on catalog to the event's existing filters. The ids come from
	 * genTreeIdListRange for the focused node within the cached PermTreeNode root.
	 */
	public void setFilter(SetFilterEvent e) {
		TreeView tv = getView().getControl("treeviewap");
		TreeNode node = AbstractTreeBuilder.getRootWithCache(tv, PermTreeNode.class);
		Collection<Long> cateids= TreeListSelectedF7Helper.genTreeIdListRange(getDynamicTreeContext(),node,getFocusNodeId());
		e.getQFilters().add(new QFilter("catalog", "in",cateids));
	}
	
	/**
	 * True only when the parent form id is "epbs_dataperm_auth"; the OK check in beforeClick runs
	 * only in that case.
	 */
	private boolean isDataPerm() {
		return "epbs_dataperm_auth".equals(getView().getFormShowParameter().getParentFormId());
	}
	
	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		// Only the catalog column is reformatted. A catalog id with no entry in the cached
		// category map shows as an empty string rather than the raw id.
		if("catalog".equals(e.getColKey())) {
			EpdmDataModelCateBean bean = EpdmDataModelCacheHelper.get().getDataModelCateMap().get(e.getRowData().getLong("catalog"));
			e.setFormatValue(bean==null?"":bean.getNameString());
		}
	}
	
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		// Other buttons, and OK outside the data-permission parent, pass through after the
		// superclass handling.
		if(((Control)evt.getSource()).getKey().equals("btnok") && isDataPerm()) {
			Collection<Long> ids = AuthSetUtils.queryRefModelId(AppTypeEnum.EPDM.getAppNum());
			TreeView tv = getView().getControl("treeviewap");
			TreeNode root = AbstractTreeBuilder.getRootWithCache(tv);
			// Each id from queryRefModelId is expanded through genTreeIdListRange on the tree
			// root, and all results merge into one set of allowed catalog ids.
			Set<Long>collect = ids.stream().flatMap(e->{
				return TreeListSelectedF7Helper.genTreeIdListRange(root, e+"", true).stream();
			}).collect(Collectors.toSet());
			List<Object> dataModelIds = getSelectedRows().stream().map(e->e.getPrimaryKeyValue()).collect(Collectors.toList());
			DynamicObjectCollection dys = QueryServiceHelper.query(EpdmDatamodelEnum.getFormId(),"catalog,name",new QFilter("id","in",dataModelIds).toArray());
			// Collects the names of chosen models whose catalog is outside the allowed set. For
			// example, choosing models A (catalog in the set) and B (not in it) gives "B".
			String str = dys.stream().filter(e->!collect.contains(e.getLong("catalog"))).map(e->e.getString("name")).collect(Collectors.joining(","));
			if(!StringUtils.isEmpty(str)) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("%s未进行授权设置，无法引入。", "DataModelTreeListSelectPlugin_1", "epm-epml-formplugin"), str));
				// Cancelling the click keeps the dialog open with the selection unchanged.
				evt.setCancel(true);
				return ;
			}
		}
	}
}
