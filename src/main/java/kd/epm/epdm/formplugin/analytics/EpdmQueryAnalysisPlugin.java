/*
 * Runs a data query screen made of a data-model tree, an "analysis" scheme field and a result
 * view. Clicking a data-model node builds a temporary scheme, caches it under this page id, clears
 * the scheme field and refreshes the results. Picking a saved scheme drops that page cache,
 * reloads the results and moves tree focus to the scheme's model. Toolbar operations are gated by
 * checkTreeNode in beforeDoOperation and dispatched in afterDoOperation, often to child forms
 * whose results return through closedCallBack keyed by action id. The last handled node id and its
 * parent are kept in page cache to skip repeated clicks and to restore focus after a failure.
 */
package kd.epm.epdm.formplugin.analytics;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.bean.OpCodeInfo;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epbs.formplugin.EpbsBaseFunction;
import kd.epm.epdm.business.analytics.QueryAnalysisExportHelper;
import kd.epm.epdm.business.analytics.QueryDesignerControlHelper;
import kd.epm.epdm.business.analytics.QueryResultHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.integratedmode.DataQueryIMUtils;
import kd.epm.epdm.common.enums.form.EpdmAnalysisEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisExSettingEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisInfoEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalyticsdesignEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalyticsdesignFullEnum;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * 数据查询方案处理界面插件
 **/
public class EpdmQueryAnalysisPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, EpbsBaseFunction, TreeNodeClickListener {


    private static final Log log = LogFactory.getLog(EpdmQueryAnalysisPlugin.class);
    /**
     * Prefixed to this view's page id to form the page id of the designer form opened by
     * floatDesigner, so each query page gets its own designer page.
     */
    private static final String pageIdPre = "EPDM_QUERY_ANALYSIS";
    /**
     * Fallback row limit used by getLimit and by the designer callback when the limit is below 1.
     */
    private static final int QUERY_SIZE = 100000;

    /**
     * Key of the search box that registerListener wires to the data-model tree.
     */
    protected static final String SEARCH_DATAMODEL = "searchap_datamodel";
    protected static final String TREEVIEWAP_DATAMODEL = "treeviewap_datamodel";
    /**
     * Page-cache key for the id of the last data-model node a temporary scheme was built for;
     * createTempAnalysis compares the new focus with it to ignore a second click on the same node.
     */
    protected static final String KEY_TREEFOCUSID = "KEY_TREEFOCUSID";

    /**
     * Page-cache key for that node's parent id, needed with the node id to refocus the node
     * through a TreeNode.
     */
    protected static final String KEY_TREEFOCUSID_PARENT = "KEY_TREEFOCUSID_PARENT";

    @Override
    public void initialize() {
        super.initialize();
        // Registers this plugin with the data-model tree so node clicks reach treeNodeClick and
        // build a temporary scheme.
        getDataModelTreeView().addTreeNodeClickListener(this);
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Schemes cached by putAnalysisCache are keyed by this page id, so they are removed when
        // the page is released.
        QueryDesignerControlHelper.rmAnalysisCache(this.getView().getPageId()); //移除缓存
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject dyAnalysis = null;
        // Id of the scheme currently in the analysis field; null leads straight to the default
        // scheme below.
        Object id = IDataModelUtils.getObjectValue(this.getModel().getValue("analysis"), EpdmAnalysisEnum.id.s());
        if (null != id) {
            dyAnalysis = EpdmAnalysisEnum.get().loadSingle(id, true);
        }
        // When no saved scheme is selected or it did not load, the default scheme for this view
        // and page is used instead.
        if (null == dyAnalysis) {
            dyAnalysis = QueryDesignerControlHelper.getDefault(this.getView(), getView().getPageId());
        }

        if (null != dyAnalysis) {
            // A scheme with an empty name gets the localized "temporary query" label before its id
            // is written to the field.
            if (StringUtils.isEmpty(EpdmAnalysisEnum.name.getString(dyAnalysis))) {
                dyAnalysis.set(EpdmAnalysisEnum.name.s(), ResManager.loadKDString("临时查询", "EpdmQueryAnalysisPlugin_1", "epm-epml-formplugin", new Object[0]));
            }
            this.getModel().setValue("analysis", dyAnalysis.get(EpdmAnalysisEnum.id.s()));
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 listener lets beforeF7Select narrow the list of schemes offered in the analysis
        // field.
        BasedataEdit analysisF7 = this.getView().getControl("analysis");// 获取F7对象
        analysisF7.addBeforeF7SelectListener(this);
        //数据模型树搜索
        EpbsControlUtils.addTreeSearchListener(this.getView(), TREEVIEWAP_DATAMODEL, SEARCH_DATAMODEL);
    }

    //初始化数据模型树
    @Override
    public void afterCreateNewData(EventObject e) {
        // Builds the data-model tree when the form's data is created, before any node can be
        // clicked.
        DataModelServiceHelper.get().initDataModelTree(getDataModelTreeView(), null, true, true);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // Operations named in checkTreeNode need a data model focused in the tree; cancelling
        // stops the operation, and checkTreeNode has already shown the tip.
        if (!checkTreeNode(operateKey)) {
            args.setCancel(true);
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        args.getOperationResult();
        // Limit is computed once from the limit field and shared by all cases; export lowers it
        // further to the record count.
        int limit = this.getLimit();

        switch (opKey) {
            // Opens the query designer modally; its result comes back through the "cfgcallback"
            // branch of closedCallBack.
            case "btn_dimcfg": //维度配置
                floatDesigner(limit);
                break;
            case "save_btn": //保存
                Map<String, Object> params = new HashMap<>(16);
                // 编辑状态
                Long id = D.l(IDataModelUtils.getModelValue("analysis", this.getModel(), "id"));

                params.put(EpdmAnalysisEnum.id.s(), id);
                params.put("save_other", false);

                FormOpener.showForm(this, EpdmAnalysisInfoEnum.getFormId(), null, params, opKey);
                break;
            case "saveother": //另保存
                params = new HashMap<>();
                // 编辑状态
                id = D.l(IDataModelUtils.getModelValue("analysis", this.getModel(), "id"));

                // 默认方案不支持另保存
                if (id <= 0 ||
                        D.s(UserUtils.getUserId()).equals(IDataModelUtils.getModelValue("analysis", this.getModel(), "number"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("临时方案不支持另存。", "EpdmQueryAnalysisPlugin_2", "epm-epml-formplugin", new Object[0]));
                    break;
                }

                params.put(EpdmAnalysisEnum.id.s(), id);
                params.put("save_other", true);
                FormOpener.showForm(this, EpdmAnalysisInfoEnum.getFormId(), null, params, opKey);
                break;
            case "view_list":
                params = new HashMap<>();
                FormOpener.showForm(this, "view_analysis_list", ResManager.loadKDString("数据查询方案列表", "EpdmQueryAnalysisPlugin_8", "epm-epml-formplugin", new Object[0]), params, opKey);
                break;
            case "export": //导出
                // Export needs scheme status "2"; any other status gets the "save the scheme
                // first" tip.
                String status = D.s(IDataModelUtils.getModelValue("analysis", this.getModel(), "status"));
                if (!"2".equals(status)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存查询方案。", "EpdmQueryAnalysisPlugin_3", "epm-epml-formplugin", new Object[0]));
                    break;
                }

                //统计
                int icount = queryCount();
                if (icount < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("查询结果集为空。", "EpdmQueryAnalysisPlugin_4", "epm-epml-formplugin", new Object[0]));
                    break;
                }

                //超过150万条不允许导出
                if (icount > 1500000) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("记录总数%1$d，超过150万条数据导出限制，请联系系统管理员。", "EpdmQueryAnalysisPlugin_9", "epm-epml-formplugin", new Object[0]), icount));
                    break;
                }

                // Export limit is the smaller of row count and query limit, e.g. 2,500 rows with
                // limit 100,000 exports 2,500.
                limit = Math.min(icount, limit);
                long pkId = D.l(IDataModelUtils.getModelValue("analysis", this.getModel(), "id"));
                String pageId = this.getView().getPageId();

                // When the export settings form exists, pkId, pageId, limit and count go to it as
                // a modal form; otherwise the scheme is exported directly below.
                if (IDataModelUtils.entryExists(EpdmAnalysisExSettingEnum.getFormId())) {
                    Map<String, Object> paramMap = new HashMap<>(4);
                    paramMap.put("pkId", pkId);
                    paramMap.put("pageId", pageId);
                    paramMap.put("limit", limit);
                    paramMap.put("count", icount);
                    FormOpener.showForm(this, EpdmAnalysisExSettingEnum.getFormId(), ResManager.loadKDString("导出设置", "EpdmQueryAnalysisPlugin_7", "epm-epml-formplugin", new Object[0]), paramMap, null, ShowType.Modal);
                    break;
                }
                DynamicObject analysis = QueryDesignerControlHelper.getAnalysisDy(pkId, pageId);
                if (null != analysis) {
                    // Direct export runs only when a scheme resolves for this id and page;
                    // otherwise nothing happens.
                    QueryAnalysisExportHelper.normalExport(this, this.getView(), pageId, analysis, limit, null, null);
                }
                break;
            case "query": //查询
                id = D.l(IDataModelUtils.getModelValue("analysis", this.getModel(), "id"));
                // Re-runs the result view with the current scheme id and limit.
                QueryResultHelper.showResultUseQryParam(this, this.getView(), limit, true, id);
                break;
            case "datatrace":
                datatrace();
                break;
        }

        // Reached after every case, including those that stopped early with a tip, so each
        // operation is logged with the scheme number.
        String number = D.s(IDataModelUtils.getModelValue("analysis", this.getModel(), "number"));
        //操作日志
        MultiLangEnumBridge opDescriotion = new MultiLangEnumBridge("编码：%s", "EtlTaskFormPlugin_4", "epm-epml-formplugin", new Object[]{number});
        //写入操作日志
        FormOperate formOperate = (FormOperate) args.getSource();
        // The log's op code pairs the operation key with its Chinese display name.
        writeLog(new OpCodeInfo(formOperate.getOperateKey(), formOperate.getOperateName().getLocaleValue_zh_CN()), opDescriotion);

    }

    private int queryCount() {
        // Id of the scheme selected in the analysis field, resolved together with this page id.
        long id = IDataModelUtils.getDynamicObjectId("analysis", this.getModel());
        DynamicObject dy = QueryDesignerControlHelper.getAnalysisDy(id, this.getView().getPageId());

        // 集成模型需要使用新的查询逻辑，这里抽取到具体的类中查询，而标准模型保持不变
        if (dy != null && IntegratedModeUtils.isCombo(dy.getLong("model_id"))
                && !IntegratedModeUtils.isDeploy(dy.getLong("model_id"))) {
            return DataQueryIMUtils.query(dy).size();
        }

        return QueryDesignerControlHelper.count(dy, null, QueryDesignerControlHelper.getListQFilters(this.getPageCache()));
    }

    /**
     * 接收子界面的返回值，做相关逻辑设置
     *
     * @param event 关闭回调事件
     */
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The action id is the id given when the child form was opened: "cfgcallback" from
        // floatDesigner and the operation keys from afterDoOperation.
        String action = event.getActionId();
        if (action.equals("cfgcallback")) {//返回界面
            Object returnData = event.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> map = (Map) returnData;
                int limit = D.i(map.get("limit"));
                // A returned limit below 1 falls back to QUERY_SIZE.
                if (limit < 1) {
                    limit = QUERY_SIZE;
                }

                long id = D.l(map.get(EpdmAnalysisEnum.id.s()));
                // The designer's scheme and limit are written back before the results are shown,
                // then the tree is focused on that scheme's model.
                this.getModel().setValue("analysis", id);
                this.getModel().setValue("limit", limit);
                QueryResultHelper.showResultUseQryParam(this, this.getView(), limit, true, id);
                dataModelTreeFocus(QueryDesignerControlHelper.getAnalysisDy(id, this.getView().getPageId()));
            }
        } else if (action.equals("export")) { //导出
            Object returnData = event.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> map = (Map) returnData;
                // The task info is JSON read in two levels: its "data" member holds another JSON
                // string whose "fileUrl" is downloaded; an empty value at any step ends quietly.
                String json = D.s(map.get("taskinfo"));
                if (!StringUtils.isEmpty(json)) {
                    JSONObject jsonObject = JSON.parseObject(json);
                    json = D.s(jsonObject.get("data"));
                    if (!StringUtils.isEmpty(json)) {
                        jsonObject = JSON.parseObject(json);
                        String fileUrl = D.s(jsonObject.get("fileUrl"));
                        if (!StringUtils.isEmpty(fileUrl)) {
                            POIUtils.downloadFile(this.getView(), fileUrl);
                        }
                    }
                }

            }
        } else if (action.equals("save_btn") || action.equals("saveother")) {
            Object returnData = event.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> map = (Map) returnData;
                // The saved scheme id is set and the field redrawn, then results reload with the
                // current limit.
                this.getModel().setValue("analysis", map.get(EpdmAnalysisEnum.id.s()));
                this.getView().updateView("analysis");
                long id = D.l(map.get(EpdmAnalysisEnum.id.s()));
                QueryResultHelper.showResultUseQryParam(this, this.getView(), this.getLimit(), true, id);
            }
        }
    }

    /**
     * 设置方案选择后 检索条件
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("analysis".equals(name)) {
            ListShowParameter listParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = listParameter.getListFilterParameter();
            // Adds the scheme filters from listFilter to whatever filters the F7 list already has.
            listFilterParameter.getQFilters().addAll(QueryDesignerControlHelper.listFilter());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyKey = e.getProperty().getName();
        if ("analysis".equals(propertyKey)) {
            // The page's cached scheme is dropped before the results reload, so the newly chosen
            // scheme is resolved afresh rather than from the old cache.
            QueryDesignerControlHelper.rmAnalysisCache(this.getView().getPageId()); //移除缓存
            long id = D.l(IDataModelUtils.getModelValue("analysis", this.getModel(), "id"));
            QueryResultHelper.showResultUseQryParam(this, this.getView(), this.getLimit(), true, id);
            // Moves tree focus to the model of the chosen scheme and refreshes the trace button.
            dataModelTreeFocus((DynamicObject) IDataModelUtils.getObjectValue(this.getModel(), "analysis"));
        }
    }

    private void floatDesigner(int limit) {
        FormShowParameter showParameter = new FormShowParameter();
        // Passes the link id, the scheme id and the limit to the designer as custom parameters.
        showParameter.setCustomParam(EpdmAnalysisEnum.link.s(), IDataModelUtils.getDynamicObjectId(EpdmAnalysisEnum.link.s(), this.getModel()));
        showParameter.setCustomParam("analysis", IDataModelUtils.getDynamicObjectId("analysis", this.getModel()));

        showParameter.setCustomParam("limit", limit);

        showParameter.setFormId(EpdmAnalyticsdesignFullEnum.getFormId());
        showParameter.setCloseCallBack(new CloseCallBack(this, "cfgcallback"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The designer's form config comes from the metadata cache and is set on the show
        // parameters explicitly.
        FormConfig formConfig = FormMetadataCache.getFormConfig(EpdmAnalyticsdesignFullEnum.getFormId());
        showParameter.setFormConfig(formConfig);
        String pageId = pageIdPre + this.getView().getPageId();
        showParameter.setPageId(pageId);
        showParameter.setCaption(ResManager.loadKDString("查询设计器", "EpdmQueryAnalysisPlugin_5", "epm-epml-formplugin", new Object[0]));
        getView().showForm(showParameter);
        // Hides the designerpanel control in this view once the designer opens.
        getView().setVisible(false, EpdmAnalyticsdesignEnum.designerpanel.name());
    }

    private int getLimit() {
        // Example: limit 200,000 with a maximum of 50,000 gives 50,000; limit 0 gives min 0, which
        // falls back to 100,000.
        int limit = D.i(this.getModel().getValue("limit"));
        int queryMaxSize = EPDMConstant.getQueryMaxSize();
        // The limit is capped at the configured query maximum; without a positive limit QUERY_SIZE applies.
        limit = Math.min(limit, queryMaxSize);
        if (limit < 1) {
            limit = QUERY_SIZE;
        }
        return limit;
    }

    /**
     * 写入操作日志
     */
    public void writeLog(IOperationTypeInfo opName, MultiLangEnumBridge opDescriotion) {
        // Each entry records the app id, this form's entity name and the selected scheme id.
        long analysis = IDataModelUtils.getDynamicObjectId("analysis", this.getModel());
        OperationLogUtil.writeLog(this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName(), opName, opDescriotion, analysis);
    }

    // >>>>>>  许可 >>>>>>>>>
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // License check from EpbsBaseFunction runs before the form opens; getPlugin hands it this
        // plugin.
        licenseCheck(e);
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }
// <<<<<< 许可 <<<<<<<<

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeView treeView = (TreeView) evt.getSource();
        // Only clicks on the data-model tree are handled.
        if (TREEVIEWAP_DATAMODEL.equals(treeView.getKey())) {//数据模型
            createTempAnalysis(treeView);
        }
    }

    protected TreeView getDataModelTreeView() {
        return this.getView().getControl(TREEVIEWAP_DATAMODEL);
    }

    /**
     * 数据模型树点击，创建/选择临时方案
     *
     * @param treeView 树实例
     */
    protected void createTempAnalysis(TreeView treeView) {
        // The previously handled node and parent come from page cache; the new focus id, parent
        // and text come from the tree state.
        String oldFocusNodeId = (String) this.getPageCache().get(KEY_TREEFOCUSID);
        String oldParent = (String) this.getPageCache().get(KEY_TREEFOCUSID_PARENT);
        String fucusNodeId = (String) treeView.getTreeState().getFocusNodeId();
        String parent = (String) treeView.getTreeState().getFocusNode().get("parentid");
        String text = (String) treeView.getTreeState().getFocusNode().get("text");

        // Acts only when the focused node is a data model and differs from the last handled node,
        // so catalog nodes and repeated clicks do nothing.
        if (isDataModel(fucusNodeId) && !fucusNodeId.equals(oldFocusNodeId)) {
            try {
                // The temporary scheme is built for the model id and named with the node text.
                DynamicObject analysisDy = QueryDesignerControlHelper.createTempAnalysis(IDUtils.toLong(fucusNodeId), text);
                //移除
                QueryDesignerControlHelper.removeEpbsCache(IDUtils.toLong(oldFocusNodeId));
                QueryDesignerControlHelper.putAnalysisCache(analysisDy, this.getView().getPageId()); //添加到缓存
                cacheTreeNodeId(fucusNodeId, parent);
                // Clearing the field inside beginInit and endInit keeps propertyChanged from
                // running, which would otherwise remove the scheme just cached.
                this.getModel().beginInit();
                this.setValue("analysis", null);
                this.getModel().endInit();
                this.getView().updateView("analysis");
                //刷新结果界面
                QueryResultHelper.showResultUseQryParam(this, this.getView(), this.getLimit(), true, 0L);
            } catch (Exception e) {
                // On failure, focus and cache go back to the previous node, so a later click on
                // the failed node tries again.
                focusNodeAndCache(oldFocusNodeId, oldParent);
                // Business exceptions show their own message; any other error is wrapped with the
                // node text and the error message.
                String msg = (e instanceof KDBizException) ? (e.getMessage()) : String.format(ResManager.loadKDString("数据模型（%1$s）设置查询方案失败：%2$s。", "EpdmQueryAnalysisPlugin_11", "epm-epml-formplugin", new Object[0]), text, e.getMessage());
                this.getView().showErrorNotification(msg);
            }
            // The trace button is refreshed after both success and failure.
            displayToolbar();
        }

    }


    /**
     * 定位在原来的节点上，并缓存节点ID
     *
     * @param fucusNodeId 当前节点ID
     * @param parent      父节点
     */
    protected void focusNodeAndCache(String fucusNodeId, String parent) {
        // The node is located by parent and id; the empty text is only a placeholder for the
        // TreeNode.
        this.getDataModelTreeView().focusNode(new TreeNode(parent, fucusNodeId, ""));
        cacheTreeNodeId(fucusNodeId, parent);
    }

    protected void cacheTreeNodeId(String fucusNodeId, String parent) {
        this.getPageCache().put(KEY_TREEFOCUSID, fucusNodeId);
        this.getPageCache().put(KEY_TREEFOCUSID_PARENT, parent);
    }

    protected boolean isDataModel(String fucusNodeId) {
        // A node counts as a data model when its id exists in epdm_dm, so catalog nodes fail this
        // check.
        return QueryServiceHelper.exists("epdm_dm", IDUtils.toLong(fucusNodeId));
    }

    protected void dataModelTreeFocus(DynamicObject analysisDy) {
        if (null != analysisDy) {
            //数据模型定位
            DynamicObject analysisFull = BusinessDataServiceHelper.loadSingle(EpdmAnalysisEnum.getFormId(),
                    new QFilter("id", "=", analysisDy.getLong("id")).toArray());
            if (null != analysisFull) {
                String id = analysisFull.getString("model_id");
                DynamicObject dyn = BusinessDataServiceHelper.loadSingle("epdm_dm", new
                        QFilter("id", "=",
                        IDUtils.toLong(id)).toArray());
                String catelogId = (null != dyn) ? (dyn.getString("catalog_id")) : ("");
                // Focus moves only when both the model id and its catalog id are non-empty.
                if (StringUtils.isNotEmpty(id) && StringUtils.isNotEmpty(catelogId)) {
                    focusNodeAndCache(id, catelogId);
                }
            }
        }
        //展示工具按钮
        displayToolbar();
    }

    protected boolean checkTreeNode(String opKey) {
        // Only these five operations need a focused data model; any other key passes.
        Set<String> checkOpKeys = Sets.newHashSet("save_btn", "saveother", "export", "query", "datatrace");
        boolean isDataModel = (!checkOpKeys.contains(opKey)) || isDataModel(getDataModelTreeView().getTreeState().getFocusNodeId());

        if (!isDataModel) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据模型。", "EpdmQueryAnalysisPlugin_10", "epm-epml-formplugin", new Object[0]));
        }
        return isDataModel;
    }

    /**
     * 数据查询方案，只有数据表类型的模型才能联查
     */
    protected void datatrace() {

        String fucusNodeId = (String) getDataModelTreeView().getTreeState().getFocusNodeId();
        // The model comes from the focused tree node, which checkTreeNode has already confirmed is
        // a data model.
        DynamicObject model = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(fucusNodeId), "epdm_dm");
        if (!ResourceTypeEnum.DataTable.getNumber().equalsIgnoreCase(model.getDynamicObject("type").getString("number"))) {
            throw new KDBizException(ResManager.loadKDString("请选择数据表进行联查。", "EpdmQueryAnalysisPlugin_12", "epm-epml-formplugin", new Object[0]));
        }

        IFormView resultView = QueryResultHelper.getResultView(this);
        if (null != resultView) {

            BillList billList = resultView.getControl("billlistap");
            int[] rowKeys = billList.getSelectedRows().getRowKeys();
            // Exactly one selected row is needed; none or several selected rows are refused.
            if (null == rowKeys || rowKeys.length != 1) {
                throw new KDBizException(ResManager.loadKDString("请选择一条记录进行联查。", "EpdmQueryAnalysisPlugin_13", "epm-epml-formplugin", new Object[0]));
            }

            Map<String, String> labelMap = QueryResultHelper.getLabelToFieldMap(resultView); //列描述->列名
            // Inverts label to field name; when two labels map to the same field, the first met
            // keeps it, e.g. Batch and Lot both to batchno gives batchno to Batch.
            Map<String, String> fieldMap = labelMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (v1, v2) -> v1));//列名-> 列描述

            // Row values are keyed by column label, so the labels for the task and batch columns
            // are looked up first.
            Map<String, Object> dataRow = QueryResultHelper.getDataByRowIndex(resultView, rowKeys[0]);
            if (null == dataRow || MapUtils.isEmpty(dataRow)) {
                throw new KDBizException(ResManager.loadKDString("查询结果为空，请重新查询。", "EpdmQueryAnalysisPlugin_15", "epm-epml-formplugin", new Object[0]));
            }
            //显示时字段的名称
            String collecttaskName = fieldMap.get(ErTableColEnum.COLLECTTASK.getCode());
            String batchnoName = fieldMap.get(ErTableColEnum.BATCHNO.getCode());
            //字段的值
            String collecttask = (String) dataRow.get(collecttaskName);
            String batchno = (String) dataRow.get(batchnoName);


            // Both the collect-task and batch-number values must be present, and the message names
            // the missing columns by label.
            if (StringUtils.isEmpty(collecttask) || StringUtils.isEmpty(batchno)) {
                throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”、“%2$s”数据为空，无法进行联查。", "EpdmQueryAnalysisPlugin_14", "epm-epml-formplugin", new Object[0]), collecttaskName, batchnoName));
            }

            //构造联查数据
            Map<String, Object> dataRowMap = new HashMap<>(dataRow.size());
            for (Map.Entry<String, Object> entry : dataRow.entrySet()) {
                String k = labelMap.get(entry.getKey());
                if (StringUtils.isNotEmpty(k)) {
                    dataRowMap.put(k, entry.getValue());
                }
            }


            EPDMETLTaskHelper.datatracePage(this.getView(), collecttask, batchno, dataRowMap);

        }
    }

    /**
     * 控件显示控制,数据表类型的模型才允许联查
     */
    protected void displayToolbar() {
        // The button stays hidden unless the lookup succeeds; when no scheme or model loads, the
        // exception is caught and showTrace stays false.
        boolean showTrace = false;
        try {

            DynamicObject analysis = QueryDesignerControlHelper.getAnalysisDy(IDataModelUtils.getDynamicObjectId("analysis", this.getModel()), this.getView().getPageId());
            Long modelId = (null != analysis) ? (analysis.getLong("model_id")) : (0L);
            DynamicObject model = BusinessDataServiceHelper.loadSingle("epdm_dm", new QFilter("id", "=", modelId).toArray());
            showTrace = ResourceTypeEnum.DataTable.getNumber().equalsIgnoreCase(model.getDynamicObject("type").getString("number"));
        } catch (Exception ignore) {
        }


        //联查
        this.getView().setVisible(showTrace, "datatrace");

    }

}
