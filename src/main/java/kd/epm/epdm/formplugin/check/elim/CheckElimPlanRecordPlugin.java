/*
 * Drives a report form that lists elimination records for the chosen check scenario, period,
 * organization structure plan, check templates and elimination templates, and acts on the rows the
 * user selects. initCreateColumnParam builds the grid columns and getBillFilter restricts the
 * list. itemClick sends each toolbar button to its handler: generate elimination, withdraw, reset
 * push status, push entries, open the detail report, or open the collection status list. Generate
 * and withdraw run as real-time jobs, and their results come back through closedCallBack by action
 * id, as does the push dialog's data. Changed filter fields are saved to user memory and restored
 * in afterChangeUserMemoryKey before the list refreshes.
 */
package kd.epm.epdm.formplugin.check.elim;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.elim.CheckElimEntryParam;
import kd.epm.epdm.business.check.model.elim.CheckElimParam;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.model.orgstruct.UserDefineOrgOrientGraphTaskNode;
import kd.epm.epdm.business.check.model.scene.BalanceModel;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.servicehelper.CheckCommonServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckCreateColumnHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckElimServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.check.servicehelper.OrgStructPlanHelper;
import kd.epm.epdm.business.dataperm.EpmlBizDataPermHelper;
import kd.epm.epdm.business.di.util.CollectionUtil;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.CheckBillnoStatusEnum;
import kd.epm.epdm.common.check.enums.CheckElimPushStatusEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.enums.ElimReportTypeEnum;
import kd.epm.epdm.common.check.enums.ReportType;
import kd.epm.epdm.common.check.model.CheckResult;
import kd.epm.epdm.formplugin.check.AbstractCheckReportFormPlugin;
import kd.epm.epdm.formplugin.check.servicehelper.CheckRealTimeJobServiceHelper;
import kd.sdk.epm.epml.check.reportform.colmn.CheckCreateColumnParam;
import kd.sdk.epm.epml.check.reportform.colmn.Column;

/**
 * 对账抵销-抵销记录
 */
public class CheckElimPlanRecordPlugin extends AbstractCheckReportFormPlugin {


    /**
     * 排在最前面的
     */
    public static final List<String> FIRST_COLUMNS = Arrays.asList(
            "number",
            "orgstructplan",
            "checktmpl",
            "elimtmpl",
            BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField(),
            "belongorg",
            "pushstatus",
            "elttask.name",
            "process",
            BaseDataFieldEnum.SYSTEM_FIELD_F_BATCHNO.getField()
    );
    /**
     * 排在最后面的
     */
    public static final List<String> LAST_COLUMNS = new LinkedList<>();

    @Override
    public CheckCreateColumnParam initCreateColumnParam() {
        // Columns are added in three groups: fixed main columns, then the scenario-dependent
        // process and balance-model dimension columns, then amounts and audit columns. The sort at
        // the end puts FIRST_COLUMNS in front and LAST_COLUMNS at the back, whatever order they
        // were added in.
        CheckCreateColumnParam checkCreateColumnParam = new CheckCreateColumnParam();

        checkCreateColumnParam.addColumn(Column.newMainColumn("number", new LocaleString(ResManager.loadKDString("编码", "CheckElimPlanRecordPlugin_1", "epm-epml-formplugin", new Object[0]))));
        checkCreateColumnParam.addColumn(Column.newMainColumn("belongorg", new LocaleString(ResManager.loadKDString("所属组织", "CheckElimPlanRecordPlugin_2", "epm-epml-formplugin", new Object[0]))));
        checkCreateColumnParam.addColumn(Column.newMainBaseDataColumn("orgstructplan", new LocaleString(ResManager.loadKDString("组织架构方案", "CheckElimPlanRecordPlugin_3", "epm-epml-formplugin", new Object[0]))));
        checkCreateColumnParam.addColumn(Column.newMainBaseDataColumn("elimtmpl", new LocaleString(ResManager.loadKDString("抵销方案", "CheckElimPlanRecordPlugin_4", "epm-epml-formplugin", new Object[0]))));
        checkCreateColumnParam.addColumn(Column.newMainColumn("pushstatus", new LocaleString(ResManager.loadKDString("推送状态", "CheckElimPlanRecordPlugin_5", "epm-epml-formplugin", new Object[0]))));
        checkCreateColumnParam.addColumn(Column.newMainBaseDataColumn("checktmpl", new LocaleString(ResManager.loadKDString("对账方案", "CheckElimPlanRecordPlugin_6", "epm-epml-formplugin", new Object[0]))));
        checkCreateColumnParam.addColumn(Column.newMainColumn(BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField(), BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getContent().getLocaleString()));
        // belongorg is added a second time here, this time linked to the balance entity field
        // through setRelationFieldKey.
        checkCreateColumnParam.addColumn(Column.newMainColumn("belongorg", new LocaleString(ResManager.loadKDString("所属组织", "CheckElimPlanRecordPlugin_2", "epm-epml-formplugin", new Object[0]))).setRelationFieldKey(BaseDataFieldEnum.BALANCE_FIELD_FENTITY.getField()));
        checkCreateColumnParam.addColumn(Column.newMainColumn(BaseDataFieldEnum.SYSTEM_FIELD_F_BATCHNO.getField(), BaseDataFieldEnum.SYSTEM_FIELD_F_BATCHNO.getContent().getLocaleString()));
        checkCreateColumnParam.addColumn(Column.newMainBaseDataColumn("elttask", new LocaleString(ResManager.loadKDString("采集任务", "CheckElimPlanRecordPlugin_7", "epm-epml-formplugin", new Object[0]))));
        // The process column and the dimension columns need a scenario, because the balance model
        // is loaded by the scenario id in p1.
        if (getScenario() != null) {
            checkCreateColumnParam.addColumn(Column.newMainColumn("process", new LocaleString(ResManager.loadKDString("推送过程", "CheckElimPlanRecordPlugin_8", "epm-epml-formplugin", new Object[0]))));
            BalanceModel balanceModel = CheckSceneServiceHelper.loadSceneInfo(getScenario().p1).getBalanceModel();
            // Passing true keeps disabled check templates, so the dimension columns also cover
            // records that belong to disabled templates, which getBillFilter still lists.
            List<Pair<Long, String>> checkTmpls = getCheckTmpls(true);
            if (!checkTmpls.isEmpty()) {
                // The entity, counterparty and base-currency fields come first, followed by each
                // check dimension of the selected templates, resolved through the balance model.
                List<Field> toShowFieldList = new ArrayList<>(16);
                toShowFieldList.add(balanceModel.getField(BaseDataFieldEnum.VOUCHER_FIELD_FENTITY.getField()));
                toShowFieldList.add(balanceModel.getField(BaseDataFieldEnum.VOUCHER_FIELD_FLCP.getField()));
                toShowFieldList.add(balanceModel.getField(BaseDataFieldEnum.BALANCE_FIELD_FBASECURRENCY.getField()));
                getCheckTmplCheckDims(checkTmpls.stream().map(e -> e.p1).collect(Collectors.toSet()))
                        .forEach(checkDim -> toShowFieldList.add(balanceModel.getField(checkDim)));

                toShowFieldList.forEach(field -> {
                    // balanceModel.getField can yield null for a name the model lacks, and such
                    // entries are skipped instead of producing a column.
                    if (field != null) {
                        checkCreateColumnParam.addColumn(Column.newMainColumn(field.getField(), field.getContent()));
                    }
                });
            }
        }
        checkCreateColumnParam.addColumn(Column.newMainColumn("debit", new LocaleString(ResManager.loadKDString("借方", "CheckElimPlanRecordPlugin_9", "epm-epml-formplugin", new Object[0]))));
        checkCreateColumnParam.addColumn(Column.newMainColumn("credit", new LocaleString(ResManager.loadKDString("贷方", "CheckElimPlanRecordPlugin_10", "epm-epml-formplugin", new Object[0]))));
        checkCreateColumnParam.addColumn(Column.newMainBaseDataColumn("creator", new LocaleString(ResManager.loadKDString("创建人", "CheckElimPlanRecordPlugin_11", "epm-epml-formplugin", new Object[0]))));
        checkCreateColumnParam.addColumn(Column.newMainColumn("createtime", new LocaleString(ResManager.loadKDString("创建时间", "CheckElimPlanRecordPlugin_12", "epm-epml-formplugin", new Object[0]))));

        checkCreateColumnParam.sort(FIRST_COLUMNS, LAST_COLUMNS);
        return checkCreateColumnParam;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the F7 listener on elimtmpls is what routes that picker through
        // beforeF7Select, where the scenario and permission filter is added.
        EpbsControlUtils.addF7SelectListener(getView(), this, new String[]{"elimtmpls"});
    }

    @Override
    public void afterChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {

        // Only the memory entry for this form's model sign is handled. doChangeCheckScenario runs
        // first and sets orgstructplan from the scenario, and the saved value then overrides it.
        if (getModelSign().equals(curNode.getControlKey())) {
            doChangeCheckScenario();

            SceneInfo checkScenario = getCheckScenario(false);
            JSONObject memoryJson = bean.getSrcJson("memoryJson");
            if (memoryJson == null || checkScenario == null) {
                return;
            }

            // The saved period is restored only if it still exists with the current scenario's
            // period type. For example, a monthly period saved under a scenario that is now
            // quarterly fails this check, so nothing is restored and the period is dropped from
            // memory.
            QFilter qFilter = new QFilter("periodtype", "=", checkScenario.getPeriodType());
            qFilter.and(new QFilter("id", "=", memoryJson.getLong("period")));

            if (QueryServiceHelper.exists("epml_period", qFilter.toArray())) {
                getModel().setValue("period", memoryJson.getLong("period"));
                getModel().setValue("orgstructplan", memoryJson.getLong("orgstructplan"));
                if (memoryJson.getString("checktype") != null) {
                    getModel().setValue("checktype", memoryJson.getString("checktype"));
                }
                String checkTmplString = memoryJson.getString("checktmpls");
                if (checkTmplString != null) {
                    // Template sets are stored as byte-serialized strings, the same form
                    // propertyChanged writes with toByteSerialized, so they are read back as
                    // Set<Long> and handed to the model as arrays.
                    Set<Long> checkTmpls = (Set<Long>) ObjectSerialUtil.deSerializedBytes(checkTmplString);
                    getModel().setValue("checktmpls", checkTmpls.toArray());
                }
                String elimtmplString = memoryJson.getString("elimtmpls");
                if (elimtmplString != null) {
                    Set<Long> elimtmpls = (Set<Long>) ObjectSerialUtil.deSerializedBytes(elimtmplString);
                    getModel().setValue("elimtmpls", elimtmpls.toArray());
                }
                // The tree node and the list refresh come last, so the refresh sees every restored
                // field.
                setSelectNode(memoryJson.getString("entityActiveId"));
                doRefresh(false);
            } else {
                memoryJson.remove("period");
            }
            // The memory is written back in both branches; in the else branch it no longer holds
            // the invalid period.
            bean.replaceJson("memoryJson", memoryJson);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The parent handles its own buttons first. Any key not matched below falls through with
        // no action.
        super.itemClick(evt);
        if ("btn_elim".equals(evt.getItemKey())) {
            //抵销
            doElim();
        } else if ("btn_detailreport".equals(evt.getItemKey())) {
            // 抵销分录表
            openDetailReport();
        } else if ("btn_push".equals(evt.getItemKey())) {
            //开始推送分录
            openETLTaskForm();
        } else if ("btn_back".equals(evt.getItemKey())) {
            //撤回抵销
            doBack();
        } else if ("btn_reset".equals(evt.getItemKey())) {
            //状态重置
            doReset();
        } else if ("btn_status".equals(evt.getItemKey())) {
            // 采集结果
            openETLTaskStatusForm();
        }
    }

    /**
     * 采集结果
     */
    private void openETLTaskStatusForm() {
        if (!checkSelectParam(true)) {
            // The status list needs valid filter parameters because the scenario id is used to
            // load the route.
            return;
        }
        SceneRouteBean sceneRoute = CheckSceneServiceHelper.loadSceneRoute((Long) getScenario().p1);

        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("epdm_etl_running_stat_inh");
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(param, this.getView(), getBizAppId());
        param.setFormId("bos_list");
        // Only collection tasks whose data model source is the scenario's elimination ISC data
        // model, and whose target type is entries, are listed.
        QFilter qf = new QFilter("task.datamodesrc", "=", sceneRoute.getElimRouteBean().getIscDataModelId());
        qf.and("task.tartype", "=", "entries");
        param.getListFilterParameter().getQFilters().add(qf);
        this.getView().showForm(param);
    }

    private void doReset() {
        // Reset needs valid parameters, a passing checkStatus and at least one selected row, in
        // that order, before the database is touched.
        if (!checkSelectParam(true) || !checkStatus()) {
            return;
        }
        List<Long> selectIds = getSelectedIds();
        if (CollectionUtil.isEmpty(selectIds)) {
            getView().showTipNotification(ResManager.loadKDString("请至少选择一行记录。", "CheckElimPlanRecordPlugin_13", "epm-epml-formplugin", new Object[0]));
            return;
        }

        SceneRouteBean sceneRoute = CheckSceneServiceHelper.loadSceneRoute((Long) getScenario().p1);
        // Records whose check or elimination template is disabled are dropped. If none remain, the
        // skip tip is shown and nothing is updated.
        Pair<List<Long>, String> filterPair = filterStatus(selectIds, sceneRoute.getElimRouteBean().getFormNum());
        if (filterPair.p1.isEmpty()) {
            getView().showTipNotification(filterPair.p2);
            return;
        }


        // These values put a record back to the unpushed state: a blank process and batch number
        // (a single space), and a task id of 0.
        Map<String, Object> fieldValues = new HashMap<>(16);
        fieldValues.put("process", ' ');
        fieldValues.put("pushstatus", CheckElimPushStatusEnum.UNPUSH.getStatus());
        fieldValues.put("elttask", 0);
        fieldValues.put("fbatchno", ' ');
        Deque<UserDefineOrgOrientGraphTaskNode> toRunTaskNodeDeque = new ArrayDeque<>(16);

        // batchConsume is given the ids with a batch size of 10000, and each group it passes on
        // becomes one task node whose head id set drives the updates below.
        BatchProcessHelper.batchConsume(filterPair.p1, 10000, groupIds -> toRunTaskNodeDeque.add(new UserDefineOrgOrientGraphTaskNode(groupIds)));
        // A thread-safe set collects the failures. Each exception is caught inside the callback
        // and stored as text rather than thrown, so the outcome is reported once at the end.
        Set<String> errorMsg = new CopyOnWriteArraySet<>();
        CheckCommonServiceHelper.batchRunOrgOrientGraphTaskNode(toRunTaskNodeDeque, node -> {
            try {
                UserDefineOrgOrientGraphTaskNode orientGraphTaskNode = (UserDefineOrgOrientGraphTaskNode) node;
                // Both the selected head records (by id) and the rows that point to them through
                // mainrecord get the same reset values.
                CheckDBServiceHelper.update(new CheckBizModelMultParam(getScenario().p1, CheckMainModelTypeEnum.ELIMINATE), fieldValues, new QFilter("id", "in", orientGraphTaskNode.getHeadIdSet()));
                CheckDBServiceHelper.update(new CheckBizModelMultParam(getScenario().p1, CheckMainModelTypeEnum.ELIMINATE), fieldValues, new QFilter("mainrecord", "in", orientGraphTaskNode.getHeadIdSet()));
            } catch (Throwable e) {
                errorMsg.add(ThrowableHelper.toString(e));
            }
        });
        // Any collected error wins over success. A success that skipped some records also shows
        // the skip tip from filterStatus.
        if (!errorMsg.isEmpty()) { //发生异常，通知用户
            getView().showTipNotification(ResManager.loadKDString("状态重置异常，%s", "CheckElimPlanRecordPlugin_14", "epm-epml-formplugin", String.join("\n", errorMsg)));
        } else {
            if (StringUtils.isEmpty(filterPair.p2)) {
                getView().showSuccessNotification(ResManager.loadKDString("状态重置成功。", "CheckElimPlanRecordPlugin_15", "epm-epml-formplugin", new Object[0]));
            } else {
                getView().showTipNotification(ResManager.loadKDString("状态重置成功，%s", "CheckElimPlanRecordPlugin_16", "epm-epml-formplugin", filterPair.p2));
            }

        }

        // The list is refreshed in every case, so the reset rows show their new status even when
        // some batches failed.
        refreshBillList(false);
    }

    /**
     * @param formId 要过滤的表单ID （抵销记录表）
     */
    private Pair<List<Long>, String> filterStatus(List<Long> selectIds, String formId) {
        // Sorts each queried record into one of three outcomes. A disabled check template (status
        // false) is checked first, then an elimination template whose billstatus is UNEABLE, and
        // otherwise the id is kept. A record with both templates disabled is reported only under
        // its check template.
        List<Long> result = new ArrayList<>(8);
        Set<String> disableCheckTmplNum = new HashSet<>(8);
        Set<String> disableElimTmplNum = new HashSet<>(8);

        // Only ids found in formId are considered; a selected id with no row there lands in
        // neither the result nor the tip.
        DynamicObjectCollection dyns = QueryServiceHelper.query(formId, "id,checktmpl.status,checktmpl.number,elimtmpl.billstatus,elimtmpl.number", new QFilter("id", "in", selectIds).toArray());
        for (DynamicObject dyn : dyns) {
            if (!dyn.getBoolean("checktmpl.status")) {
                disableCheckTmplNum.add(dyn.getString("checktmpl.number"));
            } else if (CheckBillnoStatusEnum.UNEABLE.getStatus().equals(dyn.getString("elimtmpl.billstatus"))) {
                disableElimTmplNum.add(dyn.getString("elimtmpl.number"));
            } else {
                result.add(dyn.getLong("id"));
            }
        }


        // Template numbers are de-duplicated by the sets. For example, ids 1, 2 and 3, where only
        // 2 uses disabled check template C01, give ([1, 3], a tip naming C01). When nothing is
        // skipped the tip is an empty string, which doReset tests with isEmpty.
        StringBuilder sb = new StringBuilder();
        if (!disableCheckTmplNum.isEmpty()) {
            sb.append(ResManager.loadKDString("对账方案%s未启用，已跳过执行。", "CheckElimPlanRecordPlugin_17", "epm-epml-formplugin", String.join(",", disableCheckTmplNum)));


        }

        if (!disableElimTmplNum.isEmpty()) {
            sb.append(ResManager.loadKDString("抵销方案%s未启用，已跳过执行。", "CheckElimPlanRecordPlugin_18", "epm-epml-formplugin", String.join(",", disableElimTmplNum)));

        }


        return Pair.onePair(result, sb.toString());
    }

    private void doBack() {
        // Withdraw runs the same parameter, status and row checks as reset, and also needs a
        // scenario and an organization structure plan. It returns without a message if either is
        // missing.
        if (!checkSelectParam(true) || !checkStatus()) {
            return;
        }
        if (getSelectedRows().length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请至少选择一行记录。", "CheckElimPlanRecordPlugin_13", "epm-epml-formplugin", new Object[0]));
            return;
        }
        SceneInfo sceneInfo = getCheckScenario(true);
        if (sceneInfo == null) {
            return;
        }

        SceneRouteBean sceneRoute = CheckSceneServiceHelper.loadSceneRoute(sceneInfo.getPkId());
        // The filter runs against the scenario route's elimination form, and only the ids that
        // pass are sent to the job, together with the skip tip.
        Pair<List<Long>, String> filterStatus = filterStatus(getSelectedIds(), sceneRoute.getElimRouteBean().getFormNum());
        if (filterStatus.p1.isEmpty()) {
            getView().showTipNotification(filterStatus.p2);
            return;
        }
        OrgStructPlan orgStructPlan = getOrgStructPlan();
        if (orgStructPlan == null) {
            return;
        }

        CheckElimEntryParam checkParam = new CheckElimEntryParam();
        checkParam.setPeriod(getPeriod());
        checkParam.setNeedPushElimEntryIds(filterStatus.p1);
        checkParam.setOrgStructPlanId(orgStructPlan.getId());
        checkParam.setSceneId(sceneInfo.getPkId());
        checkParam.setTip(filterStatus.p2);
        // The withdraw runs as a real-time job. Its result returns through closedCallBack under
        // back_task_closeback and is shown by doClosed_Back.
        CheckRealTimeJobServiceHelper.createBackEntryTask(this, checkParam, "back_task_closeback");


    }

    /**
     * 推送分录按钮
     */
    private void openETLTaskForm() {
        // Unlike reset and withdraw, an empty selection here throws KDBizException instead of
        // showing a tip.
        if (!checkSelectParam(true) || !checkStatus()) {
            return;
        }
        if (getSelectedRows().length == 0) {
            throw new KDBizException(ResManager.loadKDString("请至少选择一行进行推送。", "CheckElimPlanRecordPlugin_19", "epm-epml-formplugin", new Object[0]));
        }

        FormShowParameter showParameter = new FormShowParameter();
        // The dialog is modal, and push_task_closeback later hands its return data to
        // voucherCollectionPageBack.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        showParameter.setFormId("epml_elimpushentry");
        showParameter.setCaption(ResManager.loadKDString("推送分录", "CheckElimPlanRecordPlugin_20", "epm-epml-formplugin", new Object[0]));
        showParameter.setStatus(OperationStatus.ADDNEW);
        String tip = ResManager.loadKDString("系统预制参数无需处理，请使用系统默认值。", "CheckElimPlanRecordPlugin_21", "epm-epml-formplugin", new Object[0]);
        showParameter.setCustomParam("orgstructplan", getOrgStructPlan().getId());
        showParameter.setCustomParam("scene", getScenario().p1);
        // Each listed filter parameter is marked with a tip telling the user it is system preset,
        // because the push fills the period, plan, batch number, push status and report type
        // itself.
        showParameter.setCustomParam("mustInputParam", MapInitHelper.ofMap(
                "fperiod_eq", tip,
                "forgstructplanid_eq", tip,
                "fbatchno_eq", tip,
                "fpushstatus_eq", tip,
                "freporttype_eq", tip
        ));
        showParameter.setCloseCallBack(new CloseCallBack(this, "push_task_closeback"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Only the elimination template picker is restricted. Without a scenario it throws, and
        // otherwise it limits choices to the scenario's templates the user may read and write.
        super.beforeF7Select(event);
        String name = event.getProperty().getName();
        if ("elimtmpls".equals(name)) {
            Pair<Long, String> scenario = getScenario();
            if (scenario == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择对账情景。", "CheckElimPlanRecordPlugin_22", "epm-epml-formplugin", new Object[0]));
            }
            QFilter qf = new QFilter("checkscenario", "=", scenario.p1);
            //增加权限过滤
            qf.and(EpmlBizDataPermHelper.getQfitler2ReadWrite(scenario.p1, "epml_elinplan").qFilter());
            event.addCustomQFilter(qf);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // The two keys handled here do not reach super.propertyChanged; every other property is
        // passed to it.
        String key = e.getProperty().getName();


        if ("elimtmpls".equals(key)) {
            Set<Long> elimTmplIds = new HashSet<>(16);
            // An emptied selection stores an empty id set, so a later restore clears the field
            // instead of keeping stale templates.
            MulBasedataDynamicObjectCollection dyns = (MulBasedataDynamicObjectCollection) getModel().getValue("elimtmpls");
            if (dyns != null && !dyns.isEmpty()) {
                elimTmplIds = dyns.stream().map(d -> d.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            }
            setUserMemory(MapInitHelper.ofMap("elimtmpls", ObjectSerialUtil.toByteSerialized(elimTmplIds)));
            refreshBillList(false);
        } else if ("orgstructplan".equals(key)) {
            // A new plan changes the organization hierarchy, so the left tree is rebuilt before
            // the list refresh that filters by its selected node.
            setUserMemory(MapInitHelper.ofMap("orgstructplan", LongUtil.toLong(getModel().getValue("orgstructplan_id"))));
            initLeftTree(false, getShowTypeEnum());
            refreshBillList(false);
        } else {
            super.propertyChanged(e);
        }
    }

    @Override
    public OrgStructPlan getOrgStructPlan() {
        // The plan chosen on this form takes precedence, and the parent's plan is used only when
        // the field is empty (a null id per IDUtils).
        long orgstructplanId = IDUtils.toLong2(getModel().getValue("orgstructplan_id"));
        return IDUtils.isNull(orgstructplanId) ?
                super.getOrgStructPlan() :
                OrgStructPlanHelper.getOrgStruct(orgstructplanId);
    }

    @Override
    protected void doChangeCheckScenario() {
        // After the parent switches the scenario, the plan field is reset to the scenario's plan,
        // or cleared when no scenario is loaded.
        super.doChangeCheckScenario();
        SceneInfo sceneInfo = getCheckScenario(false);
        getModel().setValue("orgstructplan", sceneInfo == null ? null : sceneInfo.getOrgStructPlan());
    }

    private void openDetailReport() {
        SceneInfo checkScenario = getCheckScenario(true);
        // The report opens only when a scenario is loaded and the parameters pass; otherwise any
        // messages come from those checks.
        if (checkScenario != null && checkSelectParam(true)) {


            ReportShowParameter formShowParameter = new ReportShowParameter();
            // Appending the scenario pk to the current page id makes the page id depend on both
            // this view and the scenario.
            formShowParameter.setPageId(getView().getPageId() + checkScenario.getPkId());
            formShowParameter.setCustomParam("entityActiveId", getSelectNodeId());
            formShowParameter.setCustomParam("scenarioId", getScenario().p1);
            formShowParameter.setCustomParam("periodId", getPeriod().p1);

            // Template id sets are passed only when something is selected, in the same serialized
            // form used for user memory.
            MulBasedataDynamicObjectCollection checkTmplDyns = (MulBasedataDynamicObjectCollection) getModel().getValue("checktmpls");
            if (checkTmplDyns != null && !checkTmplDyns.isEmpty()) {
                formShowParameter.setCustomParam("checkTmpls", ObjectSerialUtil.toByteSerialized(checkTmplDyns.stream().map(e -> e.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet())));
            }
            MulBasedataDynamicObjectCollection elimTmplDyns = (MulBasedataDynamicObjectCollection) getModel().getValue("elimtmpls");
            if (elimTmplDyns != null && !elimTmplDyns.isEmpty()) {
                formShowParameter.setCustomParam("elimtmpls", ObjectSerialUtil.toByteSerialized(elimTmplDyns.stream().map(e -> e.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet())));
            }
            formShowParameter.setCustomParam("orgStructPlan", getOrgStructPlan().getId());
            formShowParameter.setFormId("empl_checkelimreportdetai");
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), this.getBizAppId());
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "refresh"));
            formShowParameter.setCaption(ResManager.loadKDString("(%s)抵销分录列表", "CheckElimPlanRecordPlugin_23", "epm-epml-formplugin", checkScenario.getNumber()));
            this.getView().showForm(formShowParameter);
        }
    }

    private void doElim() {
        // Generation needs valid parameters and a passing checkStatus. Its result comes back
        // through check_task_closeback and is shown by doClosed_Check.
        if (!checkSelectParam(true) || !checkStatus()) {
            return;
        }
        TreeNode selectedNode = getSelectedNode();

        CheckElimParam checkParam = new CheckElimParam();
        checkParam.setSceneId(getScenario().p1);
        checkParam.setOrgStructPlanId(getOrgStructPlan().getId());
        checkParam.setPeriod(getPeriod());
        // orgSimple always receives every detail organization under the selected node, while
        // mergeOrgs follows the current range setting. Collectors.toMap throws
        // IllegalStateException if an organization key appears twice.
        checkParam.setOrgSimple(getOrgList(selectedNode, RangeEnum.ALL_DETAIL).stream().collect(Collectors.toMap(p -> p.p1, p -> p.p2)));//获取所有明细组织，作为入参
        checkParam.setMergeOrgs(getOrgList(selectedNode, getRangeEnum()).stream().collect(Collectors.toMap(p -> p.p1, p -> p.p2)));
        // Passing false here leaves out disabled templates, and getTmplStatusDisableTip supplies
        // the matching tip.
        checkParam.setElimIds(getElimTmpls(false).stream().map(e -> e.p1).collect(Collectors.toList()));
        checkParam.setCheckTmplIds(getCheckTmpls(false).stream().map(e -> e.p1).collect(Collectors.toList()));
        checkParam.setTip(getTmplStatusDisableTip());
        CheckRealTimeJobServiceHelper.createElimTask(this, checkParam, "check_task_closeback");


    }

    @Override
    public String getBillOrderBy() {
        // Records are listed by number in descending order.
        return "number desc";
    }

    @Override
    protected QFilter getBillFilter() {

        // Both lists include disabled templates, so records of disabled templates stay visible,
        // but reset, withdraw and push later skip them.
        List<Pair<Long, String>> checkTmpls = getCheckTmpls(true);
        List<Pair<Long, String>> elimTmpls = getElimTmpls(true);

        if (!checkSelectParam(false) || checkTmpls.isEmpty() || elimTmpls.isEmpty()) {
            // An always-false 1 = 0 filter empties the list when the parameters are invalid or no
            // check or elimination template is available.
            return new QFilter("1", "=", 0);
        }


        QFilter qFilter = new QFilter(BaseDataFieldEnum.BALANCE_FIELD_FPERIOD.getField(), "=", getPeriod().p2);
        qFilter.and("checktmpl", "in", checkTmpls.stream().map(t -> t.p1).collect(Collectors.toSet()));
        qFilter.and("elimtmpl", "in", elimTmpls.stream().map(t -> t.p1).collect(Collectors.toSet()));
        qFilter.and("orgstructplan", "=", getOrgStructPlan().getId());
        // belongorg is matched against the second element of each organization pair, taken from
        // the selected node and range, whereas doElim keys its maps on the first element.
        qFilter.and("belongorg", "in", getOrgList(getSelectedNode(), getRangeEnum()).stream().map(o -> o.p2).collect(Collectors.toSet()));
        // Only summary-type elimination records are listed.
        qFilter.and("reporttype", "=", ElimReportTypeEnum.SUMMARY.getType());

        return qFilter;
    }

    @Override
    protected List<String> getExportFields() {
        // Every grid column key is collected into a set together with the fixed display fields,
        // which removes duplicates. The result is then reordered so FIRST_COLUMNS lead and
        // LAST_COLUMNS trail.
        Set<String> fields = getCreateColumnParam().getColumns().values().stream()
                .map(Column::getFieldKey)
                .collect(Collectors.toSet());
        fields.addAll(Arrays.asList(
                "number",
                "belongorg",
                "orgstructplan.name",
                "elimtmpl.name",
                "pushstatus",
                "elttask.name"
        ));
        List<String> result = new ArrayList<>(fields);
        CheckCreateColumnHelper.dealFieldsOrder(result, FIRST_COLUMNS, LAST_COLUMNS);
        return result;
    }

    @Override
    protected ReportType getReportType() {
        return ReportType.elimReport;
    }

    /**
     * @return 已选择的抵销方案
     */
    protected List<Pair<Long, String>> getElimTmpls(boolean isContainDisabled) {
        // Returns the selected templates as (id, number) pairs. Disabled ones are filtered out
        // unless isContainDisabled is true. With nothing selected it falls back to every template
        // of the scenario, applying the same data permission filter as the picker. With neither a
        // selection nor a scenario it returns an empty list.
        List<Pair<Long, String>> result = new ArrayList<>(16);
        MulBasedataDynamicObjectCollection dyns = (MulBasedataDynamicObjectCollection) getModel().getValue("elimtmpls");
        if (dyns != null && !dyns.isEmpty()) {
            dyns.forEach(d -> {
                DynamicObject elimTmpl = d.getDynamicObject("fbasedataid");
                // A template counts as enabled only when its billstatus equals EABLE's status.
                if (isContainDisabled || CheckBillnoStatusEnum.EABLE.getStatus().equals(elimTmpl.getString("billstatus"))) {
                    result.add(Pair.onePair(
                            elimTmpl.getLong("id"),
                            elimTmpl.getString("number")
                    ));
                }
            });
        } else if (getScenario() != null) {
            //没选择抵销方案，则展示该情景下所有的抵销方案
            QFilter qFilter = new QFilter("checkscenario", "=", getScenario().p1);
            if (!isContainDisabled) {
                qFilter.and(new QFilter("billstatus", "=", CheckBillnoStatusEnum.EABLE.getStatus()));
            }
            //权限过滤
            qFilter.and(EpmlBizDataPermHelper.getQfitler2ReadWrite(getScenario().p1, "epml_elinplan").qFilter());

            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                    "epml_elinplan",
                    "id,number,billstatus",
                    qFilter.toArray()
            );

            if (dynamicObjects != null) {
                dynamicObjects.forEach(d -> result.add(Pair.onePair(
                        d.getLong("id"),
                        d.getString("number")
                )));
            }

        }
        return result;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The action ids match those given when the real-time jobs and the push dialog were
        // started; any other id is ignored here after the parent has handled it.
        switch (e.getActionId()) {
            case "check_task_closeback":
                doClosed_Check(e);
                break;
            case "push_task_closeback":
                voucherCollectionPageBack((Map<String, Object>) e.getReturnData());
                break;
            case "back_task_closeback":
                doClosed_Back(e);
                break;
            default:
                break;
        }

    }

    private void voucherCollectionPageBack(Map<String, Object> returnData) {
        // A null return means the dialog closed without confirming, so nothing is pushed and
        // nothing is logged.
        if (returnData == null || !checkSelectParam(true)) {
            return;
        }
        // The task id is removed from the map, so only the remaining dialog values reach
        // pushEntryEtlTask as parameters.
        Long taskId = (Long) returnData.remove("id");
        String msg;
        try {
            QFBuilder qfBuilder = new QFBuilder();
            // Rows qualify only when their push status is unpushed or push error, their
            // elimination template is enabled and their check template has status 1, all within
            // the current scenario.
            qfBuilder.add("pushstatus", "in", new String[]{CheckElimPushStatusEnum.UNPUSH.getStatus(), CheckElimPushStatusEnum.PUSHERROR.getStatus()});
            qfBuilder.add("elimtmpl", "in", QueryServiceHelper.queryPrimaryKeys("epml_elinplan", new QFBuilder("checkscenario", "=", getScenario().p1).add("billstatus", "=", CheckBillnoStatusEnum.EABLE.getStatus()).toArray(), null, -1));
            qfBuilder.add("checktmpl", "in", QueryServiceHelper.queryPrimaryKeys("epml_checktmpl", new QFBuilder("checkscenario", "=", getScenario().p1).add("status", "=", "1").toArray(), null, -1));
            CheckBizModelQueryParam modelQueryParam = new CheckBizModelQueryParam(getScenario().p1, CheckMainModelTypeEnum.ELIMINATE);
            modelQueryParam.setSelectFieldKeys(Sets.newHashSet("id"));
            modelQueryParam.getFilters().addAll(qfBuilder.getFilters());
            //筛选当前选择的数据和其中不满足要求的可进行抵销推送的数据，结果为筛选后推送的数据
            Set<Long> pushDataSet = Sets.newHashSet();
            // The selected ids are checked against those conditions, and the DataSet is closed by
            // try-with-resources. The ids that survive are the ones pushed.
            try (DataSet ds = CheckDBServiceHelper.batchQueryDetailDataSet("id", getSelectedIds(), modelQueryParam)) {
                ds.forEachRemaining(row -> pushDataSet.add(row.getLong("id")));
            }

            // If every selected row is filtered out, an error is shown and no task is started, but
            // the operation log is still written.
            if (pushDataSet.isEmpty()) {
                msg = ResManager.loadKDString("无符合推送状态的数据。", "CheckElimPlanRecordPlugin_24", "epm-epml-formplugin", new Object[0]);
                getView().showErrorNotification(msg);
            } else {
                CheckElimServiceHelper.pushEntryEtlTask(getScenario().p1, getOrgStructPlan().getId(), getPeriod().p2, taskId, pushDataSet, returnData);
                msg = ResManager.loadKDString("推送分录采集任务启动成功，已自动跳过方案未启用或推送状态为已推送和推送中的分录。", "CheckElimPlanRecordPlugin_25", "epm-epml-formplugin", new Object[0]);
                getView().showSuccessNotification(msg);
            }
        } catch (Throwable e) {
            msg = String.format(ResManager.loadKDString("推送分录采集任务启动失败：%1$s。", "CheckElimPlanRecordPlugin_26", "epm-epml-formplugin", new Object[0]), e.getMessage());
            logger.error(e);
            getView().showErrorNotification(msg);
        }
        // The collection task number is looked up for the log entry. An unknown task id gives an
        // empty number instead of failing.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_etl_task", "number", new QFilter[]{new QFilter("id", "=", taskId)});
        String number = dynamicObject != null ? dynamicObject.getString("number") : "";
        OperationLogUtil.writeLog(
                getView().getFormShowParameter().getAppId(),
                getModel().getDataEntityType().getName(),
                new OperationTypeInfo("balancecollect", new MultiLangEnumBridge("对账推送分录", "CheckElimPlanRecordPlugin_27", "epm-epml-formplugin")),
                new MultiLangEnumBridge("%1$s 编码：%2$s。", "CheckElimPlanRecordPlugin_28", "epm-epml-formplugin", msg, number)
        );

        refreshBillList(false);
    }


    private void doClosed_Back(ClosedCallBackEvent e) {
        // Null task data ends the callback with no message and no refresh.
        JSONObject data = CheckRealTimeJobServiceHelper.getTaskInfoData((Map<String, Object>) e.getReturnData());
        if (data == null) {
            return;
        }
        // checkResult arrives as a byte-serialized string and is turned back into a CheckResult. A
        // failure shows its message text instead of a notification.
        CheckResult result = (CheckResult) ObjectSerialUtil.deSerializedBytes(data.getString("checkResult"));
        if (result.isSuccess()) {
            getView().showSuccessNotification(ResManager.loadKDString("撤回抵销成功。", "CheckElimPlanRecordPlugin_29", "epm-epml-formplugin", new Object[0]));
        } else {
            getView().showMessage(result.getMessageText());
        }
        refreshBillList(false);
    }


    /**
     * 抵销回调
     */
    private void doClosed_Check(ClosedCallBackEvent e) {

        // Handles the generate-elimination job the same way doClosed_Back handles withdraw: no
        // refresh when no task data arrives, otherwise a success notification or the failure text,
        // then a list refresh.
        JSONObject data = CheckRealTimeJobServiceHelper.getTaskInfoData((Map<String, Object>) e.getReturnData());
        if (data == null) {
            return;
        }
        CheckResult result = (CheckResult) ObjectSerialUtil.deSerializedBytes(data.getString("checkResult"));
        if (result.isSuccess()) {
            getView().showSuccessNotification(ResManager.loadKDString("生成抵销成功。", "CheckElimPlanRecordPlugin_30", "epm-epml-formplugin", new Object[0]));
        } else {
            getView().showMessage(result.getMessageText());
        }
        refreshBillList(false);
    }

}
