/*
 * Loads an ETL task's running settings into this form, lets the user edit them through popup
 * pickers, and writes them back to the task on save. The task id arrives as a custom form
 * parameter. The task is loaded once into the header fields and the "params" entry, and
 * normalFields is the shared list of header keys used for both loading and saving. Popup results
 * come back through closedCallBack. After a successful "save" operation, save() validates the
 * form, copies the values onto a freshly loaded task, decides its status, saves it, returns the id
 * to the parent view and closes.
 */
package kd.epm.epdm.formplugin.etl;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.common.util.IDataModelUtils;
import kd.epm.epdm.formplugin.etl.util.DataQueryUtil;
import kd.epm.epdm.formplugin.etl.util.EtlValidityUtil;

public class EtlTaskRunningConfFormPlugin extends AbstractFormPlugin {

	/**
	 * Header keys as one comma-separated string: passed whole as the load selector, then split to
	 * copy each key into the model and back; on save "id" and "status" are skipped.
	 */
	private final static String normalFields = "id," + 
			"run_type," + 
			"schedule," + 
			"max_threads," + 
			"work_area_size," + 
			"log_level," + 
			"checkpoint," + 
			"max_retry_times," + 
			"retry_interval," +
			"status," +
			"failed_notice," +
			"success_notice";

	/**
	 * Entry fields prefixed with the "params" entry key, so loadSingle fetches the parameter rows
	 * along with the header.
	 */
	private final static String paramFields = 
			"params.entryid," + 
			"params.seq," +
			"params.id," + 
			"params.param_number," + 
			"params.param_name," + 
			"params.param_type," + 
			"params.param_value," +
			"params.param_desc," +
			"params.ismultiple," +
			"params.param_var_basedata," +
			"params.ispresetparam," +
			"params.param_refshow," +
			"params.param_refdata," +
			"params.param_reftype";
			

	/**
	 * Each listed control gets a click listener; every click ends in
	 * DataQueryUtil.showFieldSelectForm.
	 */
	private final static String[] clickKeys = new String[] { "schedule", "newbtn_err", "newbtn_ok", "param_refshow" };

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// id stays 0 when no "id" parameter is passed, so nothing is loaded and the form keeps its
		// new, empty data.
		long id = 0;
		if (null != this.getView().getFormShowParameter().getCustomParam("id")) {
			id = D.l(this.getView().getFormShowParameter().getCustomParam("id"));
		}
		if (id > 0) {
			QFilter filter = new QFilter("id", "=", id);

			// The plain query result is used only for "remark"; the full task, with entry rows and
			// datamodetar, comes from loadSingle below.
			DynamicObject baseInfo = QueryServiceHelper.queryOne("epdm_etl_task", "id,number,name,remark",
					new QFilter[] { filter });
			
			String selectFields = normalFields + "," + "datamodetar" + "," +  paramFields ;
			DynamicObject taskInfo = BusinessDataServiceHelper.loadSingle("epdm_etl_task",
					selectFields,
					new QFilter[] { filter });

			setModelValue(baseInfo, "remark");

			String[] keys = normalFields.split(",");
			for (String key : keys) {
				setModelValue(taskInfo, key);
			}
			// The parameter entry rows are copied by the helper rather than through setModelValue,
			// which handles header keys only.
			IDataModelUtils.setModelEntry(getModel(), "params", taskInfo);
			
			setModelValue(taskInfo, "datamodetar");
			
			// Refreshes the view so the values set during afterCreateNewData are shown.
			this.getView().updateView();
		}
	}


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(clickKeys);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Object src = evt.getSource();
		if (src instanceof TextEdit) {
			TextEdit source = (TextEdit) evt.getSource();
			String fieldKey = source.getFieldKey();

			// For a text field, its row index in the entry is looked up and passed to the picker;
			// a Button always passes row 0.
			int row = DataQueryUtil.getEntryRowIndex(this, fieldKey);

			DataQueryUtil.showFieldSelectForm(this, this.getModel(), fieldKey, row);
		} else if (src instanceof Button) {
			String fieldKey = ((Button) src).getKey();

			DataQueryUtil.showFieldSelectForm(this, this.getModel(), fieldKey, 0);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		OperationResult result = args.getOperationResult();
		// A null result counts as success; only an explicit failure stops the custom save.
		if (null != result && !result.isSuccess()) {
			return;
		}
		if ("save".equals(args.getOperateKey())) {
			save();
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		
		String action = event.getActionId();
		Object returnData = event.getReturnData();

		// The action id names the field to fill; both notice callbacks share one branch because
		// the action id is itself the model key written.
		switch (action) {
		case "schedule":
			if(returnData != null) {
				this.getModel().setValue("schedule", ((Map) returnData).get("cron_expr"));
			}
			break;
		case "success_notice":
		case "failed_notice":
			if(returnData != null) {
				this.getModel().setValue(action, ((Map) returnData).get("noticeId"));
			}
			break;
		case "param_refshow":
			// Parameter reference results are handed on as-is, even when returnData is null.
			EPDMETLTaskHelper.closedCallBackRefShow(this, this.getModel(), returnData);
            break;
		default:
			break;
		}

	}
	
	/**
	 * Copies one key from obj into the model under the same name; obj must be non-null.
	 */
	private void setModelValue(DynamicObject obj, String key) {
		this.getModel().setValue(key, obj.get(key));
	}

	private void setDynamicObject(DynamicObject obj, String key) {
		obj.set(key, this.getModel().getValue(key));
	}
	
	/**
	 * Runs every check instead of stopping at the first, appending each message, so run_type
	 * "scheduled" with an empty schedule and max_threads 20 yields two messages and false.
	 */
	private boolean validity(StringBuffer validityMsg) {
		boolean rs = true;

		if (StringUtils.isEmpty(D.s(this.getModel().getValue("run_type")))) {
			rs = false;
			validityMsg.append(ResManager.loadKDString("启动方式不能为空。", "EtlTaskRunningConfFormPlugin_1", "epm-epml-formplugin", new Object[0]));
		} else if("scheduled".equals(this.getModel().getValue("run_type"))) {
			//定时调度时候要检查执行计划
			if( StringUtils.isEmpty(D.s(this.getModel().getValue("schedule"))) ) {
				rs = false;
				validityMsg.append(ResManager.loadKDString("执行计划不能为空。", "EtlTaskRunningConfFormPlugin_2", "epm-epml-formplugin", new Object[0]));
			}
		}
		
		
		// A null value counts as 0 and so fails the [1,16] range; a non-null value is cast to int.
		int maxThreads = null == this.getModel().getValue("max_threads") ? 0 : (int)this.getModel().getValue("max_threads");
		if(maxThreads < 1 || maxThreads > 16) {
			rs = false;
			validityMsg.append(ResManager.loadKDString("最大线程数取值区间是[1-16]。", "EtlTaskRunningConfFormPlugin_3", "epm-epml-formplugin", new Object[0]));
		}
		
		int workSize = null == this.getModel().getValue("work_area_size") ? 0 : (int)this.getModel().getValue("work_area_size");
		if(workSize < 1) {
			rs = false;
			validityMsg.append(ResManager.loadKDString("请填写工作区大小。", "EtlTaskRunningConfFormPlugin_4", "epm-epml-formplugin", new Object[0]));
		}
		
		if(null == this.getModel().getValue("log_level") ) {
			rs = false;
			validityMsg.append(ResManager.loadKDString("请选择日志级别。", "EtlTaskRunningConfFormPlugin_5", "epm-epml-formplugin", new Object[0]));
		}
		
		if(null == this.getModel().getValue("checkpoint") ) {
			rs = false;
			validityMsg.append(ResManager.loadKDString("检查点不能为空。", "EtlTaskRunningConfFormPlugin_6", "epm-epml-formplugin", new Object[0]));
		}
		

		
		// param_value is checked only when the first entityValidity check on the "params" entry
		// returns true.
		if(EtlValidityUtil.entityValidity(this.getModel(), "params")) {
			if(!EtlValidityUtil.entityValidity(this.getModel(), "params","param_value")) {
				rs = false;
				validityMsg.append(ResManager.loadKDString("参数绑定表配置错误。", "EtlTaskRunningConfFormPlugin_7", "epm-epml-formplugin", new Object[0]));
			}
		}
		
		
		String retryInterval = D.s(this.getModel().getValue("retry_interval"));
		if(!StringUtils.isEmpty(retryInterval)) {
			// Only a value that trims to "0" is rejected: "5,15,30" and an empty value pass, " 0 "
			// fails.
			if("0".equals(retryInterval.trim())) {
				validityMsg.append(ResManager.loadKDString("重试间隔（分钟）不能为0，如果需要分别指定各次重试的延时，使用逗号分隔，例如：5，15，30。", "EtlTaskRunningConfFormPlugin_8", "epm-epml-formplugin", new Object[0]));
				rs = false;
			}
		}
		
		
		return rs;
	}

	private void save() {
		StringBuffer validityMsg = new StringBuffer();
		if (!validity(validityMsg)) {
			this.getView().showErrorNotification(
					String.format(ResManager.loadKDString("保存失败，错误信息如下：%s。", "EtlTaskRunningConfFormPlugin_9", "epm-epml-formplugin", new Object[0]), validityMsg));
			return;
		} else {
			// The "id" field holds the task reference; the task is reloaded by its id so fields
			// not on this form keep their stored values.
			DynamicObject task = (DynamicObject) this.getModel().getValue("id");
			if (null != task) {
				DynamicObject update = BusinessDataServiceHelper.loadSingle(task.getLong("id"), "epdm_etl_task");
				if (null != update) {
					
					String[] keys = normalFields.split(",");
					for (String key : keys) {
						// status is set below from the tab checks, and id must not change.
						if("id".equals(key) || "status".equals(key) ) {
							continue;
						}
						setDynamicObject(update, key);
					}
					
					// A manual run type clears any stored schedule.
					if("manual".equals(update.getString("run_type"))) {
						update.set("schedule", "");//手动启动的时候，尝试清理一下执行计划
					}
					
					DataQueryUtil.setEntry(this.getModel(), "params",update);


					// Tabs 0 to 3 are checked in order with a shared flag array; the first tab
					// that returns a message ends the loop.
					Boolean[] stepValidity = new Boolean[] { false, false, false, false };

					boolean validity = true;
					for (int i = 0; i < 4; i++) {
						String valMsg = EtlValidityUtil.validityTab(update, i, stepValidity);
						if (!StringUtils.isEmpty(valMsg)) {
							validity = false;
							break;
						}
					}
					
					
					// Target and mapping are checked only if all four tabs passed.
					if(validity) {
						String valMsg = EtlValidityUtil.validityTarAndMaping(update);
						validity = StringUtils.isEmpty(valMsg);
					}
					
					// Status becomes ToBeDeployed only when every check passed; otherwise it keeps
					// its loaded value, and the task is saved either way.
					if (validity) {
						update.set("status", ETLStatusEnum.ToBeDeployed.getNumber());
					}
					
					SaveServiceHelper.save(new DynamicObject[] { update });

					Map<String, Object> map = new HashMap<String, Object>(4);
					map.put("taskId", task.getLong("id"));

					this.getView().returnDataToParent(map);
					// The success notice goes to the parent view because this view closes right
					// after.
					this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EtlTaskRunningConfFormPlugin_10", "epm-epml-formplugin", new Object[0]));
					this.getView().close();
					return;
				}
				// Reached when no task with that id could be loaded.
				this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "EtlTaskRunningConfFormPlugin_11", "epm-epml-formplugin", new Object[0]));
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "EtlTaskRunningConfFormPlugin_11", "epm-epml-formplugin", new Object[0]));
			}
		}
	}

}
