/*
 * Runs the voucher list page. It sets up the bill list control and swaps in a data provider that
 * loads rows through a voucher query service with permission filters. It sends each toolbar
 * operation from afterDoOperation to a handler: collection, copy, template, new, posting, export,
 * delete and import. Confirmation answers return through confirmCallBack, and closed child forms
 * return through closedCallBack, which refreshes the list. Loading the list caches two things in
 * the page cache: the row dynamic type and the original-field multimap. Export reads both back, so
 * it only sees what the most recent page load stored.
 */
package kd.epm.epdm.formplugin.voucher;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.constant.epdm.EPMDVoucherConstant;
import kd.epm.epbs.common.constant.epdm.EPMDVoucherDescConstant;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.cashflow.EPMLCashFlowHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.dataperm.BillListServicePermHelper;
import kd.epm.epdm.business.etl.EtlRunningConfigService;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.business.importscheme.EPDMImportSchemeHelper;
import kd.epm.epdm.business.voucher.EPMDVoucherHelper;
import kd.epm.epdm.business.voucher.EPMDVoucherServiceHelper;
import kd.epm.epdm.business.voucher.ExportVoucherService;
import kd.epm.epdm.business.voucher.VoucherQueryBillListService;
import kd.epm.epdm.common.service.EPDMDBService;
import kd.epm.epdm.common.service.ExportBillListService;
import kd.epm.epdm.common.service.QueryBillListService;
import kd.epm.epdm.common.util.ListColumnEditUtil;
import kd.epm.epdm.common.util.ShowConfirmUtil;

/**
 * List plugin whose handlers share state only through the page cache and the bill list control
 * named by BILL_LIST.
 */
public class EPMDVoucherListPlugin extends AbstractBaseListPlugin {

    private static final Log log = LogFactory.getLog(EPMDVoucherListPlugin.class);
    private static final String BTN_TEMPLATE_VOUCHER = "btn_templatevoucher";
    private static final String BTN_NEW = "btn_new";
    private static final String BTN_POSTING = "btn_posting";
    private static final String BTN_VOUCHER_COLLECTION = "btn_vouchercollection";
    private static final String BTN_COPY_VOUCHER = "btn_copyvoucher";
    private static final String BILL_LIST = "billlistap";
    private static final String BTN_DELETE = "btn_delete";
    private static final String EXPORT_CONFIRM_BACK = "exportConfirmBack";
    private static final String BTN_EXPORT = "btn_export";
    private static final String BTN_IMPORT = "btn_import";
    private static final String EXPORT_CONFIRM_BACK_LIST = "exportConfirmBack_List";
    private static final String BTN_EXPORT_LIST = "btn_export_list";
    /**
     * Page-cache key for the serialized original-field multimap, which getData writes after every
     * page load and export reads back.
     */
    private static final String KEY_ORIFIELDSMAP = "oriFieldsMap";


    @Override
    public void initialize() {
        super.initialize();
        BillList bill = (BillList) getView().getControl(BILL_LIST);
        bill.setEnableCustomSum(false);
        // Each time the list columns are built, the user's preset columns are added to them.
        bill.addCreateListColumnsListener(columnsArgs -> EPMDVoucherServiceHelper.addUserPresetToCol(columnsArgs.getListColumns()));
        // Only properties whose names start with "count" get decimal formatting with zero values
        // hidden.
        bill.addPackageDataListener(e -> ListColumnEditUtil.formatDecimalAndHideZero(e, (propertyName) -> propertyName.startsWith("count")));
        // Before rows are packaged, the page's dynamic object type is cached so a later export can
        // rebuild rows with the same type; account name and accounting fields are then filled onto
        // each row.
        bill.addBeforePackageDataListener(beforePackageDataEvent -> {
            DynamicObjectCollection pageData = beforePackageDataEvent.getPageData();
            EPMLCashFlowHelper.setCacheDynType(getPageCache(),pageData.getDynamicObjectType());
            EPMDVoucherServiceHelper.dealAccountNameAndAccountingToDy(pageData,getView());
        });
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the default provider so that counting and paging go through the voucher query
        // service instead of the plain list query.
        args.setListDataProvider(new ListDataProvider() {

            // The service is built with this provider as its source, so query builder and filters
            // set on the provider are what the service queries with.
            private QueryBillListService queryBillListService = new VoucherQueryBillListService("epdm_voucherdesc", this);

            @Override
            public void setQueryBuilder(QueryBuilder queryBuilder) {
                super.setQueryBuilder(queryBuilder);
                DynamicObjectType dt = queryBuilder.getReturnEntityType();
                String selectFields = queryBuilder.getSelectFields();
                String selectFieldsFinal = EPMDVoucherServiceHelper.registerProperty(dt, selectFields);
                queryBuilder.setSelectFields(selectFieldsFinal);
                EPMDVoucherServiceHelper.dealCommonBaseDataFilter(queryBuilder.getFilters());
                // Any sort order from the builder is dropped, so rows come in the order the
                // service produces.
                queryBuilder.setOrderBys(null);
                EPMDVoucherServiceHelper.dealVoucherrowsFilter(queryBuilder.getFilters());
                BillListServicePermHelper.setPermQfilter(queryBillListService, DataModelPresetEnum.T_EPM_VOUCHER);
            }

            // The total shown by the list comes from the service, keeping paging consistent with
            // getData.
            public int getRealCount() {
                return queryBillListService.getRealCount();
            }

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // An empty collection carrying the list's dynamic type is created first, and the
                // service then appends the requested page into it.
                DynamicObjectCollection data = getEmptyData();
                queryBillListService.getData(data, start, limit);
                BillListServicePermHelper.noPermFieldsTip(EPMDVoucherListPlugin.this.getView(),queryBillListService);
                // Re-stored on every page load so export always uses the field map of the latest
                // query.
                setOriFieldsMap(queryBillListService.getOriFieldsMap());
                return data;
            }

            // Loads an empty result set to obtain the collection with the list's dynamic type
            protected DynamicObjectCollection getEmptyData(){
                QFilter[] qfArray = getQueryBuilder().getFilters();
                List<QFilter> qflist = this.getQFilters();
                // Temporarily swaps in the always-false filter "1 = 0" so super.getData returns a
                // typed but empty collection; afterwards both the saved list filters and the
                // builder's filter array are put back so the real query is unaffected.
                this.setQFilters(Lists.newArrayList(new QFilter[]{new QFilter("1", "=", 0)}));
                DynamicObjectCollection data = super.getData(0,0);
                this.setQFilters(qflist);
                getQueryBuilder().setFilters(qfArray);
                return data;
            }

        });
    }


    /**
     * Opens the clicked voucher in the voucher form instead of the default detail page.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling the click stops the platform from opening its own form before ours.
        args.setCancel(true);
        HyperLinkClickEvent event = args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) event).getCurrentRow();
        Object primaryKeyValue = currentRow.getPrimaryKeyValue();
        // The row primary key encodes the voucher's unique key fields; it is decoded to a field
        // map and turned into a single filter.
        Map<String, String> idMap = EPMDVoucherHelper.idToFilterMap(primaryKeyValue.toString());
        QFilter[] filters = {EPMDVoucherHelper.uniqueFilter(idMap)};
        String selectFields = String.join(",", String.join(",",EPMDVoucherHelper.filterUniKeyList),"sourcestyperow","sourcesysrow","billstatusrow");
        DynamicObjectCollection query = EPDMDBService.getVoucher().query("epdm_voucherdesc", selectFields, filters);
        // An empty result means the row no longer matches, so the user is asked to refresh rather
        // than opening a stale voucher.
        if (query.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("数据已被修改，请刷新列表重试。", "EPMDVoucherListPlugin_1", "epm-epml-formplugin", new Object[0]));
            return;
        }
        DynamicObject dynamicObject = query.get(0);
        String number = dynamicObject.getString("numberrow");
        String sourcesType = dynamicObject.getString("sourcestyperow");
        String status = dynamicObject.getString("billstatusrow");
        EPMDVoucherDescConstant.BillStatus billStatus = EPMDVoucherDescConstant.BillStatus.getBillStatusByCode(status);
        // Status codes A, C and E count as draft here; any other status, including posted D, does
        // not.
        boolean isDraft = billStatus == EPMDVoucherDescConstant.BillStatus.A || billStatus == EPMDVoucherDescConstant.BillStatus.C || billStatus == EPMDVoucherDescConstant.BillStatus.E;
        // Because && binds tighter than ||, the form opens in VIEW when the source type is neither
        // B nor C, or when the voucher is not a draft. Example: source B with status A gives
        // ADDNEW; source B with status D gives VIEW.
        OperationStatus value = !EPMDVoucherDescConstant.SourcesType.B.getCode().equals(sourcesType) && !EPMDVoucherDescConstant.SourcesType.C.getCode().equals(sourcesType) ||
                !isDraft ? OperationStatus.VIEW : OperationStatus.ADDNEW;
        // The consumer runs after showAddNewVoucher sets its defaults, so the openType and status
        // set here override ADDNEW and TEMPLATE.
        showAddNewVoucher(showParameter -> {
            showParameter.setCustomParam("openType",EPMDVoucherConstant.OpenType.HYPER_LINK);
            EPMDVoucherHelper.filterUniKeyList.forEach(i->{
                showParameter.setCustomParam(i,dynamicObject.getString(i));
            });
            showParameter.setStatus(value);
        });
        OperationLogUtil.writeLog(this.getEntityType(), OperationTypeEnum.LOOKUP, new MultiLangEnumBridge("查看成功，凭证编码：%1$s。","EPMDVoucherListPlugin_2","epm-epml-formplugin",new Object[]{number}));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String itemKey = eventArgs.getOperateKey();
        // Dispatches on the operation key after the platform has run the operation.
        if (BTN_VOUCHER_COLLECTION.equals(itemKey)) {
            showVoucherCollectionPage();
        }
        else if (BTN_COPY_VOUCHER.equals(itemKey)) {
            // One voucher form opens for each distinct selected voucher. The form is passed every
            // unique-key value of the source voucher. The log entry uses the first unique-key
            // value and is written while the form parameter is built.
            List<Map<String, String>> rowNumbers = selectRowNumbers();
            rowNumbers.forEach(map->
                    showAddNewVoucher(showParameter -> {
                        showParameter.setCustomParam("openType",EPMDVoucherConstant.OpenType.COPY);
                        for (int i = 0; i < EPMDVoucherHelper.filterUniKeyList.size(); i++) {
                            showParameter.setCustomParam(EPMDVoucherHelper.filterUniKeyList.get(i),map.get(EPMDVoucherHelper.filterUniKeyList.get(i)));
                        }
                        OperationLogUtil.writeLog(this.getEntityType(), OperationTypeEnum.COPY, new MultiLangEnumBridge("操作成功，源凭证编码：%1$s。","EPMDVoucherListPlugin_3","epm-epml-formplugin",new Object[]{map.get(EPMDVoucherHelper.filterUniKeyList.get(0))}));
                    }));
        }
        else if (BTN_TEMPLATE_VOUCHER.equals(itemKey)) {
            showTemplateF7();
        }
        else if (BTN_NEW.equals(itemKey)) {
            showAddNewVoucher(showParameter -> showParameter.setCustomParam("openType",EPMDVoucherConstant.OpenType.NEW));
        }
        else if (BTN_POSTING.equals(itemKey)) {
            // Posting moves selected vouchers only from status B to D; an empty selection has
            // already shown a tip in selectRows and stops here.
            List<Map<String, String>> rows = selectRowNumbers();
            if(rows.isEmpty()){
                return;
            }
            EPMDVoucherDescConstant.BillStatus sourceStatus = EPMDVoucherDescConstant.BillStatus.B;
            EPMDVoucherDescConstant.BillStatus targetStatus = EPMDVoucherDescConstant.BillStatus.D;
            List<String> result;
            try {
                // changeStatus returns a list of messages; an empty list means every row
                // succeeded, and a thrown exception aborts with a generic failure notice and no
                // refresh.
                result = EPMDVoucherHelper.changeStatus(rows, sourceStatus, targetStatus, true);
            } catch (Exception e) {
                getView().showErrorNotification(ResManager.loadKDString("过账失败。","EPMDVoucherListPlugin_16","epm-epml-formplugin"));
                return;
            }
            if(result.isEmpty()){
                EPMDVoucherListPlugin.this.writeSuccessLog(rows, EPMDVoucherServiceHelper.ButtonEnum.POSTING);
                getView().showSuccessNotification(ResManager.loadKDString("过账成功。","EPMDVoucherListPlugin_15","epm-epml-formplugin"));
            }else {
                // The first message is removed to serve as the headline and the remaining messages
                // are shown as details.
                ShowConfirmUtil.showTipNotification(getView(),result.remove(0),result);
            }
            // Refresh runs after both success and partial failure, clearing the selection.
            refresh();
        }
        else if(BTN_EXPORT.equals(itemKey) || BTN_EXPORT_LIST.equals(itemKey)){
            // Both export buttons share this path. The callback id records which one was pressed,
            // and confirmCallBack uses it to choose the list export variant.
            BillList billList = getControl(BILL_LIST);
            ExportBillListService exportBillListService = new ExportVoucherService();
            BillListServicePermHelper.setPermQfilterExportConfirm(exportBillListService, DataModelPresetEnum.T_EPM_VOUCHER);
            exportBillListService.exportConfirm(billList,new ConfirmCallBackListener(BTN_EXPORT.equals(itemKey)?EXPORT_CONFIRM_BACK :EXPORT_CONFIRM_BACK_LIST,this), EPMDVoucherServiceHelper::dealCommonBaseDataFilter);
        }
        else if (BTN_DELETE.equals(itemKey)) {
            ListSelectedRowCollection selectedRows = selectRows();
            if (selectedRows.isEmpty()) {
                return;
            }
            // Primary keys are deduplicated before counting, so the limit and the confirm text use
            // distinct vouchers.
            Set<Object> collect = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            int deleteMaxSize = 500;
            // Example: 501 distinct vouchers selected exceeds the limit of 500, so a tip reports
            // "500" and "501" and no confirmation is shown.
            if (collect.size() > deleteMaxSize) {
                getView().showTipNotification(String.format(ResManager.loadKDString("一次性删除凭证不能超过%1$d张，当前已选%2$d张。", "EPMDVoucherListPlugin_14", "epm-epml-formplugin", new Object[0]),
                        deleteMaxSize, collect.size()));
                return;
            }
            String deleteConfirm = ResManager.loadKDString("删除选中的%1$s条记录后将无法恢复，确定要删除该记录吗？", "EPMDVoucherListPlugin_4", "epm-epml-formplugin", new Object[0]);
            // Deletion itself happens only after the user answers the confirm, in confirmCallBack
            // under the BTN_DELETE callback id.
            getView().showConfirm(String.format(deleteConfirm, collect.size()), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_DELETE, this));

        }else if(BTN_IMPORT.equals(itemKey)) {
            EPDMImportSchemeHelper.openImportStartPage(getView(), DataModelPresetEnum.T_EPM_VOUCHER.getId(), null);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Export runs only on a Yes answer. The second argument is true only for the list-button
        // variant, and it passes the cached dynamic type and field map from the last page load.
        if((EXPORT_CONFIRM_BACK.equals(event.getCallBackId()) || EXPORT_CONFIRM_BACK_LIST.equals(event.getCallBackId())) && MessageBoxResult.Yes == event.getResult()){
            BillList billList = getControl(BILL_LIST);
            EPMDVoucherServiceHelper.export(billList,EXPORT_CONFIRM_BACK_LIST.equals(event.getCallBackId()), EPMLCashFlowHelper.getCacheDynType(getPageCache()), getOriFieldsMap());
            OperationLogUtil.writeLog(this.getEntityType(), OperationTypeEnum.EXPORT, OperationMsgUtil.getSucStatus());
        }
        else if (BTN_DELETE.equals(event.getCallBackId()) && MessageBoxResult.Yes == event.getResult()) {
            BillList billList = getControl(BILL_LIST);
            // The selection is read again here because the user may have changed it while the
            // confirm was open.
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // deleteCheck drops vouchers that may not be deleted and reports them; only the
            // remaining ids are deleted, by an "id in" filter.
            Set<Long> pks = deleteCheck(selectedRows);
            if(pks.isEmpty()){
                return;
            }
            EPDMDBService.getVoucher().delete("epdm_voucherdesc", new QFilter[]{new QFilter("id", "in", pks)});
            refresh();
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Collection and template callbacks act only when the child form returned data; closing a
        // voucher form always refreshes the list.
        if (BTN_VOUCHER_COLLECTION.equals(event.getActionId())) {
            Object collectionReturnData;
            if ((collectionReturnData = event.getReturnData()) != null) {
                voucherCollectionPageBack(collectionReturnData);
            }
        } else if (BTN_TEMPLATE_VOUCHER.equals(event.getActionId())) {
            Object templateReturnData;
            if ((templateReturnData = event.getReturnData()) != null) {
                templateF7Back(templateReturnData);
            }
        }else if ("epdm_voucher".equals(event.getActionId())){
            refresh();
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // User-configured filter columns are added first so the default values and scheme F7
        // settings that follow can apply to them.
        DataModelPresetHelper.userSettingToFilterColumn(DataModelPresetEnum.T_EPM_VOUCHER, args::addFilterColumn);
        EPMDVoucherServiceHelper.setFilterColumnEntityType();
        EPMDVoucherServiceHelper.setDefaultFilterValue(args.getCommonFilterColumns());
        EPMDVoucherServiceHelper.setFilterSchemeF7(args.getSchemeFilterColumns());
    }

    /**
     * Starts an ETL collection task from the values returned by the collection page.
     */
    private void voucherCollectionPageBack(Object returnData) {
        Map<?, ?> map = (Map<?, ?>) returnData;
        RunningConfig conf = new RunningConfig();
        // The returned map holds the task id under "id"; it is removed so the remaining entries
        // are only parameter values keyed by parameter number.
        Long id = (Long) map.remove("id");
        conf.setTaskId(id);
        // Each parameter config map receives a "value" looked up from the returned map by the
        // config's "number", so parameters without a returned value get null.
        List<Map<String, Object>> list = EPDMETLTaskHelper.getParamConfigById(id, map1 -> {
            Map fieldMap = (Map)map1;
            fieldMap.put("value",map.get(fieldMap.get("number")));
        });
        conf.setParams(conf.listToParams(list));
        EtlRunningConfigService configService = new EtlRunningConfigService();
        RunningStatus runningStatus = configService.setRunningParams(conf);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_etl_task", "number", new QFilter[]{new QFilter("id", "=", id)});
        // A missing task record yields an empty number in the messages rather than failing.
        String number = dynamicObject==null? "":dynamicObject.getString("number");
        // Status code 200 is treated as success: a notice and a log entry are written and the list
        // is refreshed; any other code shows the service's message without refreshing.
        if (200 == runningStatus.getCode()) {
            MultiLangEnumBridge msg = new MultiLangEnumBridge("编码%1$s，采集任务启动成功。", "EPMDVoucherListPlugin_5", "epm-epml-formplugin",new Object[]{number});
            getView().showSuccessNotification(msg.loadKDString());
            OperationLogUtil.writeLog(this.getEntityType(), new OperationTypeInfo("vouchercollect",new MultiLangEnumBridge("凭证采集","EPMDVoucherListPlugin_6","epm-epml-formplugin")),msg);
            refresh();
        } else {
            getView().showErrorNotification(String.format(ResManager.loadKDString("编码%1$s，采集任务启动失败：%2$s。", "EPMDVoucherListPlugin_7", "epm-epml-formplugin"),number,runningStatus.getMessage()));
        }
    }

    private void templateF7Back(Object returnData) {
        // When nothing usable was returned, singleF7Back yields 0L, and that value is still logged
        // and passed on as tempId.
        Long id = (Long) singleF7Back(returnData);
        OperationLogUtil.writeLog(this.getEntityType(), new OperationTypeInfo("addbytemplate",new MultiLangEnumBridge("按模板新增","EPMDVoucherListPlugin_8","epm-epml-formplugin")), OperationMsgUtil.getSucStatus());
        showAddNewVoucher(showParameter -> showParameter.setCustomParam("tempId",id));
    }

    private void showVoucherCollectionPage() {
        EPDMETLTaskHelper.openEtlCollectionPage(this, DataModelPresetEnum.T_EPM_VOUCHER.getId(),null,BTN_VOUCHER_COLLECTION);
    }

    /**
     * Opens the voucher form in a new tab to the right. The defaults are ADDNEW status and
     * TEMPLATE openType, which the consumer may then override.
     */
    private void showAddNewVoucher(Consumer<BillShowParameter> consumer) {
        BillShowParameter showParameter = new BillShowParameter();
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(showParameter, getView(), getBizAppId());
        showParameter.setFormId("epdm_voucher");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("openType",EPMDVoucherConstant.OpenType.TEMPLATE);
        consumer.accept(showParameter);
        // The close callback is set after the consumer so every voucher form opened here triggers
        // a list refresh in closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "epdm_voucher"));
        showParameter.setHasRight(true);
        getView().showForm(showParameter);
    }

    private void showTemplateF7() {
        // Opens the voucher template base list in single-select mode (false), showing approved and
        // used templates.
        ListShowParameter para = CoreShowFormHelper.createShowListForm("epdm_vouchertemplatebase", false);
        para.setShowApproved(true);
        para.setShowUsed(true);
        para.setUseOrgId(0L);
        para.setShowFrequent(false);
        para.setHasRight(true);
        String parentFormId = getView().getFormShowParameter().getFormId();
        // The origin form id passed to the template list is the entity type id of this list's
        // form, not the form id itself.
        parentFormId = FormMetadataCache.getFormConfig(parentFormId).getEntityTypeId();
        para.setCustomParam("originFormId", parentFormId);
        para.setCustomParam("originFieldKey", "");
        para.setCustomParam("originUseOrg", para.getUseOrgId());
        // The selection returns to closedCallBack under BTN_TEMPLATE_VOUCHER and is handled by
        // templateF7Back.
        para.setCloseCallBack(new CloseCallBack(this, BTN_TEMPLATE_VOUCHER));
        getView().showForm(para);
    }

    /**
     * Shows a tip on an empty selection but still returns the empty collection; callers must check
     * emptiness themselves.
     */
    private ListSelectedRowCollection selectRows() {
        BillList billList = getControl(BILL_LIST);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if(selectedRows.isEmpty()){
            getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据。","EPMDVoucherListPlugin_9","epm-epml-formplugin"));
        }
        return selectedRows;
    }

    private Object singleF7Back(Object returnData) {
        // Returns the primary key of the first row when the return data is a non-empty
        // ListSelectedRowCollection, and 0L for null, another type or an empty collection.
        return Optional.ofNullable(returnData).filter(ListSelectedRowCollection.class::isInstance)
                       .map(ListSelectedRowCollection.class::cast)
                       .filter(rows -> !rows.isEmpty())
                       .map(rows -> rows.get(0))
                       .map(ListSelectedRow::getPrimaryKeyValue)
                       .orElseGet(() -> 0L);
    }

    private void refresh() {
        BillList billList = getControl(BILL_LIST);
        // Selection is cleared before reloading so stale rows cannot stay selected after data
        // changes.
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Decodes each distinct selected primary key into its unique-key field map; order follows the
     * HashSet, not the list, and an empty selection yields an empty list.
     */
    private List<Map<String, String>> selectRowNumbers() {
        List<Map<String, String>> pkList = new ArrayList<>(10);
        ListSelectedRowCollection selectedRows = selectRows();
        Set<String> pkValueSet = new HashSet<>(8);
        for (ListSelectedRow selectedRow : selectedRows) {
            pkValueSet.add(selectedRow.getPrimaryKeyValue().toString());
        }
        for (String pk : pkValueSet) {
            Map<String, String> pkMap = EPMDVoucherHelper.idToFilterMap(pk);
            pkList.add(pkMap);
        }

        return pkList;
    }

    /**
     * Builds the success log text from the first unique-key value of each row joined by ";".
     * Example: two rows with values V1 and V2 give "V1;V2". The operation code is the lower-cased
     * enum name, so POSTING logs as "posting".
     */
    private void writeSuccessLog(List<Map<String, String>> dataUniqueKey,
            EPMDVoucherServiceHelper.ButtonEnum buttonEnum) {
        StringJoiner stringJoiner = new StringJoiner(";");
        dataUniqueKey.forEach(map -> stringJoiner.add(map.get(EPMDVoucherHelper.filterUniKeyList.get(0))));
        MultiLangEnumBridge successTipLocale = buttonEnum.getSuccessTipLocale();
        MultiLangEnumBridge tip = new MultiLangEnumBridge(successTipLocale.getDescription(), successTipLocale.getResourceID(),
                successTipLocale.getSystemType(), new Object[]{stringJoiner.toString()});
        writeLog(new OperationTypeInfo(buttonEnum.name().toLowerCase(Locale.ENGLISH), buttonEnum.getButtonNameLocale()), tip);
    }
    /**
     * Filters the selection down to deletable voucher ids and reports the outcome to the user.
     */
    private Set<Long> deleteCheck(ListSelectedRowCollection selectedRows){
        Set<Object> collect = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        Set<String> failMsg = new HashSet<>(16);
        Set<String> removeNumbers = new HashSet<>(16);
        // The predicate rejects vouchers whose source type is neither B nor C before checking
        // status. A voucher of that source type with status D (posted) is rejected next. Each
        // rejection adds a message, and each accepted voucher adds its number.
        Set<Long> rmIds = EPMDVoucherHelper.getDeleteAbleIds(collect, dynamicObject -> {
            String sourceType = dynamicObject.getString("sourcestyperow");
            String number = dynamicObject.getString("numberrow");
            if (!EPMDVoucherDescConstant.SourcesType.B.getCode().equals(sourceType) &&
                    !EPMDVoucherDescConstant.SourcesType.C.getCode().equals(sourceType)) {
                failMsg.add(String.format(ResManager.loadKDString("凭证：%1$s来源类型为凭证采集，不能删除。","EPMDVoucherListPlugin_10","epm-epml-formplugin"), number));
                return false;
            }

            if (EPMDVoucherDescConstant.BillStatus.D.getCode().equals(dynamicObject.getString("billstatusrow"))) {
                failMsg.add(String.format(ResManager.loadKDString("凭证：%1$s状态为已过账，不能删除。", "EPMDVoucherListPlugin_11", "epm-epml-formplugin"), number));
                return false;
            }
            removeNumbers.add(number);
            return true;
        });
        // The delete log is written here, before the caller deletes, and is written even when no
        // voucher is deletable.
        OperationLogUtil.writeLog(this.getEntityType(), OperationTypeEnum.DELETE, OperationMsgUtil.getDeleteSucWithNumber(String.join(";", removeNumbers)));
        if (failMsg.isEmpty()) {
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "EPMDVoucherListPlugin_12", "epm-epml-formplugin", new Object[0]));
        } else {
            int fail = failMsg.size();
            // Counts come from sets of numbers and messages. Example: three selected vouchers with
            // one posted report 2 successes and 1 failure.
            ShowConfirmUtil.showTipNotification(getView(), String.format(ResManager.loadKDString("删除结果：成功%1$s条，失败%2$s条。", "EPMDVoucherListPlugin_13", "epm-epml-formplugin", new Object[0]), removeNumbers.size(), fail),new ArrayList<>(failMsg));
        }
        return rmIds;
    }

    /**
     * The bill form id of the list is used as the entity for every operation log written here.
     */
    private String getEntityType() {
        return ((ListShowParameter)getView().getFormShowParameter()).getBillFormId();
    }
    /**
     * Stored in serialized form in the page cache so the map outlives the request that loaded the
     * page.
     */
    protected void setOriFieldsMap(Multimap<String, String> oriFieldsMap) {
        this.getPageCache().put(KEY_ORIFIELDSMAP, ObjectSerialUtil.toByteSerialized(oriFieldsMap));
    }

    protected Multimap<String, String> getOriFieldsMap() {
        String seria = this.getPageCache().get(KEY_ORIFIELDSMAP);
        // Falls back to an empty multimap when nothing has been cached yet, so export still gets a
        // non-null map.
        return StringUtils.isNotEmpty(seria) ? (Multimap) ObjectSerialUtil.deSerializedBytes(seria) : ArrayListMultimap.create();
    }

}
