/*
 * Serves a list whose rows come from a QueryBillListService bound to a data model id, which is
 * read from the form's custom parameter "dataModelId" rather than fixed in code. initialize swaps
 * the list's data provider for one that applies permission filters and loads pages through that
 * service, while afterDoOperation handles the export, import and collection buttons. Export is
 * two-step: a confirm box is shown first and confirmCallBack runs the export only on Yes. The
 * collection page reports back through closedCallBack, which logs the result and refreshes the
 * list.
 */
package kd.epm.epdm.formplugin.balance;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.balance.BalanceQueryHelper;
import kd.epm.epdm.business.dataperm.BillListServicePermHelper;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.importscheme.EPDMImportSchemeHelper;
import kd.epm.epdm.common.service.ExportBillListService;
import kd.epm.epdm.common.service.QueryBillListService;

public class EPMLBalanceQueryListPlugin extends AbstractBaseListPlugin {
    /**
     * 刷新
     */
    private static final String REFRESH = "refresh";
    /**
     * 导出
     */
    private static final String BTN_EXPORT = "btn_export";
    /**
     * 导入
     */
    private static final String BTN_IMPORT = "btn_import";
    /**
     * 数据采集
     */
    private static final String BTN_COLLECTION = "btn_collection";
    /**
     * 导出确认框回传
     */
    private static final String EXPORT_CONFIRM_BACK = "exportConfirmBack";



    @Override
    public void initialize() {
        super.initialize();
        BillList bill = this.getBillList();
        //在加载数据之前，设置是否显示自定义合计
        bill.setEnableCustomSum(false);
        // Read once here and captured by the provider below, so every query this list runs uses
        // the model id that was present at initialization.
        Long dataModelId = getDataModelId();
        bill.addCreateListDataProviderListener(e -> {
            e.setListDataProvider(new ListDataProvider() {
                // One service instance per provider, shared by setQueryBuilder, getRealCount and
                // getData so the permission filter set in one is used by the others.
                private QueryBillListService queryBillListService = new QueryBillListService(bill.getEntityId(), this, dataModelId);
                // Last page returned by getData, kept so getQueryResult can hand back the same
                // rows; it stays null until getData has run once.
                private DynamicObjectCollection result;
                @Override
                public void setQueryBuilder(QueryBuilder queryBuilder) {
                    super.setQueryBuilder(queryBuilder);
                    // Applied after super stores the builder, so each new query built by the list
                    // gets the permission filter for this data model.
                    BillListServicePermHelper.setPermQfilter(queryBillListService, dataModelId);
                }

                // The total comes from the service instead of the default provider, so the paging
                // count matches the rows the service actually returns.
                public int getRealCount() {
                    return queryBillListService.getRealCount();
                }

                @Override
                public DynamicObjectCollection getData(int start, int limit) {

                    // An empty collection typed like the list entity; the service fills it with
                    // the page starting at start with at most limit rows.
                    DynamicObjectCollection data = new DynamicObjectCollection(
                            BusinessDataServiceHelper.newDynamicObject(bill.getEntityId()).getDynamicObjectType(), null);
                    queryBillListService.getData(data, start, limit);
                    //判断度量字段是否都有权限，是否需要直接替换显示${无权限查看}
                    BillListServicePermHelper.noPermFieldsTip(EPMLBalanceQueryListPlugin.this.getView(), queryBillListService);
                    result=data;
                    return data;
                }

                @Override
                public QueryResult getQueryResult() {
                    QueryResult queryResult = super.getQueryResult();
                    // Replaces the default result's rows with the page cached by getData, so
                    // callers of the query result see the service's data.
                    queryResult.setCollection(result);
                    return queryResult;
                }
            });
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String itemKey = eventArgs.getOperateKey();
        switch (itemKey) {
            case BTN_EXPORT:
                Long dataModelId = getDataModelId();
                BillList billList = this.getBillList();
                ExportBillListService exportBillListService = new ExportBillListService();
                // The export service gets the same data model id as the list query, then its own
                // permission filter before the confirm box opens.
                exportBillListService.setDataModelId(dataModelId);
                //过滤度量所属主体权限数据
                BillListServicePermHelper.setPermQfilterExportConfirm(exportBillListService, dataModelId, billList.getEntityId());
                // The confirm box reports back under EXPORT_CONFIRM_BACK, which confirmCallBack
                // checks; the trailing lambda is empty, so no extra filter step is added here.
                exportBillListService.exportConfirm(billList, new ConfirmCallBackListener(EXPORT_CONFIRM_BACK, this), e -> {
                });
                break;
            case BTN_IMPORT:
                EPDMImportSchemeHelper.openImportStartPage(getView(), getDataModelId(), null);
                break;
            case BTN_COLLECTION:
                // The action id BTN_COLLECTION is what closedCallBack matches to recognise this
                // page closing.
                EPDMETLTaskHelper.openEtlCollectionPage(this,
                        getDataModelId(),
                        ResManager.loadKDString("数据采集", "EPMLBalanceQueryListPlugin_1", "epm-epml-formplugin"),
                        BTN_COLLECTION);
                break;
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

        if (EXPORT_CONFIRM_BACK.equals(event.getCallBackId())) {
            // Any answer other than Yes leaves the export undone.
            if (MessageBoxResult.Yes == event.getResult()) {
                BalanceQueryHelper.export(this.getBillList(), getDataModelId(), e -> {
                });
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        // A close with no return data, or from another page, is ignored.
        if (BTN_COLLECTION.equals(event.getActionId()) && returnData != null) {
            collectionPageBack(returnData);
        }
    }

    protected void collectionPageBack(Object returnData) {
        // The helper's result message is both the log content and the outcome recorded as a
        // COLLECTION operation; the list is then refreshed to show the collected data.
        MultiLangEnumBridge resultMsg = EPDMETLTaskHelper.collectionPageBack(getView(), returnData, null);
        OperationLogUtil.writeLog(
                getView().getFormShowParameter().getAppId(),
                getBillList().getEntityId(),
                OperationTypeEnum.COLLECTION, resultMsg);
        getView().invokeOperation(REFRESH);
    }

    protected Long getDataModelId(){
        // Read fresh on every call, so the buttons use whatever "dataModelId" the form was opened
        // with.
        return D.l(this.getView().getFormShowParameter().getCustomParam("dataModelId"));
    }



}
