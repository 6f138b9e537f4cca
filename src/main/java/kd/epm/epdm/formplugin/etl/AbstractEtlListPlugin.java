/*
 * Runs state-changing actions on ETL task rows selected in a list view and writes operation logs
 * for them. act() checks whether several rows may be acted on, asks the subclass for the selected
 * rows whose status is allowed, and dispatches by action id to a helper that adds changed rows to
 * a shared updates list. It then saves that list in one batch, refreshes the list and notifies the
 * user. Deploy instead passes the row ids to a task operation and skips the save. Subclasses
 * supply row lookup, retry, disable and termination.
 */
package kd.epm.epdm.formplugin.etl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.formplugin.etl.operation.EtlTaskOpFactory;
import kd.epm.epdm.formplugin.etl.operation.OperationAgs;

public abstract class AbstractEtlListPlugin extends AbstractBaseListPlugin {

    /**
     * Action id that a dialog must close with for closedCallBack to reload the list.
     */
    public static final String REFRESH = "refresh_list";



    /**
     * 弹框回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only dialogs opened with the refresh action id trigger a reload, and only when the view
        // really is a list view; other callbacks just run the base handling.
        if (REFRESH.equals(closedCallBackEvent.getActionId())) {
            if (getView() instanceof ListView) {
                ListView listView = ((ListView) this.getView());
                listView.refresh();
            }
        }
    }


    /**
     * 根据状态获取行
     * @param status
     * @param primaryKeyValues
     * @return
     */
    public abstract  DynamicObject[] getRowsByStatus(List<ETLStatusEnum> status, Object[] primaryKeyValues);

    public void act(Object[] primaryKeyValues,String actId, String actName, ETLStatusEnum[] currList, ETLStatusEnum tar, boolean multi){
        // Single-row actions stop here with an error when more than one key is passed and multi is
        // false; the two-argument overload always passes false.
        if (primaryKeyValues.length > 1 && !multi) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("系统不支持多任务%s，请选择一条数据进行操作。", "AbstractEtlListPlugin_1",
                    "epm-epml-formplugin", new Object[0]), actName));
            return;
        }

        try {
            IscxService iscxService = new IscxService();
            // Rows whose status is outside currList are left out by the subclass lookup, so an
            // empty result means no selected row was in an allowed state.
            DynamicObject[] objects = getRowsByStatus(Arrays.asList(currList), primaryKeyValues);
            List<DynamicObject> updates = new ArrayList<>();
            // Set only by deploy; it skips the batch save and success message, leaving feedback to
            // the deploy operation.
            boolean isAsync = false;
            String succMsg = String.format(ResManager.loadKDString("%s成功。", "AbstractEtlListPlugin_2",
                    "epm-epml-formplugin", new Object[0]), actName);
            if (objects.length > 0) {
                switch (actId) {
                    case "enable":
                        enable(objects, tar, iscxService, updates);
                        break;
                    case "disable":
                        disable(objects, tar, iscxService, updates);
                        break;
                    case "deploy":

                        // Only the first fetched row's usable value is compared; if it is
                        // disabled, the whole action stops with an error before anything is sent.
                        if (ETLStatusEnum.Disabled.getNumber().equals(objects[0].getString("usable"))) {
                            getView().showErrorNotification(ResManager.loadKDString("禁用任务不允许部署，请启用任务后再操作。", "AbstractEtlListPlugin_8",
                                    "epm-epml-formplugin", new Object[0]));
                            return;
                        } else {
                            isAsync = true;
                            OperationAgs operationAgs = new OperationAgs();
                            // The operation receives primary keys and the form view, not the
                            // loaded rows.
                            List<Object> idList = Arrays.stream(objects).map(DataEntityBase::getPkValue).collect(Collectors.toList());
                            operationAgs.setObjIds(idList);
                            operationAgs.setFormView(this.getView());
                            EtlTaskOpFactory.getEtlTaskOperation("deploy").execute(operationAgs);
                        }
                        break;
                    case "start":
                        start(objects, iscxService, updates);
                        break;
                    case "retry":
                        retry(objects, tar, iscxService, updates);
                        // Retry and terminate replace the default success text with one saying the
                        // command was sent, since the final task state appears later.
                        succMsg = String.format(ResManager.loadKDString("%s指令发送成功，请稍后观察任务状态。", "AbstractEtlListPlugin_3",
                                "epm-epml-formplugin", new Object[0]), actName);
                        break;
                    case "terminate":
                        tryTerminate(objects, tar, iscxService, updates);
                        succMsg = String.format(ResManager.loadKDString("%s指令发送成功，请稍后观察任务状态。", "AbstractEtlListPlugin_3",
                                "epm-epml-formplugin", new Object[0]), actName);
                        break;
                    default:
                        break;
                }

                // An empty updates list after a synchronous action means the helper accepted no
                // row. For start, this happens when every launch returned a non-positive id.
                if (!isAsync) {
                    if (!updates.isEmpty()) {
                        objects = new DynamicObject[updates.size()];
                        int i = 0;
                        for (DynamicObject obj : updates) {
                            objects[i++] = obj;
                        }
                        // Rows added to updates by a helper are saved together, so every change
                        // from one action is written in a single save call.
                        SaveServiceHelper.save(objects);
                        if (getView() instanceof ListView) {
                            ListView listView = ((ListView) this.getView());
                            listView.refresh();
                        }
                        getView().showSuccessNotification(succMsg);
                    } else {
                        getView().showErrorNotification(String.format(ResManager.loadKDString("%s失败，没有符合条件的任务。", "AbstractEtlListPlugin_4",
                                "epm-epml-formplugin", new Object[0]), actName));
                    }
                }
            } else {
                getView().showErrorNotification(String.format(ResManager.loadKDString("%s失败，任务状态不符合要求。", "AbstractEtlListPlugin_5",
                        "epm-epml-formplugin", new Object[0]), actName));
            }
        } catch (Exception e) {
            // The user sees the action name and the exception message, and the exception is then
            // rethrown so the caller still sees the failure.
            getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s失败:%2$s。", "AbstractEtlListPlugin_6",
                    "epm-epml-formplugin", new Object[0]), actName, e.getMessage()));
            throw e;
        }
    }


    /**
     * Convenience form for actions that accept exactly one selected row.
     */
    public void act(Object[] primaryKeyValues,String actId, String actName, ETLStatusEnum[] currList, ETLStatusEnum tar){
        act(primaryKeyValues,actId, actName, currList, tar, false);
    }
    /**
     * 启用
     *
     * @param objects
     * @param tar
     * @param iscxService
     * @param updates
     */
    public void enable(DynamicObject[] objects, ETLStatusEnum tar, IscxService iscxService, List<DynamicObject> updates) {
        // Null entries are skipped. Each remaining row gets usable set to the target status number
        // and is queued for act() to save; iscxService is not used here.
        for (DynamicObject obj : objects) {
            if (null != obj) {
                obj.set("usable", tar.getNumber());
                updates.add(obj);
            }
        }
    }





    /**
     * 重试
     *
     * @param objects 选中的行
     * @param tar     重试后要设置的目标状态
     */
    public abstract void retry(DynamicObject[] objects, ETLStatusEnum tar, IscxService iscxService, List<DynamicObject> updates);

    /**
     * 禁用
     *
     * @param objects
     * @param iscxService
     * @param updates
     */
    public abstract void disable(DynamicObject[] objects, ETLStatusEnum tar, IscxService iscxService, List<DynamicObject> updates);

    /**
     * 终止
     *
     * @param objects
     * @param iscxService
     * @param updates
     */
    public abstract void tryTerminate(DynamicObject[] objects, ETLStatusEnum tar, IscxService iscxService, List<DynamicObject> updates);

    /**
     * 开启
     */
    public void start(DynamicObject[] objects, IscxService iscxService, List<DynamicObject> tasks) {
        // Running-status records for the tasks that started, saved separately from the task rows
        // that act() saves.
        List<DynamicObject> runningStates = new ArrayList<>();
        for (DynamicObject obj : objects) {
            if (null != obj) {
                long id = obj.getLong("id");

                // A positive return is treated as a successful launch, and the value is stored as
                // deployid. Zero or a negative value leaves the row out of both lists.
                long deployId = iscxService.start(id);

                // 判断启动状态
                if (deployId > 0) {
                    // The task row is queued unchanged, so act() re-saves it and counts it toward
                    // the success message.
                    tasks.add(obj);
                    // One status record per started task links the task id and deploy id, marks
                    // them Running, and names the current user as both creator and modifier.
                    DynamicObject oState = BusinessDataServiceHelper.newDynamicObject("epdm_etl_running_status");
                    oState.set("task", id);
                    oState.set("deployid", deployId);
                    oState.set("status", ETLStatusEnum.Running.getNumber());
                    oState.set("creater", UserUtils.getUserId());
                    oState.set("modifier", UserUtils.getUserId());
                    runningStates.add(oState);
                }
            }
        }

        // Nothing is saved when no launch succeeded.
        if (!runningStates.isEmpty()) {
            DynamicObject[] rows = new DynamicObject[runningStates.size()];
            int i = 0;
            for (DynamicObject obj : runningStates) {
                rows[i++] = obj;
            }
            SaveServiceHelper.save(rows);
        }

    }





    @Override
    public void writeLog(String entityNumber, String baseEntity, IOperationTypeInfo opName, Object[] primaryKeyValues) {
        // Stays null when no keys are given or the entity is not base data, so the log is then
        // written without a description.
        MultiLangEnumBridge opDescriotion = null;
        if(primaryKeyValues!=null){
            // The number field is read from metadata because each base data entity can name its
            // number property differently.
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(baseEntity);
            if(dataEntityType instanceof BasedataEntityType){
                BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
                String numberProperty = basedataEntityType.getNumberProperty();
                // Only the number column of the records whose ids are in primaryKeyValues is
                // fetched.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(baseEntity, numberProperty,
                        new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
                List<String> numbers = (List) dynamicObjects.stream().map(o -> {
                    return o.getString(numberProperty);
                }).collect(Collectors.toList());
                // The numbers are joined with commas into the description; records numbered A01
                // and A02 give the text with "A01,A02" filled in for %s.
                opDescriotion = new MultiLangEnumBridge("编码：%s","AbstractEtlListPlugin_7",
                        "epm-epml-formplugin", new Object[]{String.join(",", numbers)});
            }
        }
        // The log is written on every call, with or without a description.
        OperationLogUtil.writeLog(entityNumber, opName, opDescriotion);
    }

}
