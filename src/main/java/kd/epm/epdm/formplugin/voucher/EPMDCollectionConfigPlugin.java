/*
 * Drives a dialog in which the user picks one or several deployed ETL collection tasks, fills in
 * their run parameters and hands the result back to the calling form. When the form is created,
 * the custom parameter "id" decides single or multi mode. That mode is kept in the page cache, and
 * every later lookup of the task field goes through isMulti(), so afterCreateNewData must run
 * first. Choosing tasks rebuilds the entryentity grid from the tasks' parameters, merging
 * parameters bound to the same variable into one row. Clicking param_value opens a picker for the
 * row's reference type, and the OK button checks every task, asks for confirmation on failures,
 * then returns the values per task and closes.
 */
package kd.epm.epdm.formplugin.voucher;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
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
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.etl.bo.DataRange;
import kd.epm.epdm.business.etl.bo.EtlParamRefBDBO;
import kd.epm.epdm.business.etl.bo.EtlParamRefBO;
import kd.epm.epdm.business.etl.bo.EtlParamRefDimBO;
import kd.epm.epdm.business.etl.bo.EtlParamRefEnumPO;
import kd.epm.epdm.business.etl.exception.EtlRunException;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.fieldrange.DimF7Param;
import kd.epm.epdm.business.fieldrange.MemberRange;
import kd.epm.epdm.common.enums.DataModelRefTypeEnum;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.common.util.IDataModelUtils;

public class EPMDCollectionConfigPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Key of the single-select task field, shown only when the "id" custom parameter is not a JSON
     * array.
     */
    private final static String COLLECTION_TASK = "collectiontask";
    /**
     * Key of the multi-select task field, used instead of COLLECTION_TASK in multi mode.
     */
    private final static String COLLECTION_TASK_MULTI = "collectiontask_multi";
    private final static String SUB_PAGE_ID_CACHE = "subPageId";
    private final static String BTN_OK = "btnok";

    /**
     * Container of the parameter grid; showEntryParam hides it when the selected tasks have no
     * parameters.
     */
    private final static String FLEX_AREA = "paramsetting";
    private final static String PARAM_AREA = "param_area";

    /**
     * Page cache key holding "true" or "false", written in afterCreateNewData and read by
     * isMulti().
     */
    private static final String IS_MULTI = "is_multi";
    /**
     * Property path of the variable a task parameter is bound to; appending ".number" or ".name"
     * reads that variable's fields, and a non-null id means the parameter shares its value with
     * every other parameter bound to the same variable.
     */
    private static final String PARAM_VAR_KEY="params.param_var_basedata";

    private static final Log log = LogFactory.getLog(EPMDCollectionConfigPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both task fields get the F7 listener because the visible one depends on the mode, which
        // is only known later in afterCreateNewData.
        this.addClickListeners(new String[]{BTN_OK,"param_value"});
        EpbsControlUtils.addF7SelectListener(this.getView(), this,
                new String[]{COLLECTION_TASK, COLLECTION_TASK_MULTI});
    }


    /**
     * Restricts both task pickers to deployed tasks, and to the target data model passed in the
     * "tartype" custom parameter when present: a collection becomes an "in" filter and a single
     * value an "=" filter, e.g. a list [M1, M2] gives datamodetar in (M1, M2).
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        switch (name) {
            case COLLECTION_TASK:
            case COLLECTION_TASK_MULTI: {
                Object dataModeNumber = this.getView().getFormShowParameter().getCustomParam("tartype");
                List<QFilter> customQFilters = evt.getCustomQFilters();
                if (null != dataModeNumber) {
                    if (dataModeNumber instanceof Collection)
                        customQFilters.add(new QFilter("datamodetar", "in", dataModeNumber));
                    else
                        customQFilters.add(new QFilter("datamodetar", "=", dataModeNumber));
                }
                // The deployed-status filter is added even when no tartype was passed.
                customQFilters.add(new QFilter("status", "=", ETLStatusEnum.Deployed.getNumber()));
                break;
            }
        }
    }

    /**
     * Sends OK to btnok and param_value to the value picker; any exception while opening the
     * picker is logged and shown as an error notification instead of propagating.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            this.btnok();
        } else if ("param_value".equals(key)) {
            try {
                this.showParamRefForm();
            } catch (Exception e) {
                log.error(e);
                this.getView().showErrorNotification(
                        ResManager.loadKDString("打开F7失败：%s。", "EPMDCollectionConfigPlugin_6",
                                "epm-epml-formplugin", e.getMessage()));
            }
        }
    }

    /**
     * 窗口被关闭时的回调
     *
     * @param closedCallBackEvent event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (actionId != null) {
            // Picker close callbacks use the key "param_value_" plus the reference type name, so
            // stripping the prefix yields the type, e.g. "param_value_Enum" gives "Enum".
            if (actionId.startsWith("param_value")) {
                dealF7Back(returnData, actionId.replace("param_value_", ""));
            }
        }

    }

    /**
     * 处理f7返回
     *
     * @param f7Value
     * @param f7Type
     */
    private void dealF7Back(Object f7Value, String f7Type) {

        // A null return leaves the current parameter value untouched.
        if (f7Value == null) {
            return;
        }
        // Turns the picked items into a list of numbers whose source depends on the type:
        // dimension member ranges, enum rows, or base-data rows whose primary keys are mapped to
        // the configured reference field.
        final DataModelRefTypeEnum typeEnum = DataModelRefTypeEnum.getEnumByName(f7Type);

        List<String> valueList = new ArrayList<>(16);
        if (typeEnum == DataModelRefTypeEnum.EpmDimension) {
            if (f7Value instanceof List) {
                List<MemberRange> memberValues = (List) f7Value;
                for (MemberRange memberRange : memberValues) {
                    valueList.add(memberRange.getMemberNumber());
                }
            }
        } else if (typeEnum == DataModelRefTypeEnum.Enum) {
            if (f7Value instanceof ListSelectedRowCollection) {
                for (ListSelectedRow selectedRow : (ListSelectedRowCollection) f7Value) {
                    valueList.add(selectedRow.getNumber());
                }
            }
        } else if (typeEnum == DataModelRefTypeEnum.Assistantdata
                || typeEnum == DataModelRefTypeEnum.Entityobject) {
            if (f7Value instanceof ListSelectedRowCollection) {
                // Base-data rows only carry primary keys, so the focused row's param_refdata is
                // parsed again to learn which entity to query and which field holds the value to
                // store.
                int row = IDataModelUtils.getEntryRowIndex(this, "entryentity");
                String refData = D.s(this.getModel().getValue("param_refdata", row));
                if (StringUtils.isNotEmpty(refData)) {
                    EtlParamRefBDBO refDataBO = JSONUtils.parse(refData, EtlParamRefBDBO.class);
                    if (refDataBO != null) {
                        List<Long> selectIdList = new ArrayList<>(16);
                        for (ListSelectedRow selectedRow : (ListSelectedRowCollection) f7Value) {
                            selectIdList.add((Long) selectedRow.getPrimaryKeyValue());
                        }
                        if (!selectIdList.isEmpty()) {
                            // Assistant data is always queried from bos_assistantdata_detail,
                            // entity objects from the entity named by the reference value; only
                            // the reference field is selected.
                            DynamicObjectCollection objects = QueryServiceHelper
                                    .query(
                                            typeEnum == DataModelRefTypeEnum.Assistantdata ?
                                                    "bos_assistantdata_detail" : refDataBO.getValue(),
                                            refDataBO.getRefField(),
                                            new QFilter[]{
                                                    new QFilter(
                                                            "id",
                                                            "in", selectIdList)});
                            for (DynamicObject obj : objects) {
                                valueList.add(obj.getString(refDataBO.getRefField()));
                            }
                        }
                    }
                }

            }
        }
        // Selections are joined with commas, e.g. members A and B give "A,B"; an empty result
        // leaves param_value as it was.
        if (!valueList.isEmpty()) {
            this.getModel().setValue("param_value", String.join(",", valueList));
        }
    }


    /**
     * 打开参数值选择界面
     */
    protected void showParamRefForm() {
        // Reads the reference description stored on the focused grid row; a row without
        // param_refdata opens nothing.
        int row = IDataModelUtils.getEntryRowIndex(this, "entryentity");
        String refData = D.s(this.getModel().getValue("param_refdata", row));
        if (StringUtils.isNotEmpty(refData)) {
            // The parsed object is cast below to EtlParamRefDimBO, EtlParamRefBDBO or
            // EtlParamRefEnumPO according to refType, so the parse must yield the subtype matching
            // that type or the cast fails.
            EtlParamRefBO refDataBO = JSONUtils.parse(refData, EtlParamRefBO.class);
            if (refDataBO == null) {
                return;
            }
            String refType = refDataBO.getRefType();
            if (DataModelRefTypeEnum.EpmDimension.name().equals(refType)) {
                EtlParamRefDimBO dimBO = (EtlParamRefDimBO) refDataBO;
                DimF7Param dimF7Param = new DimF7Param();
                dimF7Param.setAppNumber(dimBO.getApp());
                dimF7Param.setDimNumber(dimBO.getValue());
                dimF7Param.setF8(false);
                dimF7Param.setMulSelect(true);
                dimF7Param.setModelId(dimBO.getModel());
                Long bizModelId = dimBO.getBizModel();
                // When the dimension reference has no business model, one is derived from its data
                // model through getEmrBizModelId.
                if (IDUtils.isEmptyLong(bizModelId)) {
                    bizModelId = EPDMETLTaskHelper.getEmrBizModelId(dimBO.getDataModel());
                }
                dimF7Param.setBizModelId(bizModelId);
                // The callback key carries the reference type so dealF7Back knows how to read the
                // returned value.
                dimF7Param.setCloseCallBackKey("param_value_" + refType);
                EPDMETLTaskHelper.openDimMemberF7(this, dimF7Param);
                return;
            } else {
                ListShowParameter showParameter = null;
                if (DataModelRefTypeEnum.Entityobject.name().equals(refType)
                        || DataModelRefTypeEnum.Assistantdata.name().equals(refType)) {
                    EtlParamRefBDBO bdbo = (EtlParamRefBDBO) refDataBO;
                    showParameter = DataModelPresetHelper
                            .showRefValueF7(getView(), bdbo.getValue(), refType, listParameter -> {
                                String formKey =
                                        DataModelRefTypeEnum.Assistantdata.name().equals(refType)
                                                ? "bos_assistantdata_detail" : refDataBO.getValue();
                                MainEntityType dataEntityType =
                                        MetadataServiceHelper.getDataEntityType(formKey);
                                List<DataRange> dataRangeList = bdbo.getDataRangeList();
                                if (dataRangeList != null && !dataRangeList.isEmpty()) {
                                    for (DataRange dataRange : dataRangeList) {
                                        IDataEntityProperty property = DataModelServiceHelper.get()
                                                .getFieldProp(dataEntityType,
                                                        dataRange.getRangeField());
                                        QFilter qFilter = EPDMETLTaskHelper
                                                .buildQFilterByDataRange(
                                                        property, dataRange.getRangeField(),
                                                        dataRange.getRangeCompare(),
                                                        dataRange.getRangeValue());
                                        if (qFilter != null) {
                                            listParameter.getListFilterParameter().getQFilters()
                                                    .add(qFilter);
                                        }
                                    }
                                }
                            });

                } else if (DataModelRefTypeEnum.Enum.name().equals(refType)) {
                    // Enum lists get no extra filtering, so no customizer is passed.
                    EtlParamRefEnumPO enumPO = (EtlParamRefEnumPO) refDataBO;
                    showParameter = DataModelPresetHelper
                            .showRefValueF7(getView(), enumPO.getValue(),
                                    DataModelRefTypeEnum.Enum.name(), null);
                }
                // Other reference types leave showParameter null and open nothing; every list
                // opened here allows multiple selection and reports back under "param_value_" plus
                // the type.
                if (showParameter != null) {
                    showParameter.setCloseCallBack(
                            new CloseCallBack(this, "param_value_" + refType));
                    showParameter.setMultiSelect(true);
                    this.getView().showForm(showParameter);
                }
            }

        }
    }

    /**
     * 确认按钮回调
     */
    protected void btnok() {
        // Each selected task is loaded with the fields checkBeforeRun inspects and then checked;
        // failures are collected as "number:message" instead of stopping the loop, so problems of
        // all tasks are shown together.
        List<Long> taskIds = getTaskIds();
        StringBuilder confirmMsg = new StringBuilder();
        String taskNumber = null;
        for (Long taskId : taskIds) {
            try {
                String selectFields = "number,tartype,multids,modeltar,bizmodeltarid,apptar,filters.filter_compare,filters.isvar,filters.filter_column,mapping_entries.tar_column,mapping_entries.src_column,mapping_entries.mappedtype,importmode";
                DynamicObject etlTaskInfo = BusinessDataServiceHelper.loadSingle(taskId,
                        "epdm_etl_task", selectFields);
                // The number is read before the check so a failure message names the task being
                // checked.
                taskNumber = etlTaskInfo.getString("number");
                EPDMETLTaskHelper.checkBeforeRun(etlTaskInfo);
            } catch (EtlRunException exception) {
                confirmMsg.append(taskNumber).append(":").append(exception.getMessage());
            }
        }
        // With no failures the values are returned at once; otherwise the collected messages are
        // shown and returning waits for confirmCallBack.
        if (StringUtils.isEmpty(confirmMsg.toString())) {
            runTask();
        } else {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmRun",
                    this);
            getView().showConfirm(confirmMsg.toString(), MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, confirmCallBacks);
        }

    }

    /**
     * getEntryParam runs before close, so if it throws for an empty parameter value the dialog
     * stays open.
     */
    private void runTask(){
        this.getView().returnDataToParent(this.getEntryParam());
        this.getView().close();

    }

    /**
     * 确认框回调
     *
     * @param evt
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Only the "confirmRun" box with a Yes result goes on to return the values; any other
        // result does nothing.
        if (StringUtils.equals("confirmRun", evt.getCallBackId())
                && evt.getResult() == MessageBoxResult.Yes) {
            runTask();
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object source = parameter.getCustomParam("source");

        Label label = this.getControl("labelap");
        String text = ResManager.loadKDString(
                "选择采集任务后动态显示的参数是数据查询所需要的条件，如您输入不合法可能导致您无法采集到所需要的数据，参数格式有疑可检查EPM数据中心->集成服务->采集任务->启动方案中的参数绑定。",
                "EPMDCollectionConfigPlugin_2", "epm-epml-formplugin");
        label.setText(text);
        this.getModel().setValue("tiptitle",
                ResManager.loadKDString("注意事项：", "EPMDCollectionConfigPlugin_3",
                        "epm-epml-formplugin"));
        // A JSON array in the "id" custom parameter switches the form into multi mode; the flag is
        // cached so isMulti() and getCollectionTaskKey() report the same mode on later requests.
        Object idInfo = this.getView().getFormShowParameter().getCustomParam("id");
        boolean isMulti = idInfo instanceof JSONArray;
        this.getPageCache().put(IS_MULTI, String.valueOf(isMulti));
        String taskKey = getCollectionTaskKey();
        // The id is the array's first element in multi mode, 0 for an empty array, or the
        // parameter converted by D.l in single mode; it is also the value set below in single mode
        // and feeds the lock check.
        long id = isMulti ? CollectionUtils.isNotEmpty((JSONArray)idInfo)?((JSONArray)idInfo).getLong(0):0
                : D.l(idInfo);
        // Multi mode with ids fills the multi field with all of them, otherwise the single id is
        // set, e.g. [101,102] selects both tasks while 101 selects one.
        this.getModel().setValue(taskKey,
                isMulti && CollectionUtils.isNotEmpty((JSONArray)idInfo)?((JSONArray)idInfo).toArray():id);
        // Only the field of the current mode is shown and required.
        this.getView().setVisible(isMulti, COLLECTION_TASK_MULTI);
        this.getView().setVisible(!isMulti, COLLECTION_TASK);
        ((BasedataEdit)this.getControl(COLLECTION_TASK)).setMustInput(!isMulti);
        ((BasedataEdit)this.getControl(COLLECTION_TASK_MULTI)).setMustInput(isMulti);

        // The task field is locked when the source is "emr", or when a positive id was passed
        // together with collectiontask_enable equal to "false" in any letter case.
        if("emr".equals(source) ||
                id > 0 && Boolean.FALSE.toString().equalsIgnoreCase((String)this.getView().getFormShowParameter().getCustomParam("collectiontask_enable"))){
            this.getView().setEnable(Boolean.FALSE,taskKey);
        }
        // Builds the parameter grid for the preselected tasks.
        showEntryParam();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only a change to the field of the current mode rebuilds the grid.
        if (getCollectionTaskKey().equals(name)) {
            showEntryParam();
        }
    }

    /**
     * Returns false until afterCreateNewData has cached the flag, so the single field key is used
     * before then.
     */
    protected boolean isMulti(){
        return Boolean.TRUE.toString().equals(this.getPageCache().get(IS_MULTI));
    }

    protected String getCollectionTaskKey(){
        return isMulti() ? COLLECTION_TASK_MULTI : COLLECTION_TASK;
    }

    /**
     * Single mode yields the picked task's key, multi mode reads fbasedataid_id from each selected
     * row, and a null or other value gives an empty list.
     */
    protected List<Long> getTaskIds(){
        Object task = this.getModel().getValue(getCollectionTaskKey());
        if(task instanceof DynamicObject){
            return Collections.singletonList((Long)((DynamicObject)task).getPkValue());
        }
        if(task instanceof MulBasedataDynamicObjectCollection){
            return ((MulBasedataDynamicObjectCollection)task).stream().map(e->e.getLong("fbasedataid_id")).collect(Collectors.toList());
        }
        return Collections.EMPTY_LIST;
    }

    protected void showEntryParam() {
        // Each parameter row returned for the selected tasks becomes at most one grid row.
        DynamicObjectCollection params = EPDMETLTaskHelper.getParamsByTaskIds(getTaskIds());
        boolean hasParams = CollectionUtils.isNotEmpty(params);
        this.getView().setVisible(hasParams, FLEX_AREA);
        IDataModel dataModel = this.getModel();
        // The grid is cleared on every call, so values typed before a task change are lost.
        dataModel.deleteEntryData("entryentity");
        if (hasParams) {
            // varIds remembers variables already shown, so parameters bound to the same variable
            // collapse into one row, e.g. two tasks both bound to variable V give a single V row;
            // unbound parameters always get their own row.
            Set<Long> varIds = new HashSet<>(params.size());
            // i is the index of the next row to fill, which falls behind the loop position once
            // duplicates are skipped.
            int i = 0;
            for (DynamicObject param : params) {
                Long varId = param.getLong(PARAM_VAR_KEY);
                boolean isvar=IDUtils.isNotNull(varId);
                if(isvar && varIds.contains(varId)){
                    continue;
                }
                varIds.add(varId);
                dataModel.batchCreateNewEntryRow("entryentity", 1);
                // Bound rows show the variable's number and name instead of the parameter's.
                String number = param.getString(isvar ? PARAM_VAR_KEY+".number" : "params.param_number");
                String name = param.getString(isvar ? PARAM_VAR_KEY+".name" : "params.param_name");
                String value = param.getString("params.param_value");
                dataModel.setValue("param_number", number, i);
                dataModel.setValue("param_name", name, i);
                dataModel.setValue("param_value", value, i);
                // A row stores either the variable or the task, never both; getEntryParam uses
                // this to tell shared values from task-specific ones.
                if(isvar){
                    dataModel.setValue("var",varId,i);
                }else{
                    dataModel.setValue("task",param.getLong("id"),i);
                }
                dataModel.setValue("param_refdata", param.getString("params.param_refdata"), i);
                i++;
            }
        }
    }

    /**
     * Resolves each task's parameter values from the grid into a map keyed by task id, each inner
     * map starting with the task's "id".
     */
    protected Map<String,Object> getEntryParam(){
        List<Long> taskIds = getTaskIds();
        Map<Long, Map<String, Object>> muitlTask = new HashMap<>(taskIds.size());
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        if(CollectionUtils.isNotEmpty(entry)) {
            // Task rows are grouped by task id into param_number to param_value maps; if a number
            // appears twice in one task, the first value wins.
            Map<Long, List<DynamicObject>> taskParamsMap =
                    entry.stream().filter(e->!Objects.isNull(e.get("task"))).collect(Collectors.groupingBy(e -> (Long) e.getDynamicObject("task").getPkValue()));
            Map<Long, Map<String, Object>> taskParamsValueMap =
                    taskParamsMap.entrySet().stream().collect(Collectors.toMap(e -> e.getKey(),
                            e -> e.getValue().stream().collect(Collectors.toMap(t -> t.getString("param_number"), t -> t.getString("param_value"), (v1, v2) -> v1))));

            // Variable rows are grouped the same way by variable id; their param_number holds the
            // variable number written by showEntryParam.
            Map<Long, List<DynamicObject>> varMap =
                    entry.stream().filter(e->!Objects.isNull(e.get("var"))).collect(Collectors.groupingBy(e -> (Long) e.getDynamicObject("var").getPkValue()));
            Map<Long, Map<String, Object>> varValueMap =
                    varMap.entrySet().stream().collect(Collectors.toMap(e -> e.getKey(),
                            e -> e.getValue().stream().collect(Collectors.toMap(t -> t.getString("param_number"), t -> t.getString("param_value"), (v1, v2) -> v1))));
            // The parameter list is reloaded so every bound parameter of every task receives the
            // shared value, stored under that task's own parameter number.
            DynamicObjectCollection params = EPDMETLTaskHelper.getParamsByTaskIds(taskIds);
            for(DynamicObject param : params) {
                Long taskId = param.getLong("id");
                Long varId = param.getLong(PARAM_VAR_KEY);
                boolean isvar = IDUtils.isNotNull(varId);
                String paramNumber = param.getString("params.param_number");
                String varNumber = isvar ? param.getString(PARAM_VAR_KEY+".number") : paramNumber;
                Map<String, Object> valueMap =
                        muitlTask.computeIfAbsent(taskId, e2 -> this.newParamsByTaskId(taskId));
                Map<String, Object> taskValue = taskParamsValueMap.getOrDefault(taskId, Collections.emptyMap());
                Map<String, Object> varValue = varValueMap.getOrDefault(varId,Collections.emptyMap());
                // Example: if task 101's P1 and task 102's P2 are both bound to V and the V row
                // holds "X", task 101 gets P1=X and task 102 gets P2=X.
                Object value = isvar ? varValue.get(varNumber) : taskValue.get(paramNumber);
                // An empty value aborts the whole return with an error naming the variable number,
                // or the parameter number for unbound parameters.
                if (StringUtils.isEmpty(D.s(value))) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("%s：参数赋值不能为空。", "EPMDCollectionConfigPlugin_5",
                                    "epm-epml-formplugin"), varNumber));
                }
                valueMap.put(paramNumber, value);
            }
            // 填充未设置参数的任务
            taskIds.stream().filter(taskId->!muitlTask.containsKey(taskId)).forEach(taskId->{
                Map<String, Object> map = muitlTask.computeIfAbsent(taskId, e -> this.newParamsByTaskId(taskId));
            });
        }else{
            // With an empty grid no values are read and each task gets a map holding only its id.
            taskIds.stream().forEach(taskId->{
                Map<String, Object> map = muitlTask.computeIfAbsent(taskId, e -> this.newParamsByTaskId(taskId));
            });
        }
        Map<String,Object> result = null;
        // Multi mode wraps all task maps under "multiids"; single mode returns the first task's
        // map directly, or null when no task is selected.
        if(isMulti()){
            result = new HashMap<>(4);
            result.put("multiids",muitlTask);
        }else {
            if(CollectionUtils.isNotEmpty(taskIds))
            result = muitlTask.get(taskIds.get(0));
        }
        return result;
    }

    /**
     * Starting map for one task's values, so each returned map carries its task id under "id" next
     * to the parameter values.
     */
    protected Map<String,Object> newParamsByTaskId(Long taskId){
        Map<String,Object> map = new HashMap<>(8);
        map.put("id",taskId);
        return map;
    }

}
