/*
 * Drives a paged check-report form in which the user picks a scenario, period, check type,
 * templates and a node of the left organisation tree. Those choices are kept in the model and page
 * cache, remembered per user in one JSON blob, and validated by checkSelectParam before any query
 * runs. Field changes and button clicks lead into doRefresh or refreshBillList, which reset the
 * selection and the cached column parameter and then refresh the view; the framework then calls
 * beforeQuery, which builds a CheckReportQueryParam and recomputes the custom pager. Export
 * serialises a CheckQueryParam into a background job whose result comes back through
 * closedCallBack, and subclasses supply the report type, filter and ordering.
 */
package kd.epm.epdm.formplugin.check;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.formplugin.IPermItemCheckListener;
import kd.epm.epbs.formplugin.common.reportform.EpbsAbstractReportFormPlugin;
import kd.epm.epdm.business.check.export.CheckQueryParam;
import kd.epm.epdm.business.check.model.ddl.IFormRouteBean;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.model.scene.SceneF7ParamContext;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckTmplHelper;
import kd.epm.epdm.business.check.servicehelper.OrgStructPlanHelper;
import kd.epm.epdm.business.check.util.CheckDBUtil;
import kd.epm.epdm.business.check.util.CheckF7Util;
import kd.epm.epdm.business.dataperm.EpmlBizDataPermHelper;
import kd.epm.epdm.common.check.enums.CheckTmplTypeEnum;
import kd.epm.epdm.common.check.enums.ReportType;
import kd.epm.epdm.formplugin.check.model.CheckReportQueryParam;
import kd.epm.epdm.formplugin.check.servicehelper.CheckReportQueryServiceHelper;
import kd.epm.epdm.formplugin.check.task.RealTimeJobExportHandler;
import kd.sdk.epm.epml.check.CheckPluginExtProxyUtil;
import kd.sdk.epm.epml.check.reportform.colmn.CheckCreateColumnParam;
import kd.sdk.epm.epml.check.reportform.colmn.Column;

/**
* 对账报表插件父类
*/
public abstract class AbstractCheckReportFormPlugin extends EpbsAbstractReportFormPlugin implements ICheckOrgTreePage, HyperLinkClickListener, IPermItemCheckListener {
    public static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(AbstractCheckReportFormPlugin.class);
    /**
     * Keys of the custom pager controls: PAGE_SIZE names both the cache entry holding the page
     * count and the label that shows it, COUNT is the total-rows label, and CURPAGE and
     * PAGE_LENGTH are model fields.
     */
    private static final String PAGE_SIZE = "pagesize";
    private static final String COUNT = "count";
    private static final String CURPAGE = "curpage";
    private static final String PAGE_LENGTH = "pagelength";
    public static final String PAGE_RIGHT = "pageright";
    public static final String PAGE_LEFT = "pageleft";
    public static final String PAGE_RIGHTALL = "pagerightall";
    public static final String PAGE_LEFTALL = "pageleftall";
    private static final String SEARCH_BOX = "search_box";
    public static final String ENTITY_ACTIVE_ID = "entityActiveId";
    public static final String SEARCHBEFORE = "searchbefore";
    public static final String SEARCHNEXT = "searchnext";
    public static final String SELECTALL = "selectall";
    /**
     * Key in the user memory bean under which all remembered selections (period, checktype,
     * checktmpls, entityActiveId and so on) are stored together as one JSON object.
     */
    public static final String MEMORY_JSON = "memoryJson";
    /**
     * Built lazily by getCreateColumnParam and set back to null by resetColumns on every list
     * refresh, so column creation and its extension hook run again for each new query.
     */
    private CheckCreateColumnParam createColumnParam;
    /**
     * 标识是否只查询选中的数据
     */
    private boolean isOnlySelect;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The default image panel is hidden as soon as the new form data exists.
        getView().setVisible(Boolean.FALSE, "defaultimagepanelap");
    }

    public String getModelSign() {
        return "checkscenario";
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        // A permission failure cancels the click and is rethrown, so the control's action does not
        // run and the message still reaches the user.
        try {
            this.checkOperationPerm(key);
        } catch (KDBizException e) {
            evt.setCancel(true);
            throw e;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Same permission rule as beforeClick, applied to toolbar items: cancel, then rethrow.
        try {
            this.checkOperationPerm(itemKey);
        } catch (KDBizException e) {
            evt.setCancel(true);
            throw e;
        }
    }

    public UserMemoryBean initUserMemoryBean() {
        // The memory bean is keyed by the checkscenario control; registering MEMORY_JSON as an F7
        // field lets the extra JSON be stored alongside the remembered scenario.
        UserMemoryBean bean =
                UserQuerySelectHelper.get(getView(), this.getModelSign(), this::getModelF7Param);
        bean.getProp().setF7Fields(Collections.singletonList(MEMORY_JSON));
        return bean;
    }

    protected F7ParamContext getModelF7Param() {
        return new SceneF7ParamContext();
    }

    @Override
    public boolean beforeChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
        return super.beforeChangeUserMemoryKey(curNode, value, bean);
    }

    public void afterChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
        // Runs only when the remembered value being restored is the scenario; dependent fields are
        // cleared first so that stale period or templates from another scenario never survive.
        if (getModelSign().equals(curNode.getControlKey())) {
            this.doChangeCheckScenario();
            SceneInfo checkScenario = this.getCheckScenario(false);
            JSONObject memoryJson = bean.getSrcJson(MEMORY_JSON);
            if(memoryJson != null && checkScenario != null) {
                // The remembered period is reused only if an epml_period row with that id still
                // exists and has the scenario's period type; otherwise it is dropped from the
                // memory JSON.
                QFilter qFilter = new QFilter("periodtype", "=", checkScenario.getPeriodType());
                qFilter.and(new QFilter("id", "=", memoryJson.getLong("period")));
                if (QueryServiceHelper.exists("epml_period", qFilter.toArray())) {
                    this.getModel().setValue("period", memoryJson.getLong("period"));
                    if (memoryJson.getString("checktype") != null) {
                        this.getModel().setValue("checktype", memoryJson.getString("checktype"));
                    }
                    String checkTmplString = memoryJson.getString("checktmpls");
                    if (checkTmplString != null) {
                        // Templates are remembered as a serialized Set<Long> string, the same form
                        // that propertyChanged writes for checktmpls.
                        Set<Long> checkTmpls = (Set<Long>) ObjectSerialUtil.deSerializedBytes(checkTmplString);
                        this.getModel().setValue("checktmpls", checkTmpls.toArray());
                    }
                    // Restores the remembered tree node before refreshing so that checkSelectParam
                    // can find a selected organisation.
                    this.setSelectNode(memoryJson.getString("entityActiveId"));
                    try {
                        // Refresh runs without prompts; any failure becomes a tip, using the
                        // message for business exceptions and the full throwable text for anything
                        // else.
                        this.doRefresh(false);
                    } catch (Exception e) {
                        this.getView().showTipNotification(e instanceof KDBizException ? e.getMessage() : ThrowableHelper.toString(e));
                    }
                }else{
                    memoryJson.remove("period");
                }
                // Writes the JSON back, which persists the removal of an invalid period.
                bean.replaceJson(MEMORY_JSON, memoryJson);
            }
        }

    }

    /**
     * 保存格式为{“key1”: “value1”}代表某项记忆
     */
    public void setUserMemory(Map<String, Object> maps) {
        // Merges the given entries into the existing memory JSON, overwriting equal keys, then
        // saves and caches the bean; with no bean nothing is stored. For example, ofMap("period",
        // 42) replaces only the period entry.
        UserMemoryBean bean = this.getUserMemoryBean();
        if (bean != null) {
            JSONObject json = bean.getSrcJson(MEMORY_JSON);
            if (json == null) {
                json = new JSONObject();
            }
            for (Map.Entry<String, Object> entry : maps.entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                json.put(k, v);
            }
            bean.replaceJson(MEMORY_JSON, json);
            UserQuerySelectHelper.saveAndCache(bean, this.getPageCache());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        addClickListeners(SEARCHBEFORE, SEARCHNEXT, SELECTALL, PAGE_RIGHT, PAGE_LEFT, PAGE_RIGHTALL, PAGE_LEFTALL);
        EpbsControlUtils.addF7SelectListener(this.getView(), this, "period", "checktmpls", "checkscenario");
        ((Search) this.getControl(SEARCH_BOX)).addEnterListener(evt -> {
            this.leftSearch(this.getOrgTreeView(), evt.getText().trim());
        });
        this.getReportList().addHyperClickListener(this);
        // Clicking a tree node stores it as the active node and refreshes the list with prompts
        // enabled.
        this.getOrgTreeView().addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                AbstractCheckReportFormPlugin.this.setSelectNode(String.valueOf(evt.getNodeId()));
                AbstractCheckReportFormPlugin.this.refreshBillList(true);
            }
        });
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String name = event.getProperty().getName();
        if ("period".equals(name)) {
            // Period choices need a scenario: without one the picker is cancelled (after a tip),
            // otherwise it is limited to periods of the scenario's period type.
            SceneInfo sceneInfo = this.getCheckScenario(true);
            if (sceneInfo == null) {
                event.setCancel(true);
            } else {
                event.addCustomQFilter(new QFilter("periodtype", "=", sceneInfo.getPeriodType()));
            }
        } else if ("checktmpls".equals(name)) {
            SceneInfo sceneInfo = this.getCheckScenario(true);
            if (sceneInfo == null) {
                event.setCancel(true);
            } else {
                // Templates are limited to the current scenario and check type, then further
                // narrowed by the read/write data-permission filter for epml_checktmpl.
                event.addCustomQFilter(new QFilter("checkscenario", "=", sceneInfo.getPkId()).and("checktype", "=", this.getCheckTmplType().getCode()));
                event.addCustomQFilter(EpmlBizDataPermHelper.getQfitler2ReadWrite(sceneInfo.getPkId(), "epml_checktmpl").qFilter());
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (SEARCHBEFORE.equals(key) || SEARCHNEXT.equals(key)) {
            this.leftSearchNext(this.getOrgTreeView(), key);
        } else if (SELECTALL.equals(key)) {
            // Toggles between selecting every row of the current page and clearing the selection.
            setSelectedAll(!isSelectedAll());
        } else if (PAGE_RIGHT.equals(key)) {
            // Paging buttons only change the CURPAGE model value; the resulting property change
            // triggers the list refresh. Bounds are 1 and the page count, so at page 3 of 3 "next"
            // stays on 3.
            this.setCurPage(Math.min(this.getCurPage() + 1, this.getPageSize()));
        } else if (PAGE_LEFT.equals(key)) {
            this.setCurPage(Math.max(this.getCurPage() - 1, 1));
        } else if (PAGE_RIGHTALL.equals(key)) {
            this.setCurPage(this.getPageSize());
        } else if (PAGE_LEFTALL.equals(key)) {
            this.setCurPage(1);
        }
    }

    /**
     * 是否为全选
     */
    private boolean isSelectedAll() {
        // Select-all state is the mere presence of the isSelectAll cache entry; its value is not
        // read.
        return getPageCache().get("isSelectAll") != null;
    }

    /**
     * 设置全选
     */
    private void setSelectedAll(boolean selectedAll) {
        if (selectedAll) {
            // 选择所有
            int rowCount = this.getReportList().getReportModel().getRowCount();
            // On an empty report the state and label are left unchanged, so the toggle stays off.
            if (rowCount > 0) {
                this.getPageCache().put("isSelectAll", "1");
                ((Label) this.getControl(SELECTALL)).setText(ResManager.loadKDString("取消当页全选", "AbstractCheckReportFormPlugin_2", "epm-epml-formplugin", new Object[0]));
                // Row indexes here run from 1 to rowCount inclusive; with 3 rows the array is [1,
                // 2, 3].
                this.getReportList().selectRows(IntStream.range(1, rowCount + 1).parallel().toArray(), 1);
            }
        } else {
            // 取消全选
            this.getPageCache().remove("isSelectAll");
            ((Label) this.getControl(SELECTALL)).setText(ResManager.loadKDString("选择当页全部", "AbstractCheckReportFormPlugin_1", "epm-epml-formplugin", new Object[0]));
            // Clearing also resets the label text, so the label always matches the cache flag.
            this.getReportList().clearSelection();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btn_refresh".equals(evt.getItemKey())) {
            // Refresh rebuilds the tree and list with prompts; export first validates the
            // selection with prompts.
            this.doRefresh(true);
        } else if ("btn_export".equals(evt.getItemKey())) {
            this.exportData();
        }
    }

    private void exportData() {
        // Export needs a complete selection (scenario, period, node and a modelled route);
        // otherwise the tip from checkSelectParam is shown and no job starts.
        if (this.checkSelectParam(true)) {
            CheckQueryParam queryParam = new CheckQueryParam();
            queryParam.setScenarioId((Long) getScenario().p1);
            queryParam.setPeriodId((Long) getPeriod().p1);
            // Only the ids of selected rows are passed; an empty list comes back when nothing is
            // selected.
            queryParam.setSelectedIds(this.getSelectedIds());
            queryParam.setReportType(this.getReportType());
            queryParam.setFilter(getBillFilter());
            queryParam.setOrderBy(getBillOrderBy());
            queryParam.setExportFields(this.getExportFields());

            RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
            // The job runs RealTimeJobExportHandler in a stoppable progress form and closes with
            // action id export_data, which closedCallBack handles.
            realTimeJobBuilder.setCanStop(true).setJobInfoCanStop(true).setShowClose(true).setCanBackground(true).setJobTitle(ResManager.loadKDString("数据导出", "AbstractCheckReportFormPlugin_3", "epm-epml-formplugin", new Object[0])).
                    setTaskClassName(RealTimeJobExportHandler.class.getName()).addCustomParams("queryParam", ObjectSerialUtil.toByteSerialized(queryParam)).showForm(AbstractCheckReportFormPlugin.this, new CloseCallBack(this, "export_data"));
        }
    }

    /**
     * 获取当前页选中的行的某个值
     */
    public List<Long> getSelectedIds() {
        // isOnlySelect makes processRowData skip its enrichment while rows are reread just to
        // collect ids; it is reset after the read.
        this.isOnlySelect = true;
        String pkField = Column.buildPropertyKey("id", false);
        // With no selected rows the result is empty without touching the model; otherwise the id
        // column is read from the row data and duplicates are removed.
        List<Long> selectedIds =
                this.getSelectedRows().length == 0 ? Collections.emptyList() :
                this.getReportList().getReportModel().getRowData(0, this.getReportList().getTotalRecords(), true)
                    .parallelStream().map(rowData -> rowData.getLong(pkField))
                    .distinct().collect(Collectors.toList());
        this.isOnlySelect = false;
        return selectedIds;
    }

    /**
     * 获取当前页选中的行的某个值
     */
    public List<Long> getSelectedDetailIds() {
        this.isOnlySelect = true;
        // Same as getSelectedIds but with the key built with true instead of false, and always
        // empty when the report type has no detail model type.
        String pkField = Column.buildPropertyKey("id", true);
        List<Long> selectedIds =
                this.getReportType().getDetailModelTypeEnum() == null ? Collections.emptyList() :
                        this.getSelectedRows().length == 0 ? Collections.emptyList() :
                        this.getReportList().getReportModel().getRowData(0, this.getReportList().getTotalRecords(), true)
                                .parallelStream().map(rowData -> rowData.getLong(pkField))
                                .distinct().collect(Collectors.toList());
        this.isOnlySelect = false;
        return selectedIds;
    }

    public int[] getSelectedRows() {
        // Selected row indexes come from the report list's entry state.
        return this.getReportList().getEntryState().getSelectedRows();
    }

    public ReportList getReportList() {
        return (ReportList) this.getControl("reportlistap");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Each change below is saved to user memory before refreshing, so the next visit restores
        // it.
        if ("checkscenario".equals(key)) {
            this.doChangeCheckScenario();
        } else if ("period".equals(key)) {
            // The period is remembered by its id, read from period_id; a period change rebuilds
            // the tree as well as the list.
            this.setUserMemory(MapInitHelper.ofMap("period", LongUtil.toLong(this.getModel().getValue("period_id"))));
            this.doRefresh(false);
        } else if ("checktmpls".equals(key)) {
            Set<Long> checkTmplIds = new HashSet<>(16);
            MulBasedataDynamicObjectCollection dyns = (MulBasedataDynamicObjectCollection) this.getModel().getValue("checktmpls");
            if (dyns != null && !dyns.isEmpty()) {
                // Template ids are taken from each multi-select row's fbasedataid object; an empty
                // selection is remembered as an empty set.
                checkTmplIds = dyns.stream().map(d -> d.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            }
            this.setUserMemory(MapInitHelper.ofMap("checktmpls", ObjectSerialUtil.toByteSerialized(checkTmplIds)));
            this.refreshBillList(false);
        } else if ("range".equals(key)) {
            this.refreshBillList(false);
        } else if ("showorgtype".equals(key)) {
            this.initLeftTree(false, this.getShowTypeEnum());
        } else if ("checktype".equals(key)) {
            this.setUserMemory(MapInitHelper.ofMap("checktype", this.getModel().getValue("checktype")));
            MulBasedataDynamicObjectCollection dyns = (MulBasedataDynamicObjectCollection) this.getModel().getValue("checktmpls");
            // A new check type invalidates chosen templates; clearing them fires the checktmpls
            // change, which refreshes the list, so the direct refresh is only needed when nothing
            // was selected.
            if(dyns != null && !dyns.isEmpty()) {
                this.getModel().setValue("checktmpls", null);
            } else {
                this.refreshBillList(false);
            }
        } else if ((PAGE_LENGTH.equals(key) || CURPAGE.equals(key)) && !this.isInitQuickPager) {
            this.refreshBillList(false);
        }
    }

    protected void doChangeCheckScenario() {
        // A new scenario invalidates its period, templates and tree node, so all three are
        // cleared.
        this.getModel().setValue("period", null);
        this.getModel().setValue("checktmpls", null);
        this.clearSelectNode();
    }

    protected void doRefresh(boolean isShowMsg) {
        // The list shows prompts only if the tree was built successfully, so a failed tree does
        // not also trigger a list prompt.
        boolean isSuccess = this.initLeftTree(isShowMsg, getShowTypeEnum());
        this.refreshBillList(isSuccess);
    }

    protected void refreshBillList(boolean isShowMsg) {
        // Order matters: the selection is cleared, the column parameter dropped so the next query
        // rebuilds it, the selection validated (with an optional tip) and only then the view
        // refreshed to run the query.
        this.setSelectedAll(false);
        this.resetColumns();
        this.checkSelectParam(isShowMsg);
        this.getView().refresh();
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Always returns true; the stale isVerifyQuery flag is removed and set to "1" only when
        // the selection is valid, which lets the query side tell complete from incomplete
        // selections.
        queryParam.getCustomParam().remove("isVerifyQuery");
        boolean checkSelectParam = this.checkSelectParam(false);
        if (checkSelectParam) {
            queryParam.getCustomParam().put("isVerifyQuery", "1");
        }
        return true;
    }

    /**
     * True only while refreshQuickPager writes CURPAGE, so propertyChanged does not refresh from
     * inside a query.
     */
    private boolean isInitQuickPager = false;

    private void refreshQuickPager(ReportQueryParam queryParam) {
        // 计算分页
        int count = CheckReportQueryServiceHelper.getRealCount(queryParam);
        int pageLength = this.getPageLength();
        int pageSize = (count == 0) ? 1 : ((count - 1) / pageLength + 1);
        // The current page is clamped to the new page count, e.g. page 5 becomes 3 when only 3
        // pages remain.
        int curPage = Math.min(this.getCurPage(), pageSize);
        // The page count is cached so getPageSize and the paging buttons can bound navigation.
        this.getPageCache().put(PAGE_SIZE, String.valueOf(pageSize));
        ((Label) this.getControl(COUNT)).setText(String.format(ResManager.loadKDString("共 %s 条", "AbstractCheckReportFormPlugin_10", "epm-epml-formplugin", new Object[0]), count));
        ((Label) this.getControl(PAGE_SIZE)).setText(String.format(ResManager.loadKDString("共 %s 页", "AbstractCheckReportFormPlugin_11", "epm-epml-formplugin", new Object[0]), pageSize));
        this.isInitQuickPager = true;
        this.setCurPage(curPage);
        this.isInitQuickPager = false;
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // The query parameter is attached before the pager is computed; page length and current
        // page are set after, so the query uses the clamped page.
        CheckReportQueryParam checkReportQueryParam = initQueryParam();
        queryParam.getCustomParam().put("queryParam", checkReportQueryParam);
        this.refreshQuickPager(queryParam);
        checkReportQueryParam.setPageLength(this.getPageLength());
        checkReportQueryParam.setCurPage(this.getCurPage());
    }

    public CheckReportQueryParam initQueryParam() {
        CheckReportQueryParam queryParam = new CheckReportQueryParam();
        // Builds the shared query description from the current model; the filter, ordering and
        // report type come from the subclass, the column parameter from the lazy cache.
        queryParam.setScenarioPair(this.getScenario());
        queryParam.setPeriodPair(this.getPeriod());
        queryParam.getFilters().add(getBillFilter());
        queryParam.setOrderBy(getBillOrderBy());
        queryParam.setReportType(getReportType());
        queryParam.setCreateColumnParam(getCreateColumnParam());
        return queryParam;
    }

    private void setCurPage(int curPage) {
        this.getModel().setValue(CURPAGE, curPage);
    }

    public int getPageSize() {
        // Number of pages (not rows per page), defaulting to 1 before the first query has cached
        // it.
        String pageSize = this.getPageCache().get(PAGE_SIZE);
        return StringUtils.isEmpty(pageSize) ? 1 : Integer.parseInt(pageSize);
    }

    public int getCurPage() {
        // The model value is parsed from its text form, so CURPAGE and PAGE_LENGTH must hold
        // numeric values.
        return Integer.parseInt(this.getModel().getValue(CURPAGE).toString());
    }

    public int getPageLength() {
        return Integer.parseInt(this.getModel().getValue(PAGE_LENGTH).toString());
    }

    /**
     * Checks run in a fixed order, and the first failure returns false, with a tip only if
     * isShowMsg: scenario field, period, active tree node, scenario record, then a route for the
     * report's main model type.
     */
    protected boolean checkSelectParam(boolean isShowMsg) {
        if (this.getModel().getValue("checkscenario") == null) {
            if (isShowMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择对账情景。", "AbstractCheckReportFormPlugin_4", "epm-epml-formplugin", new Object[0]));
            }
            return false;
        } else if (this.getModel().getValue("period") == null) {
            if (isShowMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择会计期间。", "AbstractCheckReportFormPlugin_5", "epm-epml-formplugin", new Object[0]));
            }
            return false;
        } else if (IDUtils.toLong2(this.getPageCache().get("entityActiveId")) == 0L) {
            if (isShowMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择左树组织。", "AbstractCheckReportFormPlugin_6", "epm-epml-formplugin", new Object[0]));
            }
            return false;
        } else {
            SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo((Long) this.getScenario().p1);
            // A scenario id that loads as the EMPTY_SCENEINFO marker is treated as if no scenario
            // were chosen.
            if (sceneInfo == SceneInfo.EMPTY_SCENEINFO) {
                if (isShowMsg) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择对账情景。", "AbstractCheckReportFormPlugin_4", "epm-epml-formplugin", new Object[0]));
                }
                return false;
            } else {
                IFormRouteBean formRouteBean = CheckDBUtil.searchFormRouteBean(CheckSceneServiceHelper.loadSceneRoute((Long) this.getScenario().p1), this.getReportType().getMianModelTypeEnum());
                // The scenario counts as modelled only when its route for the main model type has
                // both a form number and a table; otherwise the user is asked to enable the
                // scenario.
                if (formRouteBean != null && !StringUtils.isEmpty(formRouteBean.getFormNum()) && !StringUtils.isEmpty(formRouteBean.getTable())) {
                    return true;
                } else {
                    if (isShowMsg) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("建模不完整，请启用情景%1$s。", "AbstractCheckReportFormPlugin_9", "epm-epml-formplugin", new Object[0]), sceneInfo.getName()));
                    }
                    return false;
                }
            }
        }
    }

    protected ShowTypeEnum getShowTypeEnum() {
        // Defaults to NUMNAME when showorgtype has no value.
        ShowTypeEnum showTypeEnum = ShowTypeEnum.NUMNAME;
        Object showType = this.getModel().getValue("showorgtype");
        if (showType != null) {
            showTypeEnum = ShowTypeEnum.getShowTypeByValue(showType.toString());
        }
        return showTypeEnum;
    }

    protected RangeEnum getRangeEnum() {
        // Defaults to ONLY when range has no value.
        RangeEnum rangeEnum = RangeEnum.ONLY;
        Object range = this.getModel().getValue("range");
        if (range != null) {
            rangeEnum = RangeEnum.getRangeByVal(range.toString());
        }
        return rangeEnum;
    }

    @Override
    public IDataModel getModel() {
        return super.getModel();
    }

    @Override
    public OrgStructPlan getOrgStructPlan() {
        // Returns null when no scenario can be loaded, otherwise the plan referenced by the
        // scenario.
        SceneInfo sceneInfo = getCheckScenario(false);
        return sceneInfo == null ? null : OrgStructPlanHelper.getOrgStruct(sceneInfo.getOrgStructPlan());
    }

    public SceneInfo getCheckScenario(boolean isShowMsg) {
        // Any exception while loading the scenario is swallowed and reported as null, the same as
        // having no scenario.
        try {
            if (getScenario() == null) {
                if (isShowMsg) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择对账情景。", "AbstractCheckReportFormPlugin_4", "epm-epml-formplugin", new Object[0]));
                }
                return null;
            }
            return CheckSceneServiceHelper.loadSceneInfo(getScenario().p1);
        } catch (Exception ignore) {
            return null;
        }
    }

    @Override
    public Pair<Long, String> getScenario() {
        // Returns the scenario's id and number from the model, or null when none is chosen.
        DynamicObject checkscenario = (DynamicObject) this.getModel().getValue("checkscenario");
        if (checkscenario != null) {
            return Pair.onePair(checkscenario.getLong("id"), checkscenario.getString("number"));
        }
        return null;
    }

    protected CheckTmplTypeEnum getCheckTmplType() {
        // Falls back to intr both when checktype is empty and when its code matches no enum value.
        CheckTmplTypeEnum result = CheckTmplTypeEnum.intr;
        if (this.getModel().getValue("checktype") != null) {
            result = CheckTmplTypeEnum.getByCode(this.getModel().getValue("checktype").toString());
        }
        if (result == null) {
            result = CheckTmplTypeEnum.intr;
        }
        return result;
    }


    protected List<String> getCheckTmplCheckDims(Set<Long> checkTmplIds) {
        // Collects the check dimensions of all given templates into a set, so duplicates across
        // templates collapse and the order is not kept.
        Set<String> result = new HashSet<>(16);
        QueryServiceHelper.query("epml_checktmpl", "id,checkdims", new QFilter("id", "in", checkTmplIds).toArray()).forEach(d -> {
            result.addAll(CheckTmplHelper.getCheckDims(d.getString("checkdims")));
        });
        return new ArrayList<>(result);
    }

    protected List<Pair<Long, String>> getCheckTmpls(boolean isContainDisabled) {
        // Uses the templates the user picked, keeping only enabled ones unless isContainDisabled.
        List<Pair<Long, String>> result = new ArrayList<>(16);
        MulBasedataDynamicObjectCollection dyns = (MulBasedataDynamicObjectCollection) this.getModel().getValue("checktmpls");
        if (dyns != null && !dyns.isEmpty()) {
            dyns.forEach(d->{
                DynamicObject checkTmpl = d.getDynamicObject("fbasedataid");
                if(isContainDisabled || checkTmpl.getBoolean("status")) {
                    result.add(Pair.onePair(checkTmpl.getLong("id"), checkTmpl.getString("number")));
                }
            });
        } else if (this.getCheckScenario(false) != null) {
            QFilter qFilter = new QFilter("checkscenario", "=", this.getCheckScenario(false).getPkId());
            qFilter.and("checktype", "=", this.getCheckTmplType().getCode());
            if(!isContainDisabled) {
                qFilter.and(new QFilter("status", "=", true));
            }
            qFilter.and(EpmlBizDataPermHelper.getQfitler2ReadWrite(this.getScenario().p1, "epml_checktmpl").qFilter());
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epml_checktmpl", "id,number,status", qFilter.toArray());
            if (dynamicObjects != null) {
                dynamicObjects.forEach(d -> {
                    result.add(Pair.onePair(d.getLong("id"), d.getString("number")));
                });
            }
        }
        return result;
    }

    @Override
    public Pair<Long, String> getPeriod() {
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        if (period != null) {
            return Pair.onePair(period.getLong("id"), period.getString("number"));
        }
        return null;
    }

    protected List<String> getExportFields() {
        // No extra export fields by default; subclasses may return their own list.
        return new ArrayList<>(8);
    }

    protected abstract ReportType getReportType();

    protected abstract QFilter getBillFilter();

    public abstract String getBillOrderBy();

    protected CheckCreateColumnParam getCreateColumnParam() {
        // Built once and passed through the extension hook for this form's entity, then reused
        // until resetColumns clears it.
        if(createColumnParam == null) {
            createColumnParam = this.initCreateColumnParam();
            CheckPluginExtProxyUtil.processCreateColumnParamExt(getView().getEntityId(), createColumnParam);
        }
        return createColumnParam;
    }

    public CheckCreateColumnParam initCreateColumnParam() {
        return new CheckCreateColumnParam();
    }

    public void resetColumns() {
        this.createColumnParam = null;
    }

    @Override
    public void setMergeColums(List<String> columns) {
        super.setMergeColums(columns);
        // 如果是明细模型，需要将主模型的字段列合并单元格
        if (this.getReportType().getDetailModelTypeEnum() != null) {
            columns.addAll(this.getCreateColumnParam().getMainSelectProperties());
        }
    }

    /**
     * 初始化id，判断两行行合并不合并
     */
    private String id;

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        ReportColumn c = (ReportColumn) packageDataEvent.getSource();
        DynamicObject rowObj = packageDataEvent.getRowData();
        // A cell is marked not-mergeable when its row id differs from the remembered id; the
        // remembered id changes only when the id column itself is packaged, so later cells of a
        // row are compared with that row's own id.
        String introductionNum = rowObj.getString("id");
        //判断是否合行
        if (!introductionNum.equals(this.id)){
            packageDataEvent.getNoMergeKey().add(c.getFieldKey());
        }
        // 将id值存到全局变量中，用于下次的合行判断
        if (c.getFieldKey().equals("id")){
            this.id = introductionNum;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Only the export_data callback with return data is handled; the payload's taskinfo text
        // is parsed and its data object read.
        if ("export_data".equals(actionId) && event.getReturnData() != null) {
            Map<String, Object> dowanDataMap = (Map<String, Object>) event.getReturnData();

            Optional<JSONObject> dataObject = Optional.ofNullable(dowanDataMap).map(e -> e.get("taskinfo")).map(e -> JSONUtils.parse(e.toString(), JSONObject.class)).map(e -> e.getJSONObject("data"));

            // Missing taskinfo, data or urls all lead to an empty url list.
            List<String> urls = dataObject.map(e -> e.getJSONArray("urls").toJavaList(String.class)).orElse(Collections.EMPTY_LIST);
            String exportMsg = dataObject.map(e-> e.getString("exportMsg")).orElse(null);

            if (CollectionUtils.isNotEmpty(urls)) {
                // Each url becomes a client download action; the export is then logged under the
                // report type's text, or an empty string without one.
                for (String url : urls) {
                    this.getView().getService(IClientViewProxy.class).addAction("download", url);
                }
                OperationLogUtil.writeLog(this.getBizAppId(), this.getView().getEntityId(), OperationTypeEnum.EXPORT, new MultiLangEnumBridge(this.getReportType() == null ? "" : this.getReportType().toString()));
                if(StringUtils.isNotBlank(exportMsg)) {
                    this.getView().showTipNotification(exportMsg);
                }
            } else {
                // With no files, the isStop flag decides between a user-stopped message and a
                // no-data message.
                boolean isStop = dataObject.map(e -> e.getBoolean("isStop")).orElse(false);
                if(isStop) {
                    this.getView().showTipNotification(ResManager.loadKDString("用户终止导出。", "AbstractCheckReportFormPlugin_7", "epm-epml-formplugin", new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("没有可导出的数据，请检查查询条件。", "AbstractCheckReportFormPlugin_8", "epm-epml-formplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // Skipped while selected ids are being collected, so no extension or name lookup runs for
        // that read.
        if(this.isOnlySelect) {
            return;
        }
        if(!CollectionUtils.isEmpty(rowData)) {
            CheckPluginExtProxyUtil.processRowDataExt(getView().getEntityId(), rowData);
            // Extension row processing runs first, then reference display names are filled using
            // the scenario id, the org-structure plan id and the column parameter.
            CheckF7Util.dealRefShowNameMulti((Long) this.getScenario().p1, this.getOrgStructPlan().getId(), this.getCreateColumnParam(), rowData);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

    public <T> T getFormCustomParam(String key) {
        // Unchecked cast; the caller's target type must match the stored custom parameter.
        return (T) this.getView().getFormShowParameter().getCustomParam(key);
    }

    public String getOperationParam() {
        // Builds a log summary such as "scenario:S01,period:P01,tmpl:A、B,", each part present only
        // when set and ending with a comma.
        StringBuilder sb = new StringBuilder();
        if(this.getSelectedNode() != null) {
            sb.append("org:");
            sb.append(this.getSelectedNode().getData()).append(",");
        }
        if(this.getScenario() != null) {
            sb.append("scenario:");
            sb.append(this.getScenario().p2).append(",");
        }
        if(this.getPeriod() != null) {
            sb.append("period:");
            sb.append(this.getPeriod().p2).append(",");
        }
        // Template names list enabled templates, or, with none picked, the scenario's enabled
        // permitted templates; getCheckTmpls is called twice here.
        if(!this.getCheckTmpls(false).isEmpty()) {
            sb.append("tmpl:");
            sb.append(this.getCheckTmpls(false).stream().map(e->e.p2).collect(Collectors.joining("、"))).append(",");
        }
        return sb.toString();
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        // Events are indexed by column name; Collectors.toMap throws if two events share a name.
        Map<String, SortAndFilterEvent> andFilterEventMap = allColumns.stream().collect(Collectors.toMap(SortAndFilterEvent::getColumnName, p -> p));
        for (Column column : this.getCreateColumnParam().getColumns().values()) {
            SortAndFilterEvent event = andFilterEventMap.get(column.getPropertyKey());
            if(event != null) {
                // Filtering is allowed only for non-basedata, filterable query fields; sorting
                // additionally excludes detail columns.
                event.setFilter(!column.isBaseData() && column.isFilter() && column.isQueryField());
                event.setSort(!column.isDetail() && !column.isBaseData() && column.isFilter() && column.isQueryField());
            }
        }
    }

    public String getBizAppId() {
        // App id from the form's show parameter, used when writing the export operation log.
        return this.getView().getFormShowParameter().getAppId();
    }
    protected boolean checkStatus() {
        // A scenario that exists but is disabled fails. With no scenario the first tip is shown,
        // and the template check then also fails because no templates can be found.
        SceneInfo checkScenario = getCheckScenario(true);
        if(checkScenario != null && !checkScenario.isEnable()) {
            this.getView().showTipNotification(ResManager.loadKDString("对账情景状态未启用，操作失败。", "AbstractCheckReportFormPlugin_12", "epm-epml-formplugin", new Object[0]));
            return false;
        }
        List<Pair<Long, String>> checkTmpls = this.getCheckTmpls(false);
        // Fails when there is no enabled template among the chosen ones or, with none chosen, in
        // the scenario.
        if(checkTmpls.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("对账方案未启用，操作失败。", "AbstractCheckReportFormPlugin_13", "epm-epml-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    protected String getTmplStatusDisableTip() {
        List<Pair<Long, String>> checkTmpls = this.getCheckTmpls(false);
        String tip = null;
        MulBasedataDynamicObjectCollection dyns = (MulBasedataDynamicObjectCollection) this.getModel().getValue("checktmpls");
        // A tip is built only when some chosen templates are disabled: picking A (enabled) and B
        // (disabled) gives 1 enabled against 2 chosen, so the tip lists B; otherwise null is
        // returned.
        if (dyns != null && !dyns.isEmpty() && checkTmpls.size() != dyns.size()) {
            String tmplStr = dyns.stream().filter(e->!e.getDynamicObject("fbasedataid").getBoolean("status")).map(e->e.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.joining(","));
            tip = String.format(ResManager.loadKDString("对账方案%s状态未启用，已跳过执行。", "AbstractCheckReportFormPlugin_14", "epm-epml-formplugin", new Object[0]), tmplStr);
        }
        return tip;
    }
}
