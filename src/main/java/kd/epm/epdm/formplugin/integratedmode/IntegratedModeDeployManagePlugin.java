/*
 * List plugin showing the deployment records linked to one data model. The model id comes from the
 * "datamodel" custom parameter and is applied as a linkedmodelid filter when the list is created
 * and again on every list filter event. The back toolbar item returns the selected record's
 * content to the parent and closes, btnok just closes, and delete removes the selected record by
 * SQL, logs it and refreshes the list. Back and delete require exactly one selected row.
 */
package kd.epm.epdm.formplugin.integratedmode;

import java.util.EventObject;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppDBRouteEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;

public class IntegratedModeDeployManagePlugin extends AbstractBaseListPlugin {
	
	/**
	 * Control key of the bill list, used by getBillList and afterCreateNewData.
	 */
	String BILLLISTID="billlistap";

	@Override
	public void initialize() {
		super.initialize();
	}

	public void registerListener(EventObject e){
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
		BillList billListAp = getBillList();
		billListAp.addSetFilterListener(this::setFilter);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		BillList billList = (BillList)this.getView().getControl(BILLLISTID);
		// The custom parameter is cast to Long, so a value of another type fails with
		// ClassCastException.
		Long id = (Long) this.getView().getFormShowParameter().getCustomParams().get("datamodel");
		QFilter filter = new QFilter("linkedmodelid", "=", id);
		billList.setFilter(filter);
	}

	public void itemClick(ItemClickEvent evt){
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if("back".equals(itemKey)){
			Long id = getSelectedId();
			if(IDUtils.isNotNull(id)){
				// Only the content column is read. If the record no longer exists nothing is
				// returned and the form stays open.
				DynamicObject one = QueryServiceHelper.queryOne("epdm_dm_deploy_manage_t", "content", new QFilter[]{new QFilter("id", "=", id)});
				if(one == null){
					return;
				}
				String content = one.getString("content");
				// The content is handed back before close so it is available when the parent
				// processes the close.
				this.getView().returnDataToParent(content);
				this.getView().close();
			}
		} else if("btnok".equals(itemKey)){
			this.getView().close();
		} else if("delete".equals(itemKey)){
			Long id = getSelectedId();
			if(IDUtils.isNotNull(id)){
				delete(id);
			}
		}
	}

	public void setFilter(SetFilterEvent e){
		super.setFilter(e);
		// Adding the filter on every filter event keeps paging and refreshes scoped to the same
		// data model.
		Long dataModelId = (Long) this.getView().getFormShowParameter().getCustomParams().get("datamodel");
		QFilter filter = new QFilter("linkedmodelid", "=", dataModelId);
		e.getQFilters().add(filter);
	}

	/**
	 * Returns the primary key only when exactly one row is selected. Otherwise it shows an error
	 * and returns null, which callers reject with IDUtils.isNotNull.
	 */
	Long getSelectedId(){
		ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)getBillList().getSelectedRows();
		if (selectedRows.size() != 1) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择一条数据。","DataModelDataQueryPlugin_1",
					"epm-epml-formplugin", new Object[0]));
			return null;
		}
		ListSelectedRow listSelectedRow = selectedRows.get(0);
		return (Long) listSelectedRow.getPrimaryKeyValue();
	}

	@Override
	public BillList getBillList() {
		return (BillList)this.getView().getControl(BILLLISTID);
	}

	private void delete(Long id){
		SqlParameter[] params = new SqlParameter[1];
		// -5 is the java.sql.Types code for BIGINT, matching the Long primary key.
		params[0] = new SqlParameter(":fid", -5,id);
		DB.execute(AppDBRouteEnum.EPBS.getDbRoute(),"delete from t_epdm_dm_deploy_manage where fid = ? ",params);
		this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","ViewAnalysisListPlugin_8",
				"epm-epml-formplugin", new Object[0]));
		OperationLogUtil.writeLog(IntegratedModeHelper.APP_ID,"t_epdm_dm_deploy_manage", OperationTypeEnum.DELETE, OperationMsgUtil.getDeleteSucWithNumber(id.toString()));
		// The selection is cleared before refresh so the deleted row's id is not kept as selected.
		getBillList().clearSelection();
		getBillList().refresh();
	}
	
}
