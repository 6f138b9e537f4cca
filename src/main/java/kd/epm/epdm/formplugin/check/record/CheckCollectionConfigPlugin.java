/*
 * Lets the user pick one collection task, lists that task's parameters in the "entryentity" grid
 * for editing, and hands the filled-in values back to the parent form. The lookup for
 * "collectiontask" is narrowed by the custom params "tartype" and "task_id". Setting the task on
 * open, or changing it later, rebuilds the grid through showEntryParam. Pressing OK runs the
 * pre-run checks on the loaded task records. If there are no errors, or the user confirms the
 * error list, runTask returns the result of getEntryParam to the parent and closes the form.
 */
package kd.epm.epdm.formplugin.check.record;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.etl.exception.EtlRunException;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;

public class CheckCollectionConfigPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    protected static final String COLLECTION_TASK = "collectiontask";
    private static final String BTN_OK = "btnok";
    /**
     * Property path of a parameter's variable base data. A non-null id here marks the parameter as
     * a variable, and both showEntryParam and getEntryParam use this to choose between variable
     * values and the task's own values.
     */
    private static final String PARAM_VAR_KEY ="params.param_var_basedata";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
        // Registers this plugin as the F7 listener for the task field so that beforeF7Select can
        // add its filters.
        EpbsControlUtils.addF7SelectListener(this.getView(), this, COLLECTION_TASK);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt){
        String name = evt.getProperty().getName();
        switch (name) {
            case COLLECTION_TASK:
                Collection<Long> dataModeNumberList = (Collection<Long>) this.getView().getFormShowParameter().getCustomParam("tartype");
                List<QFilter> customQFilters = evt.getCustomQFilters();
                if (null != dataModeNumberList){
                    // The lookup is limited only when the caller passed "tartype". Tasks must then
                    // have a datamodetar among the ids in the map that DataModelPresetHelper
                    // builds from that collection.
                    customQFilters.add(new QFilter("datamodetar", "in", DataModelPresetHelper.getDataModelResMainIdMap(dataModeNumberList).values()));
                }
                Collection<Long> taskIds = (Collection<Long>)getView().getFormShowParameter().getCustomParam("task_id");
                // This filter is added alongside the one above, so when both custom params are
                // present a task must satisfy both.
                if (null != taskIds){
                    customQFilters.add(new QFilter("id", "in", taskIds));
                }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button && BTN_OK.equals(((Button) source).getKey())) {
            this.btnok();
        }
    }

    protected void btnok() {
        List<Long> taskIds = getTaskIds();
        StringBuilder confirmMsg = new StringBuilder();

        // The task objects passed to checkBeforeRun carry only these fields, so any field the
        // check reads must be listed here.
        String selectFields = "id,number,tartype,multids,modeltar,bizmodeltarid,apptar,filters.filter_compare," +
				"filters.isvar,filters.filter_column," +
				"mapping_entries.tar_column,mapping_entries.src_column,mapping_entries.mappedtype,importmode";
        Map<Long,DynamicObject> taskMap = new HashMap<>();
		//校验加载管理所选择的任务是否存在
		if (!taskIds.isEmpty()) {
			QFilter filter = new QFilter("id", "in", taskIds);
			DynamicObject[] etlTaskInfoArray = BusinessDataServiceHelper.load("epdm_etl_task", selectFields, new QFilter[]{filter});
			for (DynamicObject obj : etlTaskInfoArray) {
				taskMap.put(obj.getLong("id"),obj);
			}
		}
        String taskNumber = null;
        for (Long taskId : taskIds) {
            try {
	            DynamicObject etlTaskInfo = taskMap.get(taskId);
				// Ids that match no stored task are skipped silently and add nothing to the
				// message.
				if(etlTaskInfo == null){
					continue;
				}
				// The number is set before the check so that the catch block prefixes the failing
				// task's own number.
				taskNumber = etlTaskInfo.getString("number");
				EPDMETLTaskHelper.checkBeforeRun(etlTaskInfo);
            } catch (EtlRunException exception) {
                // Messages are joined with no separator. For example, one task "T01" failing with
                // "X" gives "T01:X".
                confirmMsg.append(taskNumber).append(":").append(exception.getMessage());
            }
        }
        // An empty message means every check passed, so the task runs without asking the user.
        if (StringUtils.isEmpty(confirmMsg.toString())){
            runTask();
        } else {
            // The id "confirmRun" is the one confirmCallBack matches on.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmRun", this);
            getView().showConfirm(confirmMsg.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }
    }

    private void runTask() {
        // getEntryParam can throw a KDBizException, for example when a parameter value is empty.
        // In that case close is never reached and the form stays open.
        getView().returnDataToParent(getEntryParam());
        getView().close();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt){
        // Only a Yes result runs the task. Any other result leaves the form open with its values.
        if (StringUtils.equals("confirmRun", evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes){
            runTask();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Label label = getControl("labelap");
        label.setText(ResManager.loadKDString("选择采集任务后动态显示的参数是数据查询所需要的条件，" +
                "如您输入不合法可能导致您无法采集到所需要的数据，" +
                "参数格式有疑可检查EPM数据中心->集成服务->采集任务->启动方案中的参数绑定。", "CheckCollectionConfigPlugin_1", "epm-epml-formplugin"));
        getModel().setValue("tiptitle", ResManager.loadKDString("注意事项：", "CheckCollectionConfigPlugin_2", "epm-epml-formplugin"));
        // Preselects the task passed in as custom param "id", then fills the grid for it.
        getModel().setValue(COLLECTION_TASK, getView().getFormShowParameter().getCustomParam("id"));
        showEntryParam();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        // Every change of the task field rebuilds the grid, including when showEntryParam itself
        // clears the field.
        if (COLLECTION_TASK.equals(name)) {
            showEntryParam();
        }
    }

    protected List<Long> getTaskIds() {
        // Reads the selected task's id. The result is an empty list when IDUtils treats the id as
        // null, otherwise a list holding that single id.
        long taskId = IDUtils.toLong2(getModel().getValue(String.format("%s_id", COLLECTION_TASK)));
        return IDUtils.isNull(taskId) ? Collections.emptyList() : Collections.singletonList(taskId);
    }

    protected void showEntryParam() {
        // The grid is cleared first so that rows from a previous task never remain, even when no
        // task is now selected.
        this.getModel().deleteEntryData("entryentity");
        if (CollectionUtils.isEmpty(this.getTaskIds())) {
            return;
        }
        Map<String, Object> mustInputParam = (Map)this.getView().getFormShowParameter().getCustomParam("mustInputParam");
        Map<String, Object> mustInputParamVal = (Map)this.getView().getFormShowParameter().getCustomParam("mustInputParam_Val");
        // Working copies are made because matched keys are removed below. The custom params
        // themselves stay untouched, and whatever keys remain afterwards are the required names
        // this task lacks.
        mustInputParam = mustInputParam == null ? new HashMap<String, Object> () : new HashMap(mustInputParam);
        mustInputParamVal = mustInputParamVal == null ? new HashMap<String, Object>() : new HashMap(mustInputParamVal);
        DynamicObjectCollection params = EPDMETLTaskHelper.getParamsByTaskIds(this.getTaskIds());
        //去除变量重复的参数
        Set<Long> varIds = new HashSet<>(params.size());
        // 分录行号，跳过重复变量时不递增
        int rowIndex = 0;
        for (int i = 0; i < params.size(); i++) {
        	DynamicObject param = (DynamicObject)params.get(i);
        	Long varId = param.getLong(PARAM_VAR_KEY);
        	boolean isvar = IDUtils.isNotNull(varId);
       	 	// 变量去重
        	if(isvar && varIds.contains(varId)){
        	    continue;
       	    }
       	    varIds.add(varId);

        	// One row is appended for each kept parameter, so rowIndex always points at the new
        	// row. For example, params [A var 5, B var 5, C plain] give A in row 0 and C in row 1,
        	// and B is skipped.
        	this.getModel().batchCreateNewEntryRow("entryentity", 1);
        	String number = param.getString(isvar ? "params.param_var_basedata.number" : "params.param_number");
        	String name = param.getString(isvar ? "params.param_var_basedata.name" : "params.param_name");
        	Object value ;
        	if (isvar) {
        		// A value supplied by the caller wins and is removed from the working map.
        		// Otherwise the value stored on the task parameter is used.
        		value = mustInputParamVal.containsKey(number) ? mustInputParamVal.remove(number) : param.getString("params.param_value");
        	} else {
        		value =  mustInputParam.containsKey(number) ? mustInputParam.remove(number) : param.getString("params.param_value");
        	}
        	this.getModel().setValue("param_number", number, rowIndex);
        	this.getModel().setValue("param_name", name, rowIndex);
        	this.getModel().setValue("param_value", value, rowIndex);
        	if(isvar){
				// Each row is linked to either the variable or the task, never both. getEntryParam
				// groups rows by these two fields.
				this.getModel().setValue("var", varId, rowIndex);
			} else {
				this.getModel().setValue("task", param.getLong("id"), rowIndex);
			}
        	rowIndex++;
        }
        // Leftover keys are required parameters this task does not have. The task is cleared,
        // which empties the grid again. Both checks can fire for the same task.
        if (!mustInputParam.isEmpty()) {
        	this.getView().showTipNotification(String.format(ResManager.loadKDString("采集任务必须包含如下字段：%s。", "CheckCollectionConfigPlugin_3", "epm-epml-formplugin"), mustInputParam.keySet()));
        	this.getModel().setValue(COLLECTION_TASK, null);
        }
        if (!mustInputParamVal.isEmpty()) {
        	this.getView().showTipNotification(String.format(ResManager.loadKDString("采集任务必须包含如下动态参数字段：%s。", "CheckCollectionConfigPlugin_4", "epm-epml-formplugin"), mustInputParamVal.keySet()));
        	this.getModel().setValue(COLLECTION_TASK, null);
        }
    }

    /**
     * Builds the result map for the first selected task: "id" plus each parameter number mapped to
     * its value. Plain parameters take their grid value by task, and variables take theirs by
     * variable id.
     */
    protected Map<String, Object> getEntryParam() {
        List<Long> taskIds = getTaskIds();
        if (CollectionUtils.isEmpty(taskIds)) {
            throw new KDBizException(ResManager.loadKDString("请选择采集任务。", "CheckCollectionConfigPlugin_5", "epm-epml-formplugin"));
        }
        Map<Long, Map<String, Object>> muitlTask = new HashMap<>(taskIds.size());
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        Map<String, Object> mustInputParamVal = (Map)this.getView().getFormShowParameter().getCustomParam("mustInputParam_Val");
        if (CollectionUtils.isNotEmpty(entry)) {
            // 构建参数值映射
            // <taskId,<number,value>>
            Map<Long, List<DynamicObject>> taskParamsMap = entry.stream()
                    .filter(e -> !Objects.isNull(e.get("task"))).collect(Collectors.groupingBy(e -> (Long) e.getDynamicObject("task").getPkValue()));
            Map<Long, Map<String, Object>> taskParamsValueMap = taskParamsMap.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().stream()
                            .collect(Collectors.toMap(t -> t.getString("param_number"), t -> t.getString("param_value"), (v1, v2) -> v1))));
            // <varId<number,value>>
            Map<Long, List<DynamicObject>> varMap = entry.stream()
                    .filter(e -> !Objects.isNull(e.get("var"))).collect(Collectors.groupingBy(e -> (Long) e.getDynamicObject("var").getPkValue()));
            Map<Long, Map<String, Object>> varValueMap = varMap.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().stream()
                            .collect(Collectors.toMap(t -> t.getString("param_number"), t -> t.getString("param_value"), (v1, v2) -> v1))));
            // 填充参数值
            DynamicObjectCollection params = EPDMETLTaskHelper.getParamsByTaskIds(taskIds);
            for (DynamicObject param : params) {
                Long taskId = param.getLong("id");
                Long varId = param.getLong(PARAM_VAR_KEY);
                boolean isvar = IDUtils.isNotNull(varId);
                String paramNumber = param.getString("params.param_number");
                String varNumber = isvar ? param.getString("params.param_var_basedata.number") : paramNumber;
                // Each task's map is created through newParamsByTaskId, so it always contains
                // "id".
                Map<String, Object> valueMap = muitlTask.computeIfAbsent(taskId, e -> this.newParamsByTaskId(taskId));
                Map<String, Object> taskValue = taskParamsValueMap.getOrDefault(taskId, Collections.emptyMap());
                // Copied so that the putAll below does not change varValueMap. Caller-supplied
                // variable values override the grid values for every variable.
                Map<String, Object> varValue = new HashMap<>(varValueMap.getOrDefault(varId, Collections.emptyMap()));
                if(mustInputParamVal!=null){
                	varValue.putAll(mustInputParamVal);
                }
                Object value = isvar ? varValue.get(varNumber) : taskValue.get(paramNumber);
                // D.s turns the value into a string for the empty check. The error names
                // varNumber, which equals paramNumber for plain parameters.
                if (StringUtils.isEmpty(D.s(value))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%s：参数赋值不能为空。",
                    		"CheckCollectionConfigPlugin_6", "epm-epml-formplugin"), varNumber));
                }
                // Stored under the parameter's own number even for variables, so several
                // parameters sharing one variable each receive that variable's value.
                valueMap.put(paramNumber, value);
            }
            // Tasks without any parameters still get an entry holding just "id".
            taskIds.stream().filter(taskId -> !muitlTask.containsKey(taskId))
                    .forEach(taskId -> muitlTask.computeIfAbsent(taskId, e -> this.newParamsByTaskId(taskId)));
        } else {
            taskIds.forEach(taskId -> muitlTask.computeIfAbsent(taskId, e -> this.newParamsByTaskId(taskId)));
        }
        // Only the first task's map is returned. With the single id from getTaskIds, that is the
        // whole result.
        return muitlTask.get(taskIds.get(0));
    }

    protected Map<String, Object> newParamsByTaskId(Long taskId) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("id", taskId);
        return map;
    }
}
