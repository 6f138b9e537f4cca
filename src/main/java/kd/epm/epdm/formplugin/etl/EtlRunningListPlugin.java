/*
 * List plugin for ETL run records (epdm_etl_running_status), each of which references a remote
 * data-stream record through deployid. For every page load it clears cached iscx_data_stream data,
 * copies the stream's state into the run record when the two differ (saving the change and caching
 * it), and fills in a formatted runtime. After binding, any row whose state is "F" gets a red
 * state cell. Hyperlinks open the owning task form or the stream list. Retry and terminate are
 * passed to the inherited act together with the allowed current states and a target state;
 * getRowsByStatus, retry, tryTerminate and disable are the overridden hooks for those actions. The
 * view operations open log or detail pages, and each handled operation ends by writing an
 * operation log against the records' tasks.
 */
package kd.epm.epdm.formplugin.etl;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.bean.OpCodeInfo;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.epdm.EtlUtil;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * 数据流任务执行状态
 */
public class EtlRunningListPlugin extends AbstractEtlListPlugin {

    private static final Log log = LogFactory.getLog(EtlRunningListPlugin.class);

    /**
     * Field list for every loadSingle and load of run records in this class; the deployid
     * reference supplies the stream's id and state.
     */
    public final String selectFields="id,deployid,deployid.id,status,task.id,state";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Styles are computed before super.afterBindData runs, using the rows already bound to the
        // list.
        setListUnitStyle();
        super.afterBindData(e);
    }

    private void setListUnitStyle() {
        List<CellStyle> cellStyles = new ArrayList<>();
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // Fetches data for all rows currently in the list and treats column index 4 of each row as
        // the state. A row whose state is "F" gets a red foreground in its deployid_state cell at
        // the same row index.
        Map<String, Object> qingData = billList.getQingData(0, billList.getCurrentListAllRowCollection().size());
        List<List<Object>> rows = (List<List<Object>>) qingData.get("rows");
        for (int i = 0; i < rows.size(); i++) {
            List<Object> row = rows.get(i);
            String state = D.s(row.get(4));
            if ("F".equals(state)) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setFieldKey("deployid_state");
                cellStyle.setRow(i);
                cellStyle.setForeColor("rgb(251,35,35)");
                cellStyles.add(cellStyle);
            }
        }
        billList.setCellStyle(cellStyles);
    }


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The stream entity's cached data is removed before every page fetch, so the
                // deployid state compared in beforePackageData is loaded fresh for each page.
                BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("iscx_data_stream"));
                return super.getData(start, limit);
            }
        });
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        //执行时长格式化，状态对齐远程云。
        DynamicObjectCollection pageData = e.getPageData();
        for (DynamicObject row : pageData) {
            Date startTime = row.getDate("createtime");
            Date endTime = row.getDate("endtime");
            // A row with no stream is skipped entirely, so it gets neither a state sync nor a
            // runtime.
            DynamicObject obj = row.getDynamicObject("deployid");
            if(null==obj){
                continue;
            }
            String iscState=obj.getString("state");
            String epmdState=row.getString("state");
            // When the states differ, the remote state wins except in one case. If the remote
            // state is RUN_S and the local state is RUN_S1, RUN_F or RUN_B, the local value is
            // kept and the runtime is not filled for that row.
            if(!StringUtils.equals(iscState,epmdState)){
                //状态不相同，需要同步一次数据。
                //如果云侧状态为 成功，本地状态 为 部分成功 或失败或 中止，不更新
                if(ETLStatusEnum.RUN_S.getNumber().equals(iscState)&&
                        (ETLStatusEnum.RUN_S1.getNumber().equals(epmdState)||
                          ETLStatusEnum.RUN_F.getNumber().equals(epmdState)||
                          ETLStatusEnum.RUN_B.getNumber().equals(epmdState))){
                    continue;
                }
                row.set("state",iscState);
                // A missing end time is replaced by the stream's modifytime, but only for
                // computing the runtime here; it is not written back.
                if(endTime==null){
                    endTime=obj.getDate("modifytime");
                }
                // Setting the page row affects only what is displayed. This call reloads the
                // record and saves the new state, and the cache entry keyed by the stream id keeps
                // that state for 3600 seconds.
                updateRunningStatus(row.getPkValue(),iscState);
                Object batchNo = IDataModelUtils.getEntityValue(row, "deployid", "id");
                AppCacheServiceHelper.put("epdm_etl_running_status:" + batchNo, iscState, 3600);
            }
            if (null != startTime && null != endTime) {
                // Runtime is end minus start in milliseconds, formatted by EtlUtil.formatDuring;
                // for example, a start of 10:00:00 and an end of 10:01:30 give 90000 ms. Rows
                // missing either date keep their existing runtime.
                row.set("runtime", EtlUtil.formatDuring(endTime.getTime() - startTime.getTime()));
            }
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The default link action is cancelled and the epdm_etl_task form opens instead. If the
        // focused record or its task cannot be loaded, the form opens without a pk id or edit
        // parameters.
        if ("task_number".equals(args.getFieldName())) {
            args.setCancel(true);
            BaseShowParameter formShowParameter = new BaseShowParameter();
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), getBizAppId());
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.setFormId("epdm_etl_task");
            if (getFocusRowPkId() != null) {
                QFilter filter=new QFilter("id","=",getFocusRowPkId());
                DynamicObject obj =BusinessDataServiceHelper.loadSingle("epdm_etl_running_status",selectFields,new QFilter[]{filter});
                if(null!=obj&&null!=obj.getDynamicObject("task")) {
                    formShowParameter.setPkId(obj.getDynamicObject("task").getLong("id"));
                    formShowParameter.setCustomParam("id", obj.getDynamicObject("task").getLong("id"));
                    formShowParameter.setCustomParam("actType", "edit");
                }
            }
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "refresh_list"));
            this.getView().showForm(formShowParameter);
        } else if("deployid_number".equals(args.getFieldName())){
            //远程云进行连接，对应的编码

            args.setCancel(true);
            // Opens the iscx_data_stream list filtered to the focused record's stream id; nothing
            // opens if the record or its stream is missing.
            if (getFocusRowPkId() != null) {
                //进入数据流建模列表
                QFilter filter=new QFilter("id","=",getFocusRowPkId());
                DynamicObject obj =BusinessDataServiceHelper.loadSingle("epdm_etl_running_status",selectFields,new QFilter[]{filter});
                DynamicObject stream = null == obj ? null : obj.getDynamicObject("deployid");
                if(null!=stream){
                    ListShowParameter para=new ListShowParameter();
                    para.setBillFormId("iscx_data_stream");
                    OpenStyleUtil.setRightOpenStyle4MainNewTabPage(para, this.getView(), getBizAppId());
                    para.getListFilterParameter().setFilter(new QFilter("id","=",stream.getLong("id")));
                    this.getView().showForm(para);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        String operateKey =args.getOperateKey();
        // A failed operation stops here, with no action and no log; a null result is treated as
        // success.
        if (operationResult !=null && ! operationResult.isSuccess()){
            return;
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        // The operation's operatename variable is used both when acting and as the name in the
        // written log.
        String operateName = formOperate.getOption().getVariableValue("operatename");
        Object[] primaryKeyValues=null;
        switch (operateKey) {
            // Retry is requested for records whose state is RUN_F, RUN_S or RUN_X, with Running as
            // the target.
            case "retrybtn":
                primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                //重试，重新运行
                act(primaryKeyValues, "retry", operateName,
                        new ETLStatusEnum[]{ETLStatusEnum.RUN_F, ETLStatusEnum.RUN_S, ETLStatusEnum.RUN_X}, ETLStatusEnum.Running);
                break;
            // Terminate is requested for records whose state is RUN_R or RUN_S, with Stopping as
            // the target.
            case "terminate":
                primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                //中止
                act(primaryKeyValues, "terminate", operateName,
                        new ETLStatusEnum[]{ETLStatusEnum.RUN_R, ETLStatusEnum.RUN_S}, ETLStatusEnum.Stopping);
                break;
            case "view_log":
            case "view_trace":
            case "btn_dilog":
            case "btn_detail":
                primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                // More than one selection shows an error. With no selection the length is 0, so
                // the check passes and the focused row is used.
                if (primaryKeyValues.length > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择一条数据。",
                            "EtlRunningListPlugin_1", "epm-epml-formplugin"));
                    break;
                }
                // The page is chosen from the focused row, not from the selection.
                QFilter filter =new QFilter("id","=",getFocusRowPkId());
                DynamicObject obj =BusinessDataServiceHelper.loadSingle("epdm_etl_running_status",selectFields,new QFilter[]{filter});
                if(null==obj){
                    this.getView().showTipNotification(ResManager.loadKDString("执行记录不存在或者已经被删除。",
                            "EtlRunningListPlugin_2", "epm-epml-formplugin"));
                    break;
                }
                DynamicObject stream=obj.getDynamicObject("deployid");
                if(null==stream){
                    this.getView().showTipNotification(ResManager.loadKDString("执行记录不存在或者已经被删除。",
                            "EtlRunningListPlugin_2", "epm-epml-formplugin"));
                    break;
                }
                //查看，日志，明细等
                showLogListView(stream.getLong("id"), operateKey,true);
                break;
            // Any other operation key returns before logging.
            default:
                return;
        }

        // Every case above assigns primaryKeyValues before it breaks, so the log is written even
        // when a view case stopped with a notification. The log is keyed by the task ids of the
        // selected records.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epdm_etl_running_status", "task.id",
                new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
        Object[] pks = dynamicObjects.stream().map(d->d.getLong("task.id")).toArray();
        writeLog("epdm_etl_running_status", "epdm_etl_task", new OpCodeInfo(operateKey, operateName), pks);
    }

    @Override
    public DynamicObject[] getRowsByStatus(List<ETLStatusEnum> currList, Object[] primaryKeyValues) {
        // Eligibility is judged by the stream's state (deployid.state), not the record's own
        // state. Records with no stream, or whose stream state is not in currList, are dropped.
        QFilter filter = new QFilter("id", "in", primaryKeyValues);
        DynamicObject[] objects = BusinessDataServiceHelper.load("epdm_etl_running_status", selectFields, new QFilter[]{filter});
        List<DynamicObject> dynamicObjectList = new ArrayList<>();
        for (DynamicObject obj : objects) {
            DynamicObject stream=obj.getDynamicObject("deployid");
            if(null!=stream&&currList.contains(ETLStatusEnum.getByNumber(stream.getString("state")))){
                dynamicObjectList.add(obj);
            }
        }
        return dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]);
    }

    @Override
    public void retry(DynamicObject[] objects, ETLStatusEnum tar, IscxService iscxService,
                      List<DynamicObject> updates) {
        for (DynamicObject obj : objects) {
            DynamicObject stream=obj.getDynamicObject("deployid");
            if(null!=stream){
                long deployId=stream.getLong("id");
                // A record's status is set and queued for update only when the remote retry call
                // returns true.
                if (iscxService.retry(deployId)) {
                    obj.set("status", tar.getNumber());
                    updates.add(obj);
                }
            }
        }
    }

    @Override
    public void tryTerminate(DynamicObject[] objects, ETLStatusEnum tar, IscxService iscxService,
                             List<DynamicObject> updates) {
        for (DynamicObject obj : objects) {
            DynamicObject stream=obj.getDynamicObject("deployid");
            if(null!=stream){
                // If the stream is not in RUN_S, a remote terminate is requested and status is set
                // to the target. If it is in RUN_S, no remote call is made; instead the local
                // state becomes RUN_B and RUN_F is cached for 3600 seconds. Every record that has
                // a stream is queued for update either way.
                if(!ETLStatusEnum.RUN_S.getNumber().equalsIgnoreCase(stream.getString("state"))){
                    long deployId=stream.getLong("id");
                    iscxService.tryTerminate(deployId);
                    obj.set("status", tar.getNumber());
                }else{
                    obj.set("state", ETLStatusEnum.RUN_B.getNumber());
                    //存缓存
                    Object batchNo = IDataModelUtils.getEntityValue(obj, "deployid", "id");
                    AppCacheServiceHelper.put("epdm_etl_running_status:" + batchNo,
                            ETLStatusEnum.RUN_F.getNumber(), 3600);
                }
                updates.add(obj);
            }
        }
    }

    /**
     * Intentionally empty: disable does nothing for run records.
     */
    @Override
    public void disable(DynamicObject[] objects, ETLStatusEnum tar, IscxService iscxService,
                        List<DynamicObject> updates) {
        //执行列表不需要
    }


    /**
     * btn_detail opens the detail report and btn_dilog opens epdm_task_log; view_log and
     * view_trace open nothing here. When checkPermission is false, the page is marked as already
     * authorised, while afterDoOperation always passes true.
     */
    public void showLogListView(long id,String operateKey,boolean checkPermission){
        if("btn_detail".equals(operateKey)){
            //明细
            showDiDetail(id,checkPermission);
        }else if("btn_dilog".equals(operateKey)){
            //日志
            FormShowParameter p=new FormShowParameter();
            p.setFormId("epdm_task_log");
            p.setCustomParam("id",id);
            if(!checkPermission){
                p.setCustomParam("isHasRight",true);
                p.setHasRight(true);
            }
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(p, this.getView(), getBizAppId());
            this.getView().showForm(p);
        }
    }

    private void showDiDetail(long id,boolean checkPermission) {

        // The detail report opens in ADDNEW status, with the stream id passed as batNo.
        ReportShowParameter param = new ReportShowParameter();
        param.setStatus(OperationStatus.ADDNEW);
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(param, this.getView(), getBizAppId());
        param.setFormId("epdm_diexecutedetail");
        param.setCustomParam("batNo", id);
        //不校验权限时直接授权
        if(!checkPermission){
            param.setCustomParam("isHasRight",true);
            param.setHasRight(true);
        }
        this.getView().showForm(param);
    }

    /**
     * 更新远程运行状态到本地
     */
    public void updateRunningStatus(Object pkValue, String iscStatus) {
        // Reloads the record by primary key and saves only its state field, one record per call.
        DynamicObject runningObj = BusinessDataServiceHelper.loadSingle(pkValue, "epdm_etl_running_status");
        runningObj.set("state", iscStatus);
        SaveServiceHelper.save(new DynamicObject[]{runningObj});
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // When the caller passes a non-empty taskIds array, it becomes the default values of the
        // task.number common filter.
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for(FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            if("task.number".equals(fieldName)) {
                JSONArray taskIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("taskIds");
                if(taskIds != null && ! taskIds.isEmpty()) {
                    commonFilterColumn.setDefaultValues(taskIds);
                }
            }
        }
    }
}
