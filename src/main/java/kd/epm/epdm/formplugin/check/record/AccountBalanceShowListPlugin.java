/*
 * Drives the account balance report view. When the form asks for columns, it builds a two-level
 * header from the selected scenario's balance model. A toolbar button starts a balance calculation
 * task, and that task's close callback is matched by action id. The callback deserializes the
 * task's CheckResult, logs and notifies the user on success or shows the error message, and then
 * refreshes the list. The list query is limited to the selected period, the selected check
 * templates and the chosen organisations. Export fields come from the same column set, reordered
 * by the helper's first and last column lists.
 */
package kd.epm.epdm.formplugin.check.record;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.check.model.record.CheckParam;
import kd.epm.epdm.business.check.model.scene.BalanceModel;
import kd.epm.epdm.business.check.servicehelper.CheckBalanceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckCreateColumnHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.CheckTmplTypeEnum;
import kd.epm.epdm.common.check.enums.ReportType;
import kd.epm.epdm.common.check.model.CheckResult;
import kd.epm.epdm.formplugin.check.AbstractCheckReportFormPlugin;
import kd.epm.epdm.formplugin.check.servicehelper.CheckRealTimeJobServiceHelper;
import kd.sdk.epm.epml.check.reportform.colmn.CheckCreateColumnParam;
import kd.sdk.epm.epml.check.reportform.colmn.Column;
import kd.sdk.epm.epml.check.reportform.colmn.GroupColumn;

/**
 @description: 余额 报表展示
 */
public class AccountBalanceShowListPlugin extends AbstractCheckReportFormPlugin {

    /**
     * Adds the group key column and the check template column first. Only when a scenario is
     * selected does it add the dimension columns, the group headers, the metric columns and the IT
     * columns. Without a scenario, the result has just those two columns.
     */
    @Override
    public CheckCreateColumnParam initCreateColumnParam() {
        // 初始化创建列 参数
        CheckCreateColumnParam checkCreateColumnParam = new CheckCreateColumnParam();
        checkCreateColumnParam.addColumn(Column.newMainColumn(BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField(), BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getContent().getLocaleString()));
        checkCreateColumnParam.addColumn(Column.newMainBaseDataColumn("checktmpl", new LocaleString(ResManager.loadKDString("对账方案", "AccountBalanceShowListPlugin_1", "epm-epml-formplugin", new Object[0]))));

        if (getScenario() != null) {
            BalanceModel balanceModel = CheckSceneServiceHelper.loadSceneInfo((Long) getScenario().p1).getBalanceModel();
            balanceModel.getDimFieldMap().forEach((k, v) -> {
                // checktmpl is skipped because it was already added as the second column, and
                // adding it again would duplicate it.
                if ("checktmpl".equals(v.getField())) {
                    return;
                }
                // Only the DIFFETC dimension is built as a base-data column; every other dimension
                // is built as a plain column.
                if (BaseDataFieldEnum.BALANCE_FIELD_DIFFETC.getField().equals(v.getField())) {
                    checkCreateColumnParam.addColumn(Column.newMainBaseDataColumn(v.getField(), v.getContent()));
                } else {
                    checkCreateColumnParam.addColumn(Column.newMainColumn(v.getField(), v.getContent()));
                }
            });

            // Three parent groups are defined, and six child groups attach to them through
            // setGroupKey. This gives a period-stage header with an original-currency and a
            // target-currency sub-header under each stage.
            checkCreateColumnParam.addColumn(GroupColumn.newGroupColumn("bpgroup", new LocaleString(ResManager.loadKDString("期初余额", "AccountBalanceShowListPlugin_2", "epm-epml-formplugin", new Object[0]))));
            checkCreateColumnParam.addColumn(GroupColumn.newGroupColumn("cpgroup", new LocaleString(ResManager.loadKDString("本期发生额", "AccountBalanceShowListPlugin_3", "epm-epml-formplugin", new Object[0]))));
            checkCreateColumnParam.addColumn(GroupColumn.newGroupColumn("epgroup", new LocaleString(ResManager.loadKDString("期末余额", "AccountBalanceShowListPlugin_4", "epm-epml-formplugin", new Object[0]))));
            checkCreateColumnParam.addColumn(GroupColumn.newGroupColumn("sbpg", new LocaleString(ResManager.loadKDString("原币", "AccountBalanceShowListPlugin_5", "epm-epml-formplugin", new Object[0]))).setGroupKey("bpgroup"));
            checkCreateColumnParam.addColumn(GroupColumn.newGroupColumn("tbpg", new LocaleString(ResManager.loadKDString("目标币", "AccountBalanceShowListPlugin_6", "epm-epml-formplugin", new Object[0]))).setGroupKey("bpgroup"));
            checkCreateColumnParam.addColumn(GroupColumn.newGroupColumn("scpg", new LocaleString(ResManager.loadKDString("原币", "AccountBalanceShowListPlugin_5", "epm-epml-formplugin", new Object[0]))).setGroupKey("cpgroup"));
            checkCreateColumnParam.addColumn(GroupColumn.newGroupColumn("tcpg", new LocaleString(ResManager.loadKDString("目标币", "AccountBalanceShowListPlugin_6", "epm-epml-formplugin", new Object[0]))).setGroupKey("cpgroup"));
            checkCreateColumnParam.addColumn(GroupColumn.newGroupColumn("sepg", new LocaleString(ResManager.loadKDString("原币", "AccountBalanceShowListPlugin_5", "epm-epml-formplugin", new Object[0]))).setGroupKey("epgroup"));
            checkCreateColumnParam.addColumn(GroupColumn.newGroupColumn("tepg", new LocaleString(ResManager.loadKDString("目标币", "AccountBalanceShowListPlugin_6", "epm-epml-formplugin", new Object[0]))).setGroupKey("epgroup"));

            boolean isCash = getCheckTmplType() == CheckTmplTypeEnum.cash;
            balanceModel.getMergicFieldMap().forEach((k, v) -> {
                if (CheckBalanceHelper.beginPeriodFields.contains(v.getField())) {
                    // Keeps a field only when isCash equals "this is the _S constant". For a cash
                    // template, only the _S field of each category survives; for any other
                    // template, every field in the category except the _S one is kept. Example:
                    // for a cash template, METRIC_FIELD_FBPBALANCE_S gives true==true and goes
                    // under sbpg, while another begin-period field gives true==false and is
                    // dropped.
                    if (isCash == BaseDataFieldEnum.METRIC_FIELD_FBPBALANCE_S.getField().equals(v.getField())) {
                        checkCreateColumnParam.addColumn(Column.newMainColumn(v.getField(), v.getContent()).setGroupKey("sbpg"));
                    }
                } else if (CheckBalanceHelper.currentPeriodFields.contains(v.getField())) {
                    if (isCash == BaseDataFieldEnum.METRIC_FIELD_FCURPERIOD_S.getField().equals(v.getField())) {
                        checkCreateColumnParam.addColumn(Column.newMainColumn(v.getField(), v.getContent()).setGroupKey("scpg"));
                    }
                } else if (CheckBalanceHelper.endPeriodFields.contains(v.getField())) {
                    if (isCash == BaseDataFieldEnum.METRIC_FIELD_FENDINGBALANCE_S.getField().equals(v.getField())) {
                        checkCreateColumnParam.addColumn(Column.newMainColumn(v.getField(), v.getContent()).setGroupKey("sepg"));
                    }
                } else if (CheckBalanceHelper.beginPeriodBaseFields.contains(v.getField())) {
                    // The base-field sets map to the target-currency child groups (tbpg, tcpg,
                    // tepg), mirroring the original-currency mapping above.
                    if (isCash == BaseDataFieldEnum.METRIC_FIELD_FBCBPBALANCE_S.getField().equals(v.getField())) {
                        checkCreateColumnParam.addColumn(Column.newMainColumn(v.getField(), v.getContent()).setGroupKey("tbpg"));
                    }
                } else if (CheckBalanceHelper.currentPeriodBaseFields.contains(v.getField())) {
                    if (isCash == BaseDataFieldEnum.METRIC_FIELD_FBCCURPERIOD_S.getField().equals(v.getField())) {
                        checkCreateColumnParam.addColumn(Column.newMainColumn(v.getField(), v.getContent()).setGroupKey("tcpg"));
                    }
                } else if (CheckBalanceHelper.endPeriodBaseFields.contains(v.getField())) {
                    if (isCash == BaseDataFieldEnum.METRIC_FIELD_FBCENDINGBALANCE_S.getField().equals(v.getField())) {
                        checkCreateColumnParam.addColumn(Column.newMainColumn(v.getField(), v.getContent()).setGroupKey("tepg"));
                    }
                }
            });

            balanceModel.getItFieldMap().forEach((k, v) -> {
                // Only IT fields listed in balanceReportITKeys become columns; any other IT fields
                // in the model are ignored.
                if (CheckCreateColumnHelper.balanceReportITKeys.contains(v.getField())) {
                    checkCreateColumnParam.addColumn(Column.newMainColumn(v.getField(), v.getContent()));
                }
            });
        }
        return checkCreateColumnParam;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The parent handles its own items first, and this override only adds the balance button.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("btn_genbalance".equals(itemKey)) {
            genBalance();
        }
    }

    // 执行余额计算任务
    private void genBalance() {
        // Both checks must pass, and because of short-circuiting, checkStatus is not called when
        // the selection check fails.
        if (checkSelectParam(true) && checkStatus()) {
            CheckParam checkParam = new CheckParam();
            checkParam.setCheckScenario(getScenario());//场景
            checkParam.setPeriod(getPeriod());//期间
            checkParam.setCheckTmplList(getCheckTmpls(false));//对账方案
            // Always uses RangeEnum.ALL_DETAIL for the task, whereas getBillFilter uses the view's
            // current getRangeEnum().
            checkParam.setMyOrgList(getOrgList(getSelectedNode(), RangeEnum.ALL_DETAIL));//组织
            checkParam.setTip(getTmplStatusDisableTip());
            // The action id passed here is the one closedCallBack matches, so the two strings must
            // stay identical.
            CheckRealTimeJobServiceHelper.createBalanceTask(this, checkParam, "balance_task_closeback");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("balance_task_closeback".equals(actionId)) {
            // Each step of the chain returns early on null: the return data, then taskinfo, then
            // data. In those cases nothing is logged, no message is shown and the list is not
            // refreshed.
            Map<String, String> customParams = (Map)e.getReturnData();
            if (customParams == null ) {
                return;
            }

            // OrderedField keeps the JSON keys in their parsed order.
            JSONObject taskInfo = JSONObject.parseObject(customParams.get("taskinfo"), new Feature[]{Feature.OrderedField});
            if (taskInfo == null) {
                return;
            }

            JSONObject data = taskInfo.getJSONObject("data");
            if (data == null) {
                return;
            }

            // checkResult travels as a string that ObjectSerialUtil turns back into a CheckResult.
            CheckResult result = (CheckResult) ObjectSerialUtil.deSerializedBytes(data.getString("checkResult"));

            if (result.isSuccess()) {
                // The log message formats getOperationParam() into its %s placeholder.
                OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), this.getView()
                        .getEntityId(), new OperationTypeInfo("epml_bancheck", new MultiLangEnumBridge("余额计算", "AccountBalanceShowListPlugin_10", "epm-epml-formplugin")), new MultiLangEnumBridge("%s 余额计算执行成功。", "AccountBalanceShowListPlugin_11", "epm-epml-formplugin", new Object[]{this.getOperationParam()}));
                getView().showSuccessNotification(ResManager.loadKDString("余额计算执行成功。", "AccountBalanceShowListPlugin_12", "epm-epml-formplugin", new Object[]{}));

            } else {
                getView().showMessage(result.getMessageText());
            }
            // Runs after both success and failure, so the list reflects whatever balance rows the
            // task produced.
            refreshBillList(false);
        }
    }

    @Override
    protected List<String> getExportFields() {
        // Takes the field key of every entry in the column map. dealFieldsOrder's return value is
        // not used, so the reordering has to happen on this list itself.
        List<String> fields = getCreateColumnParam().getColumns().values().stream().map(Column::getFieldKey).collect(Collectors.toList());
        CheckCreateColumnHelper.dealFieldsOrder(fields, CheckCreateColumnHelper.BALANCE_FIRST_COLUMNS, CheckCreateColumnHelper.BALANCE_LAST_COLUMNS);
        return fields;
    }

    @Override
    protected ReportType getReportType() {
        return ReportType.balanceReport;
    }

    @Override
    public String getBillOrderBy() {
        // Sorts rows by the same group key field that forms the first column.
        return BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField();
    }

    @Override
    protected QFilter getBillFilter() {
        // 查询条件
        List<Pair<Long, String>> checkTmpls = getCheckTmpls(true);
        // The templates are fetched before the selection check runs. If the selection is invalid
        // or no templates are found, the method falls through to a filter that matches nothing.
        if (checkSelectParam(false) && !checkTmpls.isEmpty()) {
            List<Pair<Long, String>> orgList = getOrgList(getSelectedNode(), getRangeEnum());
            // Organisations are matched by number (p2), not by id, and the set removes duplicates.
            Set<String> orgNums = orgList.stream().map(o -> o.p2).collect(Collectors.toSet());
            // The period is compared by its String part (p2), while templates are compared by
            // their Long id (p1).
            QFilter qFilter = new QFilter(BaseDataFieldEnum.BALANCE_FIELD_FPERIOD.getField(), "=", getPeriod().p2);
            qFilter.and("checktmpl", "in", checkTmpls.stream().map(p -> p.p1).collect(Collectors.toSet()));
            // The OR is built inside its own QFilter, so it is grouped before being ANDed in.
            // Example: with orgs {A, B}, a row whose entity field is C and whose other org field
            // is A still matches.
            qFilter.and(new QFilter(BaseDataFieldEnum.VOUCHER_FIELD_FENTITY.getField(), "in", orgNums)
                    .or(BaseDataFieldEnum.VOUCHER_FIELD_FLCP.getField(), "in", orgNums));
            return qFilter;
        } else {
            // 1 = 0 is never true, so the list shows no rows instead of unfiltered data.
            return new QFilter("1", "=", 0);
        }
    }
}
