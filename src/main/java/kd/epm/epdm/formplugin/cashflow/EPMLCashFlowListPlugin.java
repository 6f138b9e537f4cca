/*
 * Drives the list of the fixed entity "epml_cashflow" under the preset data model T_EPM_CASHFLOW.
 * initialize adds user preset columns, formats "count" measure columns, and installs a data
 * provider that loads rows through QueryBillListService. That service is optionally bound to this
 * view for grouped queries. Before each page is packaged, the page's dynamic type is cached and
 * reference fields are filled and converted. The page cache links loading and exporting:
 * getRealCount stores whether the query was grouped, and beforeDoOperation then blocks exporting
 * selected rows of a grouped query. The cached dynamic type is passed to the export after the
 * confirm box. The collection button opens an ETL task page; on its return, the task's run
 * parameters are built from the returned values, the task is started, and the outcome is shown and
 * logged.
 */
package kd.epm.epdm.formplugin.cashflow;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.balance.EPMDBalanceServiceHelper;
import kd.epm.epdm.business.cashflow.EPMLCashFlowHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.dataperm.BillListServicePermHelper;
import kd.epm.epdm.business.etl.EtlRunningConfigService;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.business.importscheme.EPDMImportSchemeHelper;
import kd.epm.epdm.common.service.ExportBillListService;
import kd.epm.epdm.common.service.QueryBillListService;
import kd.epm.epdm.common.util.ListColumnEditUtil;

public class EPMLCashFlowListPlugin extends AbstractBaseListPlugin {
    private static final String BILL_LIST = "billlistap";
    private static final String BTN_COLLECTION = "btn_collection";
    private static final String EXPORT_CONFIRM_BACK = "exportConfirmBack";
    private static final String BTN_EXPORT = "btn_export";
    /**
     * A separate confirm id lets confirmCallBack tell a list export from a plain export and
     * request the group view only for the former.
     */
    private static final String EXPORT_CONFIRM_BACK_LIST = "exportConfirmBack_List";
    private static final String BTN_EXPORT_LIST = "btn_export_list";
    private static final String BTN_IMPORT = "btn_import";
    /**
     * Page cache key holding "true" or "false", written by getRealCount and read by
     * beforeDoOperation.
     */
    private static final String KEY_ISGROUPBY = "isGroupBy";

    @Override
    public void initialize() {
        super.initialize();
        // Null unless grouping is enabled, so the service below only runs grouped queries when the
        // group view is supplied.
        IFormView groupFormView = this.getGroupFormView(true);

        BillList bill = this.getView().getControl(BILL_LIST);
        bill.setEnableCustomSum(false);
        bill.addCreateListColumnsListener(columnsArgs -> {
            EPMLCashFlowHelper.addUserPresetToCol(columnsArgs.getListColumns());
        });
        bill.addPackageDataListener(e -> {
            //设置事件监听，字段名称为：count开头的度量字段，设置为2位小数，为0不显示
            ListColumnEditUtil.formatDecimalAndHideZero(e, propertyName -> propertyName.startsWith("count"));
        });
        bill.addCreateListDataProviderListener(e -> {
            e.setListDataProvider(new ListDataProvider() {
                // The entity is fixed here and the model id is passed as null, while the
                // permission filter below names the T_EPM_CASHFLOW preset explicitly.
                private QueryBillListService queryBillListService = new QueryBillListService(
                        "epml_cashflow", this, null, groupFormView);

                @Override
                public void setQueryBuilder(QueryBuilder queryBuilder) {
                    super.setQueryBuilder(queryBuilder);
                    // The returned rows need two extra properties, a text "cashflowitemname"
                    // defaulting to "" and an object "currencybasefilter" defaulting to null, so
                    // later steps can store values on them.
                    DynamicObjectType dt = queryBuilder.getReturnEntityType();
                    dt.registerSimpleProperty(new DynamicSimpleProperty("cashflowitemname", String.class, ""));
                    dt.registerSimpleProperty(new DynamicSimpleProperty("currencybasefilter", DynamicObject.class, null));
                    // The helper adjusts the builder's filter list before the permission filter is
                    // added to the service.
                    EPMLCashFlowHelper.dealCommonBaseDataFilter(queryBuilder.getFilters());
                    BillListServicePermHelper.setPermQfilter(queryBillListService, DataModelPresetEnum.T_EPM_CASHFLOW);
                }

                public int getRealCount() {
                    int count = queryBillListService.getRealCount();
                    // Stored as text, so a grouped query leaves "true" in the cache, which
                    // beforeDoOperation compares against.
                    EPMLCashFlowListPlugin.this.getPageCache().put(KEY_ISGROUPBY, String.valueOf(queryBillListService.isGroupBy()));
                    return count;
                }

                @Override
                public DynamicObjectCollection getData(int start, int limit) {
                    // The collection from the default provider with start 0 and limit 0 serves as
                    // the typed container the service then fills with the requested page.
                    DynamicObjectCollection data = super.getData(0, 0);
                    queryBillListService.getData(data, start, limit);
                    //判断度量字段是否都有权限，是否需要直接替换显示${无权限查看}
                    BillListServicePermHelper.noPermFieldsTip(EPMLCashFlowListPlugin.this.getView(), queryBillListService);
                    return data;
                }
            });
        });
        bill.addBeforePackageDataListener(e -> {
            DynamicObjectCollection pageData = e.getPageData();
            // The page's type is cached so confirmCallBack can hand it to the export later.
            EPMLCashFlowHelper.setCacheDynType(getPageCache(), pageData.getDynamicObjectType());
            //填充受参数控制的非别名字段
            EPMLCashFlowHelper.queryNoAliasField(pageData);
            //替换基础资料为纯文本
            EPMLCashFlowHelper.convertRefField(pageData);
        });
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        EPMLCashFlowHelper.setFilterColumnEntityType("epml_cashflow");
        EPMLCashFlowHelper.initCommonFilterColumnsDefaultValue(args.getCommonFilterColumns());
        DataModelPresetHelper.userSettingToFilterColumn(DataModelPresetEnum.T_EPM_CASHFLOW, args::addFilterColumn);
        EPMLCashFlowHelper.setFilterSchemeF7(args.getSchemeFilterColumns());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String itemKey = formOperate.getOperateKey();
        // Export is cancelled only when all three hold: an export key, at least one selected row,
        // and a cached "true". Example: two rows selected after a grouped load gives a tip and a
        // cancel, while no selection exports everything. If no count has been cached yet, the
        // value is not "true" and the export proceeds.
        if ((BTN_EXPORT.equals(itemKey) || BTN_EXPORT_LIST.equals(itemKey))
                && CollectionUtils.isNotEmpty(getSelectedRows())
                && Boolean.TRUE.toString().equals(getPageCache().get(KEY_ISGROUPBY))) {
            this.getView().showTipNotification(ResManager.loadKDString("分组查询时，暂不支持选择部分记录进行导出，只支持全量导出。","EPMDBalanceListPlugin_10","epm-epml-formplugin" ));
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String itemKey = eventArgs.getOperateKey();
        if(BTN_COLLECTION.equals(itemKey)){
            showVoucherCollectionPage();
        } else if (BTN_EXPORT.equals(itemKey)|| BTN_EXPORT_LIST.equals(itemKey)) {
            BillList billList = this.getControl(BILL_LIST);
            ExportBillListService exportBillListService = new ExportBillListService();
            //过滤度量所属主体权限数据
            BillListServicePermHelper.setPermQfilterExportConfirm(exportBillListService, DataModelPresetEnum.T_EPM_CASHFLOW);
            // btn_export maps to EXPORT_CONFIRM_BACK and btn_export_list to
            // EXPORT_CONFIRM_BACK_LIST; only the list export asks for the group view.
            exportBillListService.exportConfirm(billList, new ConfirmCallBackListener(BTN_EXPORT.equals(itemKey) ? EXPORT_CONFIRM_BACK : EXPORT_CONFIRM_BACK_LIST, this),
                    EPMLCashFlowHelper::dealCommonBaseDataFilter, this.getGroupFormView(BTN_EXPORT_LIST.equals(itemKey)));
        }else if(BTN_IMPORT.equals(itemKey)){
            EPDMImportSchemeHelper.openImportStartPage(getView(), DataModelPresetEnum.T_EPM_CASHFLOW.getId(), null);
        }
    }

    /**
     * 用于消息框回传
     *
     * @param event 主要用于确认框按钮回传
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Either export id counts, but only a Yes answer starts the export.
        if ((EXPORT_CONFIRM_BACK.equals(event.getCallBackId())
                || EXPORT_CONFIRM_BACK_LIST.equals(event.getCallBackId())) && MessageBoxResult.Yes == event.getResult()) {
            BillList billList = this.getControl(BILL_LIST);
            // The list flag and the group view both follow the callback id, so a list export runs
            // grouped when grouping is enabled. The dynamic type comes from the value cached
            // before packaging.
            EPMLCashFlowHelper.export(billList, EPMLCashFlowHelper::dealCommonBaseDataFilter,
                    EXPORT_CONFIRM_BACK_LIST.equals(event.getCallBackId()),
                    EPMLCashFlowHelper.getCacheDynType(getPageCache()), this.getGroupFormView(EXPORT_CONFIRM_BACK_LIST.equals(event.getCallBackId())));

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();

        if (BTN_COLLECTION.equals(event.getActionId()) && returnData != null) {
            voucherCollectionPageBack(returnData);
        }
    }

    private void showVoucherCollectionPage() {
        EPDMETLTaskHelper.openEtlCollectionPage(this,
                DataModelPresetEnum.T_EPM_CASHFLOW.getId(),
                ResManager.loadKDString("现金流采集", "EPMLCashFlowListPlugin_1", "epm-epml-formplugin"),
                BTN_COLLECTION);
    }

    private void voucherCollectionPageBack(Object returnData) {
        // The returned map must carry a Long under "id"; removing it leaves only entries keyed by
        // parameter number.
        Map<?, ?> map = (Map<?, ?>) returnData;
        RunningConfig conf = new RunningConfig();
        Long id = (Long) map.remove("id");
        conf.setTaskId(id);
        // Each configured parameter gets its "value" from the map entry matching its "number"; a
        // number with no entry gets null.
        List<Map<String, Object>> list = EPDMETLTaskHelper.getParamConfigById(id, item -> {
            Map fieldMap = (Map) item;
            fieldMap.put("value", map.get(fieldMap.get("number")));
        });
        conf.setParams(conf.listToParams(list));
        EtlRunningConfigService configService = new EtlRunningConfigService();
        RunningStatus runningStatus = configService.setRunningParams(conf);

        // The task number is only used in the messages and becomes "" when no task with this id
        // exists.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_etl_task", "number", new QFilter[]{new QFilter("id", "=", id)});
        String number = dynamicObject != null ? dynamicObject.getString("number") : "";
        MultiLangEnumBridge msg;
        // Status code 200 counts as a successful start; any other code shows the failure text
        // followed by the status message.
        if (200 == runningStatus.getCode()) {
            msg = new MultiLangEnumBridge("编码：%s，采集任务启动成功。", "EPMLCashFlowListPlugin_2", "epm-epml-formplugin", number);
            this.getView().showSuccessNotification(msg.loadKDString());
        } else {
            msg = new MultiLangEnumBridge("编码：%s，采集任务启动失败。", "EPMLCashFlowListPlugin_3", "epm-epml-formplugin", number);
            this.getView().showErrorNotification(msg.loadKDString() + runningStatus.getMessage());
        }
        // The message that was shown, success or failure, is logged under the "cashflow_collect"
        // operation type for this model's entity.
        OperationLogUtil.writeLog(
                getView().getFormShowParameter().getAppId(),
                getModel().getDataEntityType().getName(),
                new OperationTypeInfo("cashflow_collect", new MultiLangEnumBridge("现金流余额采集", "EPMLCashFlowListPlugin_4", "epm-epml-formplugin")),
                msg);
    }

    /**
     * Returns this view only when grouping is requested and the grouping switch reports true;
     * otherwise it returns null, which leaves the query or export ungrouped.
     */
    public IFormView getGroupFormView(boolean needGroup) {
        if(!needGroup){
            return null;
        }
        IFormView groupFormView = EPMDBalanceServiceHelper.isEpmlBalanceListGroup() ? this.getView() : null;
        return groupFormView;
    }

}
