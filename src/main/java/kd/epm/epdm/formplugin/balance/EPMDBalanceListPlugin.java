/*
 * Drives the balance list page: it loads, filters, groups and exports balance rows, and opens the
 * trace, import, collection and compute forms from it. In initialize the bill list gets a custom
 * data provider that hands counting and paging to QueryBillListService, adds an accountname
 * column, applies the common base-data filter and then the permission filter. The provider writes
 * the group-by flag, the group index and the group columns into the page cache. Operations read
 * that cached state later, so trace and export behave correctly only after the list has loaded.
 * Export runs in two steps, a confirmation in afterDoOperation and the export itself in
 * confirmCallBack, and collection and initial-period import finish in closedCallBack.
 */
package kd.epm.epdm.formplugin.balance;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.balance.BalanceInitPeriodHelper;
import kd.epm.epdm.business.balance.EPMDBalanceServiceHelper;
import kd.epm.epdm.business.cashflow.EPMLCashFlowHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.dataperm.BillListServicePermHelper;
import kd.epm.epdm.business.etl.EtlRunningConfigService;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.business.importscheme.EPDMImportInfo;
import kd.epm.epdm.business.importscheme.EPDMImportSchemeHelper;
import kd.epm.epdm.business.trace.TraceDataHelper;
import kd.epm.epdm.common.enums.OperationTypeEnum;
import kd.epm.epdm.common.service.ExportBillListService;
import kd.epm.epdm.common.service.QueryBillListService;
import kd.epm.epdm.common.util.ListColumnEditUtil;

public class EPMDBalanceListPlugin extends AbstractBaseListPlugin {

	/**
	 * Used only to log the filter built in getQfilterByGroup.
	 */
	private static final Log log = LogFactory.getLog(EPMDBalanceListPlugin.class);

	private static final String BILL_LIST = "billlistap";

	/**
	 * Operation keys. BTN_COLLECTION also serves as the close-callback action id for the
	 * collection page.
	 */
	private static final String BTN_COLLECTION = "btn_collection";
	/**
	 * The confirm callback id tells confirmCallBack which export was asked for; the _List variant
	 * exports with grouping.
	 */
	private static final String EXPORT_CONFIRM_BACK = "exportConfirmBack";
	private static final String BTN_EXPORT = "btn_export";

	private static final String EXPORT_CONFIRM_BACK_LIST = "exportConfirmBack_List";
	private static final String BTN_EXPORT_LIST = "btn_export_list";
	private static final String BTN_SEARCH = "btn_search";
	private static final String BTN_IMPORT = "btn_import";
	/**
	 * Also used as the close-callback action id, so closedCallBack can save the initial period
	 * after this import.
	 */
	private static final String BTN_IMPORT_INITPERIOD = "btn_import_initperiod";
	private static final String BTN_COMPUTE = "btn_compute";
	private static final String BTN_COMPUTELOG = "btn_computelog";

	/**
	 * Page-cache keys. isGroupBy holds the text "true" or "false", and the other two hold JSON
	 * written by setGroupInfo.
	 */
	private static final String KEY_ISGROUPBY = "isGroupBy";
	private static final String KEY_GROUPIDMAP = "groupidmap";
	private static final String KEY_GROUPCOLUMNS = "groupcolumns";

	/**
	 * Set on the first row click and never reset here. Once it is true, setGroupIdMap keeps the
	 * group index the user saw when they clicked.
	 */
	private boolean listRowClick = false;

	/**
	 * Wires listeners onto the bill list before it loads and decides, from one permission check,
	 * whether the compute-related buttons are shown.
	 */
	@Override
	public void initialize() {
		super.initialize();

		// Taken once and captured by the data provider below; it is null in trace mode or when
		// list grouping is off.
		IFormView groupFormView = this.getGroupFormView(true);

		BillList bill = (BillList) getView().getControl(BILL_LIST);
		bill.addListRowSelectAllListeners(e -> {
			// Records whether select-all is on in the thread cache under the key selectall.
			ThreadCache.put("selectall", ((BillList) e.getSource()).isSelectedAll());
		});
		bill.setEnableCustomSum(false);
		bill.addCreateListColumnsListener(columnsArgs -> {
			EPMDBalanceServiceHelper.addUserPresetToCol(columnsArgs.getListColumns());
		});

		bill.addPackageDataListener(e -> {
			// Only properties whose names start with count are formatted as decimals with zeros
			// hidden.
			ListColumnEditUtil.formatDecimalAndHideZero(e, propertyName -> {
				return propertyName.startsWith("count") ;
			});
		});

		FormShowParameter formShowParameter = getView().getFormShowParameter();
		// The opener's list filters are passed on only in trace mode and only when the page was
		// shown as a list; in every other case the value is null.
		List<QFilter> openListQFilters = formShowParameter instanceof ListShowParameter ? TraceDataHelper.isTrace(getView()) ? ((ListShowParameter) formShowParameter).getListFilterParameter().getQFilters() : null : null;

		bill.addCreateListDataProviderListener(e -> {
			e.setListDataProvider(new ListDataProvider() {
				// The service gets this provider, the trace filters and the group view, and the
				// count and data calls below both go through it.
				private QueryBillListService queryBillListService = new QueryBillListService("epdm_balance",
						this,openListQFilters,groupFormView);

				@Override
				public void setQueryBuilder(QueryBuilder queryBuilder) {
					super.setQueryBuilder(queryBuilder);
					DynamicObjectType dt = queryBuilder.getReturnEntityType();
					// Declares accountname as a string with an empty default so the before-package
					// listener has a property to fill.
					dt.registerSimpleProperty(new DynamicSimpleProperty("accountname", String.class, ""));
					// The common base-data filter is adjusted before the permission filter is
					// attached, so both apply to the same query.
					EPMDBalanceListPlugin.this.dealCommonBaseDataFilter(queryBuilder.getFilters());
					//过滤权限
					BillListServicePermHelper.setPermQfilter(this.queryBillListService, DataModelPresetEnum.T_EPM_BALANCE);
				}

				public int getRealCount() {
					// Caches the group-by state from the latest count; beforeDoOperation and the
					// trace action read it.
					int count = queryBillListService.getRealCount();
					// 增加isGroupBy字段到页面缓存
					EPMDBalanceListPlugin.this.getPageCache().put(KEY_ISGROUPBY, String.valueOf(queryBillListService.isGroupBy()));

					return count;
				}

				@Override
				public DynamicObjectCollection getData(int start, int limit) {
					// The base provider is called with zero start and limit, and the collection it
					// returns is then filled by the service for the real page range.
					final DynamicObjectCollection data = super.getData(0, 0);
					queryBillListService.getData(data, start, limit);

					// 提示无权限的字段
					BillListServicePermHelper.noPermFieldsTip(EPMDBalanceListPlugin.this.getView(), this.queryBillListService);
					// Caches the group index and columns after each page fetch;
					// getBalanceDataByGroup relies on them.
					EPMDBalanceListPlugin.this.setGroupInfo(queryBillListService);
					return data;
				}
			});
		});

		bill.addBeforePackageDataListener(e -> {
			DynamicObjectCollection pageData = e.getPageData();
			// Caches the row type here because the export in confirmCallBack reads it back, so
			// exporting needs a packaged page first.
			EPMLCashFlowHelper.setCacheDynType(getPageCache(),pageData.getDynamicObjectType());
			EPMDBalanceServiceHelper.addAccountNameToDy(pageData,"accountname");
			EPMDBalanceServiceHelper.convertRefField(pageData);
		});

		//计算、初始化导入、计算日志按钮的权限控制
		boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
				AppUtils.getAppPkId(getView()), "epdm_balance", "4LGM=8POVNXS");
		// Compute, initial-period import and compute log are all shown or hidden together by that
		// one check.
		getView().setVisible(permission,BTN_COMPUTE,BTN_IMPORT_INITPERIOD,BTN_COMPUTELOG);
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);

		DataModelPresetHelper.userSettingToFilterColumn(DataModelPresetEnum.T_EPM_BALANCE, args::addFilterColumn);
		EPMDBalanceServiceHelper.setFilterColumnEntityType();
		//非追溯时初始化常用过滤的默认值
		if(!TraceDataHelper.isTrace(this.getView())){
			EPMDBalanceServiceHelper.initCommonFilterColumnsDefaultValue(args.getCommonFilterColumns());
		}

		// In trace mode this clears every common filter default and hides the filter panels and
		// buttons.
		datamodelTraceCommonFilter(args);

		EPMDBalanceServiceHelper.setFilterSchemeF7(args.getSchemeFilterColumns());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String itemKey = formOperate.getOperateKey();
		if (BTN_SEARCH.equals(itemKey)) {
			String msg = ResManager.loadKDString("请选择一行记录进行操作。",
					"EPMDBalanceListPlugin_6",
					"epm-epml-formplugin", new Object[0]);
			// The same message is used for both checks; the second runs only when some row is
			// selected.
			if(!isSelectedRows(msg) || !isSelectedOneRow(msg)){
				args.setCancel(true);
			}
		} else if(BTN_EXPORT.equals(itemKey) || BTN_EXPORT_LIST.equals(itemKey)) {
			// If count has not run yet, the cached flag is missing and the list counts as not
			// grouped.
			if(CollectionUtils.isNotEmpty(this.getSelectedRows()) && Boolean.TRUE.toString().equals(getPageCache().get(KEY_ISGROUPBY))) {
				getView().showTipNotification(ResManager.loadKDString("分组查询时，暂不支持选择部分记录进行导出，只支持全量导出。",
						"EPMDBalanceListPlugin_10", "epm-epml-formplugin", new Object[0]));
				args.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		String itemKey = eventArgs.getOperateKey();
		if (BTN_COLLECTION.equals(itemKey)) {
			showVoucherCollectionPage();
		}else if(BTN_EXPORT.equals(itemKey) || BTN_EXPORT_LIST.equals(itemKey)){
			BillList billList = this.getControl(BILL_LIST);
			ExportBillListService exportBillListService = new ExportBillListService();
			// The permission filter is set on the export service before the confirmation, so the
			// count it confirms respects data permissions.
			BillListServicePermHelper.setPermQfilterExportConfirm(exportBillListService,DataModelPresetEnum.T_EPM_BALANCE);

			// Only the list export asks for the group view, and even then getGroupFormView may
			// return null.
			exportBillListService.exportConfirm(billList
					, new ConfirmCallBackListener(BTN_EXPORT.equals(itemKey) ? EXPORT_CONFIRM_BACK : EXPORT_CONFIRM_BACK_LIST,this)
							, this::dealCommonBaseDataFilter,this.getGroupFormView(BTN_EXPORT_LIST.equals(itemKey)));
		}
		else if(BTN_SEARCH.equals(itemKey)) {
			BillList billList = getControl(BILL_LIST);
			Object focusRowPkId = billList.getFocusRowPkId();
			// Rows of source type D open the compute trace and skip the voucher trace.
			if(EPMDBalanceConstant.SourceType.D==EPMDBalanceServiceHelper.getBalaceSourceType(focusRowPkId)){
				openComputeTrace(focusRowPkId);
				return;
			}
			boolean isGroupBy = Boolean.TRUE.toString().equals(getPageCache().get(KEY_ISGROUPBY));

			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setCustomParam("filter", focusRowPkId);
			showParameter.setCustomParam("epdm_datamodel_fieldvalue", getFormCustomParam("epdm_datamodel_fieldvalue"));
			showParameter.setCustomParam("isGroupBy", isGroupBy);
			// Only for a grouped list: the first balance row of the focused group, serialized.
			// getBalanceDataByGroup throws when the group no longer exists.
			showParameter.setCustomParam("balanceData_group", isGroupBy ? ObjectSerialUtil.toByteSerialized(getBalanceDataByGroup(focusRowPkId)) : null);
			showParameter.setFormId("epdm_vouchertrace");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			FormOpener.buildInlineStyleCss(showParameter, FormOpener.DefWidth,FormOpener.DefHeight);
			getView().showForm(showParameter);
		} else if(BTN_IMPORT.equals(itemKey) || BTN_IMPORT_INITPERIOD.equals(itemKey)){
			// Only initial-period import gets a close callback; a plain import needs no follow-up
			// here.
			EPDMImportSchemeHelper.openImportStartPage(getView(),DataModelPresetEnum.T_EPM_BALANCE.getId(),
					BTN_IMPORT_INITPERIOD.equals(itemKey) ? new CloseCallBack(this, itemKey) : null);
		} else if(BTN_COMPUTE.equals(itemKey)) {
			// Opens the balance plan list at a fixed size of 1140 by 650 pixels.
			FormOpener.openBaseList(this,"epml_balance_plan",null,"1140px","650px",null,null);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);

		if((EXPORT_CONFIRM_BACK.equals(event.getCallBackId()) || EXPORT_CONFIRM_BACK_LIST.equals(event.getCallBackId())) && MessageBoxResult.Yes==event.getResult()) {
			BillList billList = this.getControl(BILL_LIST);
			EPMDBalanceServiceHelper.export(billList,this::dealCommonBaseDataFilter,EXPORT_CONFIRM_BACK_LIST.equals(event.getCallBackId())
					,EPMLCashFlowHelper.getCacheDynType(this.getPageCache())
					,getGroupFormView(EXPORT_CONFIRM_BACK_LIST.equals(event.getCallBackId())));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		if(BTN_COLLECTION.equals(event.getActionId())) {
			Object returnData = event.getReturnData();
			if (returnData != null) {
				voucherCollectionPageBack(returnData);
			}
		}
		if(BTN_IMPORT_INITPERIOD.equals(event.getActionId())) {
			saveBalanceInitPeriod(event.getReturnData());
		}
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		listRowClick = true;
	}

	private void showVoucherCollectionPage() {
		EPDMETLTaskHelper.openEtlCollectionPage(this, DataModelPresetEnum.T_EPM_BALANCE.getId()
				,ResManager.loadKDString("余额采集","EPMDBalanceListPlugin_1",
				"epm-epml-formplugin", new Object[0])
				,BTN_COLLECTION);
	}

	/**
	 * Takes the collection page's return map, which holds the task id under id plus parameter
	 * values keyed by parameter number, and starts the ETL task with them.
	 */
	private void voucherCollectionPageBack(Object returnData) {
		Map<?,?> map = (Map<?, ?>)returnData;
		RunningConfig conf = new RunningConfig();
		// The id is removed first so the rest of the map holds only parameter values; this cast
		// expects a Long.
		Long id = (Long)map.remove("id");
		conf.setTaskId(id);

		// Each configured parameter item gets its value from the returned map by its number, and
		// is null if the page did not send it.
		List<Map<String, Object>> list = EPDMETLTaskHelper.getParamConfigById(id, item->{
			Map fieldMap = (Map)item;
			fieldMap.put("value", map.get(fieldMap.get("number")));
		});

		conf.setParams(conf.listToParams(list));
		EtlRunningConfigService configService = new EtlRunningConfigService();
		RunningStatus runningStatus = configService.setRunningParams(conf);

		String msg = null;
		// A status code of 200 means the task started; any other code shows the returned message
		// as an error.
		if(200 == runningStatus.getCode()){
			msg = ResManager.loadKDString("采集任务启动成功。",
					"EPMDBalanceListPlugin_2",
					"epm-epml-formplugin",
					new Object[0]);
			getView().showSuccessNotification(msg);
		} else {
			msg = String.format(ResManager.loadKDString("采集任务启动失败：%1$s。",
					"EPMDBalanceListPlugin_3",
					"epm-epml-formplugin",
					new Object[0]), runningStatus.getMessage());
			this.getView().showErrorNotification(msg);
		}
		// Reads the task number for the log, or uses an empty string if the task is not found.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_etl_task","number", new QFilter[]{new QFilter("id", "=",id)});
		String  number = dynamicObject!=null ? dynamicObject.getString("number") :"";
		// The log is written whether the start succeeded or failed, with the shown message and the
		// task number.
		OperationLogUtil.writeLog(getView().getFormShowParameter().getAppId(),
				getModel().getDataEntityType().getName(),
				new OperationTypeInfo("balancecollect", new MultiLangEnumBridge("余额采集",
						"EPMDBalanceListPlugin_1", "epm-epml-formplugin")),
				new MultiLangEnumBridge("%1$s 编码：%2$s。","EPMDBalanceListPlugin_4","epm-epml-formplugin",new Object[]{msg,number}));
	}

	/**
	 * 数据模型追溯条件增加公共条件过滤
	 */
	private void datamodelTraceCommonFilter(FilterContainerInitArgs args) {

		// Outside trace mode nothing changes.
		if (!TraceDataHelper.isTrace(this.getView())) {
			return;
		}
		this.getView().setVisible(false, BTN_COLLECTION,BTN_EXPORT,BTN_EXPORT_LIST,BTN_IMPORT,BTN_IMPORT_INITPERIOD,BTN_COMPUTE,BTN_COMPUTELOG,
				"fastsearchgridview",
				"schemefilterview",
				"filtergridview",
				"filtercontainerap"
		);
		args.getCommonFilterColumns().forEach(e -> e.setDefaultValue(null));
	}


	/**
	 * Shared by the data provider and both export steps, so the list and exports filter base data
	 * the same way.
	 */
	private void dealCommonBaseDataFilter(QFilter[] filters) {
		EPMDBalanceServiceHelper.dealCommonBaseDataFilter(filters);
	}


	/**
	 * 保存余额初始数据，并记录操作日志
	 */
	protected void saveBalanceInitPeriod(Object returnData) {
		// The instanceof test also covers null.
		if(null ==returnData || !(returnData instanceof EPDMImportInfo)){
			return;
		}
		EPDMImportInfo importInfo = (EPDMImportInfo)returnData;
		// Success means at least one row was imported. For example, total 10 with fail 3 gives 7
		// and saves, while total 10 with fail 10 gives 0 and skips the save.
		boolean isSuccess = (importInfo.getTotal() - importInfo.getFail()) > 0;
		if(isSuccess){
			BalanceInitPeriodHelper.saveBalanceInitPeriod(String.valueOf(importInfo.getLogId()));
			//操作提示
			getView().showSuccessNotification(ResManager.loadKDString("余额初始化成功。",
					"EPMDBalanceListPlugin_5", "epm-epml-formplugin", new Object[0]));
		}
		MultiLangEnumBridge opdesc =  isSuccess ? new MultiLangEnumBridge("操作成功。","EPMDBalanceListPlugin_8","epm-epml-formplugin")
				: new MultiLangEnumBridge("操作失败。","EPMDBalanceListPlugin_9","epm-epml-formplugin");
		// An operation log entry is written in both cases.
		OperationLogUtil.writeLog(getView().getFormShowParameter().getAppId(), this.getBillList().getEntityId(),
				OperationTypeEnum.BALANCE_IMPORT_INITPERIOD,opdesc);
	}
	/**
	 * 打开计算追溯页面
	 */
	private void openComputeTrace(Object id) {
		Map<String, Object> params = new HashMap<String, Object>(4);
		// The compute trace form receives the balance row id as its id parameter.
		params.put("id", id);
		FormShowParameter p = FormOpener.buildShowForm(this, "epml_balance_computetrace", null, params,null, true, ShowType.Modal, null);
		FormOpener.buildInlineStyleCss(p,FormOpener.DefWidth,FormOpener.DefHeight);
		this.getView().showForm(p);
	}

	/**
	 * 用户点击过列表行后，不再覆盖已缓存的分组索引
	 */
	protected void setGroupIdMap(Map<Long, String[]> groupIdMap){
		// A null map is ignored, so a page without grouping keeps the earlier index.
		if(!listRowClick && null !=groupIdMap){
			getPageCache().put(KEY_GROUPIDMAP, JSONUtils.toJson(groupIdMap));
		}
	}

	/**
	 * Returns an empty map when nothing is cached, so a lookup then yields null group values.
	 */
	protected Map<Long, String[]> getGroupIdMap(){
		String seria = getPageCache().get(KEY_GROUPIDMAP);
		if(StringUtils.isNotEmpty(seria)){
			return (Map<Long, String[]>) JSONUtils.parse(seria,new TypeReference<Map<Long, String[]>>() {});
		}
		return Collections.emptyMap();
	}

	protected void setGroupColumns(List<String> groupColumns){
		// Unlike the id map, the columns are overwritten even after a row click.
		if(null !=groupColumns){
			getPageCache().put(KEY_GROUPCOLUMNS, JSONUtils.toJson(groupColumns));
		}
	}

	/**
	 * Returns an empty list when nothing is cached, which makes getQfilterByGroup match every row.
	 */
	protected List<String> getGroupColumns(){
		String seria = getPageCache().get(KEY_GROUPCOLUMNS);
		if(StringUtils.isNotEmpty(seria)){
			return (List<String>) JSONUtils.parse(seria,new TypeReference<List<String>>() {});
		}
		return Collections.emptyList();
	}


	/**
	 * 缓存分组信息
	 */
	protected void setGroupInfo(QueryBillListService queryBillListService){
		// Both values come from the service state after its latest getData call.
		setGroupIdMap(queryBillListService.getGroupIdMap());

		setGroupColumns(queryBillListService.getGroupColumns());
	}

	/**
	 * 按分组条件查询分组对应的余额数据
	 */
	protected Object getBalanceDataByGroup(Object focusRowPkId){

		// Builds a filter from the cached group columns and the focused row's group values, then
		// fetches at most one matching balance row.
		QFilter filter = getQfilterByGroup(getGroupColumns(),getGroupIdMap().get(focusRowPkId));

		// This service gets no provider; its only filter is the group filter and the current view
		// is passed as the group view.
		QueryBillListService queryBillListService = new QueryBillListService("epdm_balance", null
				, Lists.newArrayList(filter),getView());

		// An empty collection typed as epdm_balance for the service to fill.
		DynamicObjectCollection dynType = new DynamicObjectCollection(BusinessDataServiceHelper
				.newDynamicObject("epdm_balance").getDynamicObjectType(), null);
		DynamicObjectCollection data = queryBillListService.getData(dynType, 0, 1);
		if(CollectionUtils.isEmpty(data)){
			throw new KDBizException(ResManager.loadKDString("分组记录不存在，请刷新列表。",
					"EPMDBalanceListPlugin_11", "epm-epml-formplugin", new Object[0]));
		}
		return data.get(0);
	}

	/**
	 * Starts from the always-true 1=1 and ANDs one condition per group column, matched to values
	 * by position, so values needs an entry for each column. An empty value matches either an
	 * empty or a single-space field. For example, columns [org, account] with values ["A", ""]
	 * give 1=1 AND org=A AND (account='' OR account=' ').
	 */
	protected QFilter getQfilterByGroup(List<String> groupColumns,String[] values) {
		QFilter filter =new QFilter("1","=",1);
		if(CollectionUtils.isNotEmpty(groupColumns)){
			for(int i = 0; i < groupColumns.size() ; i++){
				if(StringUtils.isEmpty(values[i])){
					filter.and(new QFilter(groupColumns.get(i), "=", "").or(groupColumns.get(i),"="," "));
				}else{
					filter.and(groupColumns.get(i), "=", values[i]);
				}
			}
		}else {
			// With no group columns the filter stays 1=1 and matches all rows.
			filter = new QFilter("1","=",1);
		}
		log.info("getQfilterByGroup:" + filter);
		return filter;
	}

	/**
	 * Returns the current view only when grouping is requested, the page is not in trace mode and
	 * list grouping is enabled; otherwise it returns null.
	 */
	public IFormView getGroupFormView(boolean needGroup) {
		if(!needGroup) {
			return null;
		}
		IFormView groupFormView = !TraceDataHelper.isTrace(this.getView()) && EPMDBalanceServiceHelper.isEpmlBalanceListGroup() ? this.getView() : null ;
		return groupFormView;
	}
}
