/*
 * Shows storage-scheme tasks from epdm_undm_task in the entryentity grid, filtered by the catalog
 * node focused in the left tree. On new data the catalog tree is built and cached first, then
 * initEntry fills the grid; tree clicks, refresh, enable and disable all rebuild the grid through
 * initEntry, so it reflects stored task state after those actions. Enable and disable write
 * depstatus "3" or "0" on the selected tasks, while run opens epdm_im_var_ps_run for one row and
 * refreshes in closedCallBack on success. Hyperlinks on the two number columns open forms for the
 * task's linked model.
 */
package kd.epm.epdm.formplugin.integratedmode;

import java.sql.Timestamp;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.integratedmode.EPDM_UNDM_TASK;
import kd.epm.epbs.common.integratedmode.StorageSchemeConfigStatusEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelTreeBuilderHelper;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;
import kd.epm.epdm.common.constant.EPDMCatalogConstant;
import kd.epm.epdm.formplugin.etl.util.DataFlowTriggerUtil;

/**
 * 一体化模式 - 存储方案 - 任务列表
 */
public class IntegratedModeStorageSchemeTaskListPlugin extends AbstractFormPlugin implements TreeNodeClickListener, LeftTreeSearch, HyperLinkClickListener {
    /**
     * Toolbar item keys and control keys; the first four are the item keys registered on
     * "toolbarap" in initialize and handled in itemClick.
     */
    static final String REFRESH = "refresh",
            ENABLE = "enable",
            DISABLE = "disable",
            RUN_DIRECTLY = "run_directly",
            SEARCHAP = "searchap",
            TREEVIEW = "templatecatalogtree";

    @Override
    public void initialize() {
        super.initialize();
        // Only items registered here reach itemClick, so a new toolbar button needs its key added
        // to this list.
        this.addItemClickListeners("toolbarap", REFRESH, ENABLE, DISABLE, RUN_DIRECTLY);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl(TREEVIEW);
        treeView.addTreeNodeClickListener(this);
        Search se = this.getControl(SEARCHAP);
        // Pressing enter in the search box passes the tree control and the typed text to
        // leftSearch.
        se.addEnterListener(evt -> this.leftSearch(treeView, evt.getText()));
        ((EntryGrid) this.getControl("entryentity")).addHyperClickListener(this::hyperLinkClick);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TreeView treeView = this.getView().getControl(TREEVIEW);
        // A null search text adds no name filter; the tree must be built and cached here before
        // initEntry, which reads the root back through getRootWithCache.
        this.initDataModelTree(treeView, null);
        this.initEntry();
    }

    private void initDataModelTree(TreeView treeView, String searchText) {
        // The current focus id is read before rebuilding so the new tree can keep that node
        // focused via setFocusTreeId.
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        // 只查询EPM根目录下的目录
        QFilter qFilter = new QFilter("long_number", "like", EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER + "%");
        if (StringUtils.isNotEmpty(searchText)) {
            // Wraps the text in wildcards, so a search for "sales" matches any name containing
            // "sales".
            qFilter.and(new QFilter("name", "like", "%" + searchText + "%"));
        }
        DynamicTreeContext context = new DynamicTreeContext("iscx_catalog");
        context.setSelectFields("id,number,name,parent,type,long_number");
        context.setOrderby("priority");
        context.setqFilters(qFilter.toArray());
        context.setFocusTreeId(focusNodeId);

        AbstractTreeBuilder treeBuilder = DataModelTreeBuilderHelper.buildTree(context, treeView);
        TreeNode root = treeBuilder.getRoot();
        //缓存根节点构造一次树结构
        DataModelTreeBuilderHelper.cacheNode(treeView, root);

        // 隐藏虚拟根节点
        treeView.setRootVisible(!"root".equals(root.getId()));
    }

    /**
     * 初始化执行信息
     */
    private void initEntry() {
        // Starts as a filter that matches every task with a positive id; it is narrowed to the
        // focused catalog only when that node yields child ids.
        QFilter filter = new QFilter("id", ">", 0);
        TreeView treeView = this.getView().getControl(TREEVIEW);
        // Falls back to "" when the focused node carries no id.
        String focusNodeId = (String) treeView.getTreeState().getFocusNode().getOrDefault("id", "");
        TreeNode root = AbstractTreeBuilder.getRootWithCache(treeView);
        TreeNode focusNode = root.getTreeNode(focusNodeId);
        // Collects ids under the focused node (the true flag is passed as given) and maps each
        // through D::l into Long values.
        List<Long> nodeIdsString = AbstractTreeBuilder.getAllChildNodeIds(focusNode, true).stream().map(D::l).collect(Collectors.toList());
        // With an empty id list no catalog filter is added, so every task is listed.
        if (CollectionUtils.isNotEmpty(nodeIdsString)) {
            QFilter f = new QFilter("catalog", "in", nodeIdsString);
            // Two-step narrowing: first the data models stored in the chosen catalogs, then the
            // tasks whose linkmodelid is one of those models.
            DynamicObjectCollection query = QueryServiceHelper.query("epdm_dm", "id,number", f.toArray());
            List<Long> collect = query.stream().map(x -> IDUtils.toLong(x.getString("id"))).collect(Collectors.toList());
            QFilter qFilter = new QFilter("linkmodelid", "in", collect);
            filter.and(qFilter);
        }
        DynamicObjectCollection query = QueryServiceHelper.query("epdm_undm_task", "id,number,name,type,runstatus,depstatus,month,week,day,hour,minute,creatorid.name,modifierid.name,createtime,modifytime,act,linkmodelid", filter.toArray(), "number asc");
        // The linked model ids feed three lookups: bizext presence, DDL state and deploy state.
        List<Long> ids = query.stream().map(x -> x.getLong("linkmodelid")).collect(Collectors.toList());
        QFilter bizFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection biz = QueryServiceHelper.query("epdm_dm", "id,bizext", bizFilter.toArray());
        // Maps each found model id to whether its bizext is non-empty; this drives data_model_type
        // below.
        Map<Long, Boolean> id2biz = biz.stream().collect(Collectors.toMap(x -> IDUtils.toLong(x.getLong("id")), x -> StringUtils.isNotEmpty(x.getString("bizext"))));
        Map<Long, Boolean> isDDL = IntegratedModeUtils.isDDL(ids);
        Map<Long, Boolean> isDeploy = IntegratedModeUtils.isDeploy(ids);
        DynamicObjectCollection dynamicObjectCollection = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Clearing first makes repeated calls replace the rows instead of appending duplicates.
        dynamicObjectCollection.clear();
        for (DynamicObject dynamicObject : query) {
            // Tasks without a number get no grid row.
            if (StringUtils.isEmpty(dynamicObject.getString("number"))) {
                continue;
            }
            DynamicObject obj = dynamicObjectCollection.addNew();
            Long linkModelId = dynamicObject.getLong("linkmodelid");
            Long id = dynamicObject.getLong("id");
            obj.set("id", id);
            obj.set("number", dynamicObject.get("number"));
            obj.set("data_model_name", dynamicObject.get("name"));
            // The same task number fills both number and data_model_number; hyperLinkClick tells
            // them apart only by field name.
            obj.set("data_model_number", dynamicObject.get("number"));
            // A model with non-empty bizext is type "1". A task whose link model is not found in
            // epdm_dm falls back to "0".
            String modeType = id2biz.getOrDefault(dynamicObject.getLong("linkmodelid"), false) ? "1" : "0";
            obj.set("data_model_type", modeType);
            obj.set("db", "");
            obj.set("storage_scheme", dynamicObject.get("act"));
            obj.set("storage_type", dynamicObject.get("type"));
            // Only tasks with act "1" get a schedule; other rows leave corn and next_execute_time
            // unset.
            if (Objects.equals(dynamicObject.getString("act"), "1")) {
                // Builds a six-part cron string with seconds fixed at 0, e.g. minute 30, hour 2,
                // day *, month *, week ? gives "0 30 2 * * ?".
                String expression = "0 " + dynamicObject.get("minute") + " " + dynamicObject.get("hour") + " " + dynamicObject.get("day") + " "
                        + dynamicObject.get("month") + " " + dynamicObject.get("week");
                obj.set("corn", expression);
                // Asks for a description of the next 2 planned runs of that expression, passing
                // Timestamp(0) and null as the other arguments.
                String recentTopPlansDesc = DataFlowTriggerUtil.getRecentTopPlansDesc(new Timestamp(0), null, expression, 2);
                obj.set("next_execute_time", recentTopPlansDesc);
            }
            // depstatus "3" is shown as status "1" and anything else as "0", mirroring the "3"/"0"
            // values that enabled writes.
            String state = "3".equals(dynamicObject.getString("depstatus")) ? "1" : "0";
            obj.set("status", state);
            obj.set("task_status", dynamicObject.get("runstatus"));
            // The model counts as ready ("1") when it is DDL or deployed; ids missing from either
            // map count as false.
            String modelStatus = isDDL.getOrDefault(linkModelId, false) || isDeploy.getOrDefault(linkModelId, false) ? "1" : "0";
            obj.set("model_status", modelStatus);
            obj.set("creator", dynamicObject.get("creatorid.name"));
            obj.set("create_time", dynamicObject.get("createtime"));
            obj.set("modifier", dynamicObject.get("modifierid.name"));
            obj.set("modified_time", dynamicObject.get("modifytime"));
        }
        // Pushes the rebuilt rows to the client; without it the grid would keep showing old data.
        this.getView().updateView("entryentity");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (REFRESH.equals(itemKey)) {
            this.initEntry();
        } else if (ENABLE.equals(itemKey)) {
            // initEntry still runs after enabled shows its no-selection error, so the grid is
            // reloaded in either case.
            this.enabled(true);
            this.initEntry();
        } else if (DISABLE.equals(itemKey)) {
            this.enabled(false);
            this.initEntry();
        } else if (RUN_DIRECTLY.equals(itemKey)) {
            DynamicObjectCollection collection = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            EntryGrid entry = this.getControl("entryentity");
            int[] selectRows = entry.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择一条记录。", "ViewAnalysisListPlugin_4", "epm-epml-formplugin"));
                return;
            }
            // Only the first selected row is run even if several are selected.
            DynamicObject selectedRow = collection.get(selectRows[0]);
            String id = selectedRow.getString("id");
            String state = selectedRow.getString("status");
            String depStatus = selectedRow.getString("model_status");
            // Both flags come from initEntry: status "1" means depstatus was "3", model_status "1"
            // means the model is DDL or deployed.
            if (!"1".equals(state) || !"1".equals(depStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("模型状态为已部署且任务使用状态为启用才可执行，请修改。", "IntegratedModeStorageSchemeTaskListPlugin_0", "epm-epml-formplugin"));
                return;
            }
            // The row id and name are put into this form's own custom parameter map, which is then
            // passed to the opened form.
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            params.put("rowId", IDUtils.toLong(id));
            params.put("name", selectedRow.getString("data_model_name"));
            // The action id must match the one checked in closedCallBack, or the success message
            // and refresh never happen.
            FormOpener.showForm(this, "epdm_im_var_ps_run", "", params, "epdm_im_var_ps_run");
        }
    }

    private void enabled(boolean enabled) {
        DynamicObjectCollection collection = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        EntryGrid entry = this.getView().getControl("entryentity");
        int[] selectRows = entry.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择一条记录。", "ViewAnalysisListPlugin_4", "epm-epml-formplugin"));
            return;
        }
        // Each selected task is loaded by id and saved with the new depstatus; rows whose task is
        // not found are skipped silently.
        for (int selectRow : selectRows) {
            String id = collection.get(selectRow).getString("id");
            EPDM_UNDM_TASK storageScheme = IntegratedModeUtils.getStorageSchemeById(IDUtils.toLong(id));
            if (storageScheme != null) {
                storageScheme.setDepstatus(enabled ? "3" : "0");
                IntegratedModeUtils.saveOrUpdateByLinkedModeId(storageScheme);
            }
        }
        // The success message is shown whether or not any task was actually updated.
        String msg = enabled ? ResManager.loadKDString("启用成功。", "IntegratedModeStorageSchemeTaskListPlugin_2", "epm-epml-formplugin") : ResManager.loadKDString("禁用成功。", "IntegratedModeStorageSchemeTaskListPlugin_3", "epm-epml-formplugin");
        this.getView().showSuccessNotification(msg);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        // initEntry reads the focus from the tree state, so the grid follows the newly clicked
        // catalog node.
        this.initEntry();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("epdm_im_var_ps_run".equals(actionId)) {
            // Refreshes only when the run form returns Boolean true; null, false or other types do
            // nothing.
            if (closedCallBackEvent.getReturnData() != null && closedCallBackEvent.getReturnData() instanceof Boolean && (Boolean) closedCallBackEvent.getReturnData()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "IntegratedModeStorageSchemeTaskListPlugin_1", "epm-epml-formplugin"));
                this.initEntry();
            }
        } else if ("epdm_dm_storage_scheme".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            // Return data equal to StorageSchemeConfigStatusEnum.A's code shows the enabled
            // message, any other value the saved message; the grid is not reloaded here.
            String msg = StorageSchemeConfigStatusEnum.A.getCode().equals(closedCallBackEvent.getReturnData()) ? ResManager.loadKDString("启用成功。", "IntegratedModeDesignPlugin_7", "epm-epml-formplugin") : ResManager.loadKDString("保存成功。", "IntegratedModeDesignPlugin_8", "epm-epml-formplugin");
            this.getView().showSuccessNotification(msg);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        DynamicObjectCollection collection = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObject selectedRow = collection.get(rowIndex);
        // The task is re-read by id so the link uses current stored data; if the task no longer
        // exists the click does nothing.
        Long taskId = selectedRow.getLong("id");
        EPDM_UNDM_TASK storageSchemeById = IntegratedModeUtils.getStorageSchemeById(taskId);
        if (storageSchemeById == null) {
            return;
        }
        // 一体化模式-模型设计
        if ("data_model_number".equals(hyperLinkClickEvent.getFieldName())) {
            // Passes null and the task's linked model id to IntegratedModeUtils.openForm.
            IntegratedModeUtils.openForm(this, null, storageSchemeById.getLinkmodelid());
        } else if ("number".equals(hyperLinkClickEvent.getFieldName())) {
            // 一体化模式-存储方案
            this.getView().getFormShowParameter().getCustomParams().put("datamodel", storageSchemeById.getLinkmodelid());
            // storageScheme receives this plugin after the linked model id has been stored under
            // "datamodel" in the custom parameters.
            IntegratedModeHelper.get().storageScheme(this);
        }
    }
}
