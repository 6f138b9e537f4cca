/*
 * Form plugin for the storage scheme of a data model, keyed by the "datamodel" custom parameter.
 * On open it loads the saved EPDM_UNDM_TASK into the radio groups, the model type and the cron
 * text, then sets which fields are visible. Edits to those fields re-derive the write-mode choices
 * and visibility. The cron field opens a schedule form whose callback stores the picked schedule.
 * execute validates the form, saves the task, optionally runs it at once, and returns the status
 * to the parent. On close, a schedule left unreferenced by any saved task is deleted.
 */
package kd.epm.epdm.formplugin.integratedmode;

import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.dataengine.UnModelPersistenceTask;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.epdm.StorageTypeEnum;
import kd.epm.epbs.common.integratedmode.EPDM_UNDM_TASK;
import kd.epm.epbs.common.integratedmode.ModelTypeEnum;
import kd.epm.epbs.common.integratedmode.StorageSchemeConfigStatusEnum;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.ScheduleUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;
import kd.epm.epdm.common.form.FormOpener;
import kd.epm.epdm.formplugin.etl.util.DataFlowTriggerUtil;

import org.quartz.CronExpression;

public class IntegratedModeStorageSchemePlugin extends AbstractFormPlugin implements AfterF7SelectListener {

    /**
     * Replaceable through setLogger.
     */
    private WatchLogger logger = EpbsLogFactory.getWatchLogInstance(IntegratedModeStorageSchemePlugin.class);

    public IntegratedModeStorageSchemePlugin() {
    }

    public void setLogger(WatchLogger logger) {
        this.logger = logger;
    }

    @Override
    public void initialize() {
        super.initialize();
        // click itself acts only on cron_text, btnok and btnexcute. Changes to the radio groups
        // and model_type are handled in propertyChanged.
        this.addClickListeners("cron_text", "btnok","model_type", "radiogroupfield1","btnexcute","radiogroupfield");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A missing parameter becomes an empty string, and that string is passed on to the lookups
        // unchanged.
        String dataModelId = this.getView().getFormShowParameter().getCustomParams().getOrDefault("datamodel", "").toString();
        EPDM_UNDM_TASK storageScheme = IntegratedModeUtils.getStorageScheme(dataModelId);

        getView().getModel().setValue("radiogroupfield", storageScheme.getAct());

        //物化类型
        String type = storageScheme.getType();
        // Stored types merge, replace and overwrite all show as the variable option, because
        // execute saves the chosen write mode in place of the variable code. Every other stored
        // type, null included, shows as full table.
        if (Arrays.asList(StorageTypeEnum.merge.getCode(),
                StorageTypeEnum.replace.getCode(),
                StorageTypeEnum.overwrite.getCode()
                ).contains(type)){
            getView().getModel().setValue("radiogroupfield1", StorageTypeEnum.variable.getCode());
        } else {
            getView().getModel().setValue("radiogroupfield1", StorageTypeEnum.fullTable.getCode());
        }

        UiData dataInDB = IntegratedModeUtils.getUiData(IDUtils.toLong(dataModelId));//获取设计器大数据
        // Multi is chosen only when designer data exists and its model id converts to an id that
        // passes IDUtils.isNotNull; otherwise the model counts as Relation.
        if (null == dataInDB || StringUtils.isEmpty(dataInDB.getModelId()) || !IDUtils.isNotNull(IDUtils.toLong(dataInDB.getModelId()))) {
            getView().getModel().setValue("model_type", ModelTypeEnum.Relation.getCode());
        } else {
            getView().getModel().setValue("model_type", ModelTypeEnum.Multi.getCode());
        }

        //定时配置
        String expression = "0 " + storageScheme.getMinute() + " " + storageScheme.getHour() + " " + storageScheme.getDay() + " " + storageScheme.getMonth() + " " + storageScheme.getWeek();
        // The expression is built with a fixed "0" seconds field, so minute "30", hour "2", day
        // "*", month "*" and week "?" give "0 30 2 * * ?". execute later splits this same layout
        // back into those fields.
        getView().getModel().setValue("cron_text", expression);
        // The preview is the text DataFlowTriggerUtil builds from the expression, given
        // Timestamp(0), no end and a count of 20.
        this.getView().getModel().setValue("run_time_label", DataFlowTriggerUtil.getRecentTopPlansDesc(new Timestamp(0L), null, expression, 20));
        this.getView().getModel().setValue("date_type", "m");
        this.getView().getModel().setValue("radiogroupfield2", "5");
        this.getView().getModel().setValue("timefield", new Date());

        // Uses the same job number pattern that openSchedulePage gives a new job, so a schedule
        // created there is found again here.
        String taskNumber = AppTypeEnum.EPDM.getAppNum() + "_UnModelTask" + dataModelId;
        Object scheduleId = ScheduleUtil.getScheduleIdByJobNumber(taskNumber);
        logger.info(String.format("scheduleId get value: %s", scheduleId));
        if (null != scheduleId) {
            getView().getModel().setValue("schedule", scheduleId);
            logger.info(String.format("scheduleId set value: %s", scheduleId));
        }
        // Order matters. The combo items are filled before writeModeChanged sets data_write_mode.
        // deploySchemeChanged runs last, so its storage_mode visibility, which also depends on the
        // act value, is the one that stays.
        modeTypeChanged();
        writeModeChanged(StorageTypeEnum.getEnum(storageScheme.getType()));
        deploySchemeChanged();
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String itemKey = ((Control)evt.getSource()).getKey();
        if ("cron_text".equals(itemKey)) {
            openSchedulePage();
        } else if ("btnok".equals(itemKey)) {
            this.execute(StorageSchemeConfigStatusEnum.D);
        } else if("btnexcute".equals(itemKey)){
            this.execute(StorageSchemeConfigStatusEnum.A);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String action = event.getActionId();
        // Anything else, such as a schedule form closed without returning a record, leaves
        // schedule and cron_text untouched.
        if ("callBack_Schedule".equals(action) && event.getReturnData() instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject)event.getReturnData();
            this.getModel().setValue("schedule", dy.getPkValue());
            this.getView().getModel().setValue("cron_text", dy.get("plan"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("cron_text".equals(key)) {
            // Concatenating with "" turns a null value into the text "null" instead of throwing.
            String expression = getView().getModel().getValue("cron_text")+"";
            this.getView().getModel().setValue("run_time_label", DataFlowTriggerUtil.getRecentTopPlansDesc(new Timestamp(0L), null, expression, 20));
        } else if ("model_type".equals(key)){
            modeTypeChanged();
        } else if ("radiogroupfield1".equals(key)) {
            String modeType = (String)getView().getModel().getValue("model_type");
            // Changing the storage type resets the write mode to a default that fits the model
            // type: merge for Multi, overwrite otherwise.
            StorageTypeEnum v = ModelTypeEnum.Multi.getCode().equals(modeType)?StorageTypeEnum.merge:StorageTypeEnum.overwrite;
            writeModeChanged(v);
            String StorageStatus = (String)this.getView().getModel().getValue("radiogroupfield1");
            // The warning appears on every switch to the variable option, because clearing will
            // then be limited by variable values.
            if (!StorageTypeEnum.fullTable.getCode().equals(StorageStatus)){
                this.getView().showTipNotification(ResManager.loadKDString("物化类型是按变量条件，物化执行将根据变量值进行范围清数，请确认。",
                        "IntegratedModeStorageSchemePlugin_6", "epm-epml-formplugin"));
            }
        }else if ("radiogroupfield".equals(key)){
            deploySchemeChanged();
        }

    }

    /**
     * 部署方案条件判断展示，选择立即执行，部署方案隐藏，部署方案可编辑，选择部署方案，写入方式可编辑
     */
    private void deploySchemeChanged(){
        String value = (String)getView().getModel().getValue("radiogroupfield");
        // Act "1" shows the schedule-related fields; storage_mode also needs the variable storage
        // type.
        getView().setVisible("1".equals(value),new String[]{"storage_type", "time_plan", "run_20_time"});
        String deployType = (String)getView().getModel().getValue("radiogroupfield1");
        boolean enabled = StorageTypeEnum.variable.getCode().equals(deployType);
        getView().setVisible("1".equals(value) && enabled,new String[]{"storage_mode"});
    }

    /**
     * 模型类别条件判断展示，根据模型类型（组合/单一），写入方式
     */
    private void modeTypeChanged(){
        String v = (String)getView().getModel().getValue("model_type");
        List<ComboItem> comboItems = new ArrayList<>();
        // When model_type is not Multi, only item "2" is offered; otherwise items "3"
        // and "4" are offered.
        if (!ModelTypeEnum.Multi.getCode().equals(v)){
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("覆盖",
                    "IntegratedModeStorageSchemePlugin_5", "epm-epml-formplugin")));
            comboItem.setValue("2");
            comboItems.add(comboItem);

        } else {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("合并",
                    "IntegratedModeStorageSchemePlugin_3", "epm-epml-formplugin")));
            comboItem.setValue("3");
            comboItems.add(comboItem);

            comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("替换",
                    "IntegratedModeStorageSchemePlugin_4", "epm-epml-formplugin")));
            comboItem.setValue("4");
            comboItems.add(comboItem);
        }
        // Only the choices change here; the selected value is set by writeModeChanged or by the
        // storage-type handler.
        ComboEdit comboEdit = (ComboEdit)this.getControl("data_write_mode");
        comboEdit.setComboItems(comboItems);
    }

    /**
     * 根据物化类型显示写入方式并设置其值
     */
    private void writeModeChanged(StorageTypeEnum type) {
        String value = (String)this.getView().getModel().getValue("radiogroupfield1");
        boolean enabled = StorageTypeEnum.variable.getCode().equals(value);
        getView().setVisible(enabled, new String[]{"storage_mode"});
        // When full table is selected, data_write_mode keeps its old value, but execute ignores it
        // in that case.
        if (enabled) {
            getView().getModel().setValue("data_write_mode", type.getCode());
        }
    }

    public void execute(StorageSchemeConfigStatusEnum statusEnum){

        String expression = getView().getModel().getValue("cron_text") + "";
        // Checking the expression first means a bad one throws before split indexes are read and
        // before anything is saved.
        if (!CronExpression.isValidExpression(expression)) {
            throw new KDBizException(ResManager.loadKDString("表格内填写内容解析的cron表达式非法，无法返回cron表达式。",
                    "CronExpressionFormPlugin_1", "epm-epml-formplugin"));
        }
        // Runs of spaces collapse first so field positions stay fixed, for example "0  30 2 * * ?"
        // splits into six parts. Part 0, the seconds, is not stored; parts 1 to 5 map to minute
        // through week.
        String[] split = expression.replaceAll(" {2,}", " ").split(" ");
        //保存物化方案信息
        String dataModelId = this.getView().getFormShowParameter().getCustomParams().getOrDefault("datamodel", "").toString();
        // The existing scheme for the model is loaded and overwritten, so saving updates that row
        // rather than adding a second one.
        EPDM_UNDM_TASK task = IntegratedModeUtils.getStorageScheme(dataModelId);
        task.setMinute(split[1]);
        task.setHour(split[2]);
        task.setDay(split[3]);
        task.setMonth(split[4]);
        task.setWeek(split[5]);
        task.setAct(getView().getModel().getValue("radiogroupfield")+"");
        String deployType = getView().getModel().getValue("radiogroupfield1")+"";
        // For the variable option the stored type is the chosen write mode. afterCreateNewData
        // maps those codes back to the variable option.
        if (deployType.equals(StorageTypeEnum.variable.getCode())){
            deployType = getView().getModel().getValue("data_write_mode")+"";
        }
        task.setType(deployType);
        task.setLinkmodelid(IDUtils.toLong(dataModelId));
        task.setRunstatus("0");//默认未执行
        // An empty schedule value leaves whatever schedule the loaded task already had.
        String scheduleId = (String)(this.getView().getModel()).getValue("schedule");
        if (StringUtils.isNotEmpty(scheduleId)){
            task.setSchedule(scheduleId);
        }

        IntegratedModeHelper.get().checkVariableNotConfig(task);

        UiData uiData = IntegratedModeUtils.getUiData(task.getLinkmodelid());//获取设计器大数据
        //模型必须有流程节点才能保存
        if (null == uiData || CollectionUtils.isEmpty(uiData.getFlowNodes())) {
            this.getView().showErrorNotification(ResManager.loadKDString("模型没有流程节点，无法保存。",
                    "IntegratedModeStorageSchemePlugin_1", "epm-epml-formplugin"));
            return;
        }
        task.setName(uiData.getName());
        task.setNumber(uiData.getNumber());

        //部署状态,执行
        task.setDepstatus(statusEnum.getCode());
        // The designer snapshot is refreshed only while the model is not deployed, so a deployed
        // model keeps the content it was deployed with.
        if (!IntegratedModeUtils.isDeploy(task.getLinkmodelid()))//未部署才修改内容
            task.setContent(JSONUtils.toString(uiData));//同时保存一份大数据

        // The returned id identifies the saved row for an immediate run.
        Long id = IntegratedModeUtils.saveOrUpdateByLinkedModeId(task);

        // Act "2" runs the task right after saving; other act values only save it.
        if ("2".equals(task.getAct())) {//立即执行
            IntegratedModeHelper.execute(task,id);
        }

        // The parent receives the status code passed in: D from btnok, A from btnexcute.
        this.getView().returnDataToParent(statusEnum.getCode());
        this.getView().close();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        deleteSchedule();
    }

    /**
     * A schedule is deleted only when one is set, the form has unsaved changes, and no
     * epdm_undm_task row refers to it. This removes schedules created in the schedule form but
     * never saved with a task. Errors are logged, not thrown, so they cannot block closing.
     */
    protected void deleteSchedule() {
        try {
            String scheduleId = (String)this.getView().getModel().getValue("schedule");
            if (StringUtils.isNotEmpty(scheduleId)) {
                if (getView().getModel().getDataChanged()) {
                    DynamicObject dyn = QueryServiceHelper.queryOne("epdm_undm_task","id,schedule", new QFilter("schedule", "=", scheduleId).toArray());
                    if (null == dyn || StringUtils.isEmpty(dyn.getString("schedule"))) {
                        ScheduleUtil.deleteSchedule(Lists.newArrayList(scheduleId));
                        this.getView().getModel().setValue("schedule", null);
                    }
                }
            }
        } catch (Exception e) {
            this.logger.error("deleteSchedule error", e);
        }

    }

    protected void openSchedulePage() {
        String name = String.format(ResManager.loadKDString("EPM数据管理组合模型物化方案_%s",
                "IntegratedModeStorageSchemePlugin_8", "epm-epml-formplugin"), ID.genStringId());
        // An empty scheme value is passed as null, so openSchedulePage falls back to a lookup by
        // job number.
        long dataModelId = D.l(this.getView().getFormShowParameter().getCustomParams().getOrDefault("datamodel",""));
        String scheduleId = (String)(this.getView().getModel().getValue("schedule"));
        logger.info(String.format("scheduleId open: %s", scheduleId));
        BillShowParameter parameter = this.openSchedulePage(Long.valueOf(dataModelId), StringUtils.isEmpty(scheduleId) ? null : scheduleId, name);
        parameter.setCloseCallBack(new CloseCallBack(this, "callBack_Schedule"));
        this.getView().showForm(parameter);
    }

    /**
     * With no schedule given or found by job number, a JobInfo is prepared for
     * UnModelPersistenceTask with the model id as its only parameter. The schedule form then
     * creates a new job; otherwise jobInfo stays null and the existing schedule is opened.
     */
    public BillShowParameter openSchedulePage(Long dataModelId, Object scheduleId, String scheduleName) {
        String appId = AppTypeEnum.EPDM.getAppNum();
        String tasknumber = appId + "_UnModelTask" + dataModelId;
        JobInfo jobInfo = null;
        scheduleId = null == scheduleId ? ScheduleUtil.getScheduleIdByJobNumber(tasknumber) : scheduleId;
        if (null == scheduleId) {
            String className = UnModelPersistenceTask.class.getName();
            jobInfo = new JobInfo();
            jobInfo.setTaskClassname(className);
            jobInfo.setTaskDefineId(ScheduleUtil.createTaskDefine(appId + "_UnModelTask", className, appId));
            jobInfo.setAppId(appId);
            Map<String, Object> paramMap = new HashMap<>(2);
            paramMap.put("dataModelId", dataModelId);
            jobInfo.setParams(paramMap);
            jobInfo.setNumber(tasknumber);
        }
        BillShowParameter showParameter = ScheduleUtil.openSchedulePage(scheduleId, scheduleName, jobInfo, null);
        // The returned parameter is switched to the epml_sch_schedule form and given an inline
        // size of 910 by 700.
        showParameter.setFormId("epml_sch_schedule");
        FormOpener.buildInlineStyleCss(showParameter, "910", "700");
        return showParameter;
    }

}
