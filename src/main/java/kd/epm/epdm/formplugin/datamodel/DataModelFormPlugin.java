/*
 * A list page that pairs a catalog tree on the left with a list of data models, and adds, edits
 * and deletes the catalogs themselves. The tree is built from iscx_catalog records under the EPM
 * root long number, with hidden catalogs left out. A node click stores its id in the page cache,
 * refreshes the list and toggles the sync button, and setFilter narrows the list to the focused
 * node's subtree. The btnnew, btnedit and btndel operations are checked in beforeDoOperation
 * against catalog type, preset status, permissions and existing models, then carried out in
 * afterDoOperation. Closing the catalog form and confirming a delete both invalidate the data
 * model cache and rebuild the tree.
 */
package kd.epm.epdm.formplugin.datamodel;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCacheHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.epdm.CataLogPresetEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.common.constant.EPDMCatalogConstant;
import kd.epm.epdm.common.enums.CatalogTypeEnum;
import kd.epm.epdm.common.util.CatalogUtil;

public class DataModelFormPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener,
        SearchEnterListener, LeftTreeSearch {

    /**
     * Key of the left tree control, read by every method that touches the tree.
     */
    private static final String TREEVIEWAP = "treeviewap";
    /**
     * Page cache key under which treeNodeClick stores the clicked node id; getFocusNodeId falls
     * back to it when the tree state reports no focus.
     */
    protected static String NODE_ID = "nodeId";

    @Override
    public void initialize() {
        super.initialize();
        // Registers this plugin so treeNodeClick runs for user clicks and for the click that
        // initTree triggers on the root.
        TreeView tree = this.getView().getControl(TREEVIEWAP);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The same keys are handled as operation keys in beforeDoOperation and afterDoOperation.
        addClickListeners("btnnew", "btnedit", "btndel");
        Search treeSearch = getView().getControl("searchap");
        // Pressing enter in the search box calls search on this plugin.
        treeSearch.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        formShowParameter.setCustomParam("source", "epm");
        super.afterCreateNewData(e);
        // Passing null keeps the tree's current focus, which is empty on first open, so initTree
        // ends by clicking the root.
        this.getView().setVisible(false, "flex_group");
        initTree(null);
    }

    /**
     * 绑定数据事件
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 初始化左侧树
     *
     * @param focusNodeId 设置树焦点，默认为第一个节点
     */
    private void initTree(String focusNodeId) {
        TreeView tv = this.getView().getControl(TREEVIEWAP);
        // A null argument keeps the existing focus, so a refresh stays on the same node; after a
        // delete the caller passes the parent id to move focus there.
        focusNodeId = focusNodeId == null ? tv.getTreeState().getFocusNodeId() : focusNodeId;
        //过滤掉隐藏的目录
        QFilter qFilter = new QFilter("long_number", "like", EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER + "%");
        qFilter.and(CataLogPresetEnum.hideCatalogFilter());
        DynamicTreeContext context = new DynamicTreeContext("iscx_catalog");
        context.setSelectFields("id,number,name,parent,type,long_number");
        // Sibling nodes appear in ascending priority order.
        context.setOrderby("priority");
        context.setqFilters(qFilter.toArray());
        context.setFocusTreeId(focusNodeId);
        AbstractTreeBuilder treeBuilder = new SimpleDynamicTreeBuilder(context).buildTree(tv);
        // With no focus at all, the root is clicked through the tree so that treeNodeClick sets
        // the cache, list and button for it; otherwise the builder replays the click on the
        // focused node.
        if (focusNodeId == null) {
            TreeNode root = treeBuilder.getRoot();
            tv.treeNodeClick(root.getParentid(), root.getId());
        } else {
            treeBuilder.nodeClick();
        }
    }

    /**
     * 根据节点标识获取树节点
     *
     * @param nodeId 节点id
     */
    protected TreeNode getTreeNode(String nodeId) {
        TreeView tree = this.getView().getControl(TREEVIEWAP);
        // The root comes from the tree cache, so the lookup returns null until the tree has been
        // built; callers treat null as no usable node.
        TreeNode root = AbstractTreeBuilder.getRootWithCache(tree);
        TreeNode treeNode = null;
        if (root != null) {
            treeNode = root.getTreeNode(nodeId);
        }
        return treeNode;
    }

    /**
     * 根据节点标识获取节点数据
     *
     * @param nodeId 节点id
     */
    protected Map<String, Object> getNodeData(String nodeId) {
        Map<String, Object> nodeData = null;
        TreeNode treeNode = getTreeNode(nodeId);
        if (treeNode != null) {
            // Callers read the type, long_number and parent keys from this map.
            nodeData = (Map<String, Object>) treeNode.getData();
        }
        return nodeData;
    }

    /**
     * 获取左侧树当前选择id
     *
     * @return 当前选择id
     */
    protected String getFocusNodeId() {
        TreeView tree = this.getView().getControl(TREEVIEWAP);
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        // Falls back to the id that treeNodeClick wrote to the page cache.
        return StringUtils.isNotEmpty(focusNodeId) ? focusNodeId : getPageCache().get(NODE_ID);
    }

    /**
     * 操作前事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // Only the three catalog buttons are checked here; other operations pass through
        // untouched.
        if (org.apache.commons.lang3.StringUtils.equalsAny(key, "btnnew", "btnedit", "btndel")) {
            // 未选择模型集时，不允许新增、编辑、删除
            //只有选择具体的模型集才能执行新增和删除
            String focusNodeId = getFocusNodeId();
            Map<String, Object> nodeData = getNodeData(focusNodeId);
            boolean isCancel = false;
            if (nodeData != null) {
                String type = (String) nodeData.get("type");
                String long_number = (String) nodeData.get("long_number");
                // 预制模型集,不允许编辑
                boolean isCataLogPreset = null != CataLogPresetEnum.getByLongNumber(long_number);

                // New catalogs may only be created under a System type node; otherwise the message
                // lists the names of all catalogs directly under the EPM root joined by "、", for
                // example two such catalogs A and B give "A、B".
                if ("btnnew".equals(key) && !type.equals(CatalogTypeEnum.System.name())) {
                    QFilter qFilter = new QFilter("parent.number", "=", EPDMCatalogConstant.EPM_ROOT_CATALOG_NUMBER);
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("iscx_catalog", "name", qFilter.toArray());
                    List<String> nameList = (List<String>) dynamicObjects.stream().map(o -> o.getString("name")).collect(Collectors.toList());
                    String nameStr = String.join("、", nameList);
                    getView().showTipNotification(String.format(ResManager.loadKDString("仅支持在%s模型集下新增子模型集，其余模型集不支持新增模型集。", "DataModelFormPlugin_1", "epm-epml-formplugin", new Object[0]), nameStr));
                    args.setCancel(true);
                } else if (org.apache.commons.lang3.StringUtils.equalsAny(key, "btnedit", "btndel")) {
                    // Non-Module or preset catalogs: delete is always cancelled, edit is cancelled
                    // unless the helper allows changing that preset long number. For example a
                    // preset Module catalog the helper allows can be edited but not deleted.
                    if (!type.equals(CatalogTypeEnum.Module.name()) || isCataLogPreset) {
                        isCancel = "btndel".equals(key) || ("btnedit".equals(key) && !DataModelServiceHelper.get().isModifyCatalogPreset(long_number));
                        if (isCancel) {
                            args.setCancel(true);
                            String operate =  "btndel".equals(key) ? OperationTypeEnum.DELETE.getNameString() : ResManager.loadKDString("编辑", "DataModelFormPlugin_8", "epm-epml-formplugin", new Object[0]);
                            getView().showTipNotification(String.format(ResManager.loadKDString("不允许%s预置模型集。", "DataModelFormPlugin_2", "epm-epml-formplugin", new Object[0]), operate));
                        }
                    }
                }
            } else {
                // With no node data, all three buttons are cancelled without a message.
                args.setCancel(true);
            }

            // The permission checks below run even if the operation was already cancelled above.
            String appPkId = AppUtils.getAppPkId(this.getView());
            if ("btnnew".equals(key)) {
                // A missing permission throws KDBizException, which stops the operation and shows
                // the message.
                boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appPkId, "epdm_dm_catalog", "47156aff000000ac");
                if (!permission) {
                    args.setCancel(true);
                    throw new KDBizException(ResManager.loadKDString("无“模型集”的“新增”权限，请联系管理员。", "DataModelFormPlugin_3", "epm-epml-formplugin", new Object[0]));
                }
            } else if ("btndel".equals(key)) {
                // isCancel stays false when the node data was missing or the node is a non-preset
                // Module catalog, so those cases still get the permission and model checks.
                if (!isCancel) {
                    boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appPkId, "epdm_dm_catalog", "4715e1f1000000ac");
                    if (!permission) {
                        args.setCancel(true);
                        throw new KDBizException(ResManager.loadKDString("无“模型集”的“删除”权限，请联系管理员。", "DataModelFormPlugin_4", "epm-epml-formplugin", new Object[0]));
                    }
                    // A catalog referenced by any epdm_dm record cannot be deleted.
                    boolean exists = QueryServiceHelper.exists("epdm_dm", new QFilter[]{new QFilter("catalog", "=", IDUtils.toLong(focusNodeId))});
                    if (exists) {
                        args.setCancel(true);
                        getView().showTipNotification(ResManager.loadKDString("模型集下存在数据数据模型，不能被删除。", "DataModelFormPlugin_5", "epm-epml-formplugin", new Object[0]));
                    }
                }
            }

        }
    }

    /**
     * 在左侧树上新增模型集
     */
    protected void openNewCatalog() {
        String focusNodeId = getFocusNodeId();
        Map<String, Object> param = new HashMap<>(16);
        param.put("type", CatalogTypeEnum.Module.name());
        // The focused node becomes the parent of the new Module catalog; Long.parseLong throws if
        // the id is null or not numeric.
        param.put("parent", Long.parseLong(focusNodeId));
        // The action id "addCatalog" routes the form's close to closedCallBack.
        FormOpener.showForm(this, "epdm_dm_catalog", "", param, "addCatalog");
    }

    /**
     * 删除模型集
     */
    protected void deleteCatalog() {
        String focusNodeId = getFocusNodeId();
        TreeNode nodeData = getTreeNode(focusNodeId);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("delete_card", this);
        // The focused id travels as the confirm's custom value and is read back in
        // confirmCallBack; a blank name is shown if the node is not found.
        getView().showConfirm(String.format(ResManager.loadKDString("确认要删除“%s”吗？", "DataModelFormPlugin_6", "epm-epml-formplugin", new Object[0]), nodeData != null ? nodeData.getText() : " "), "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks, null, focusNodeId);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a Yes answer on the delete_card confirm deletes anything.
        if ("delete_card".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            // 删除模型集
            String customVaule = evt.getCustomVaule();
            // If the catalog no longer exists, the method returns without deleting or refreshing.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(customVaule, "iscx_catalog", "name");
            if (dynamicObject == null) {
                return;
            }
            OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "iscx_catalog", new Object[]{evt.getCustomVaule()}, OperateOption.create());
            // The cache is invalidated whether or not the delete succeeded.
            EpdmDataModelCacheHelper.invalidateModelKeyById();
            if (operationResult.isSuccess()) {
                //记录操作日志
                writeLog(OperationTypeEnum.DELETE, OperationMsgUtil.getSucStatus());
                getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DataModelFormPlugin_7", "epm-epml-formplugin", new Object[0]));
                //刷新左侧树
                TreeView tree = this.getView().getControl(TREEVIEWAP);
                // Focus moves to the deleted node's parent so the rebuilt tree lands on a node
                // that still exists.
                String parentid = (String) tree.getTreeState().getFocusNode().get("parentid");
                initTree(parentid);
            } else {
                // On failure the tree is left as it was and the operation result is shown.
                getView().showOperationResult(operationResult);

            }
        }
    }

    /**
     * 编辑模型集
     */
    protected void openEditCatalog() {
        String focusNodeId = getFocusNodeId();
        Map<String, Object> nodeData = getNodeData(focusNodeId);
        Map<String, Object> param = new HashMap<>(16);
        if (nodeData != null) {
            // The edit form uses the same action id as the new form, so both close paths go
            // through closedCallBack; the catalogId entry is what makes this call an edit.
            param.put("type", nodeData.get("type"));
            param.put("parent", nodeData.get("parent"));
            param.put("catalogId", focusNodeId);
            FormOpener.showForm(this, "epdm_dm_catalog", "", param, "addCatalog");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Closing the form without return data leaves the tree and cache unchanged.
        if ("addCatalog".equals(evt.getActionId()) && evt.getReturnData() != null) {
            EpdmDataModelCacheHelper.invalidateModelKeyById();
            initTree(null);
        }
    }

    /**
     * 设置过滤条件
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The list follows the focused node; treeNodeClick's list refresh reaches this method.
        Map<String, Object> nodeData = getNodeData(getFocusNodeId());
        e.getQFilters();
        if (nodeData != null) {
            // The long number matches the node and every catalog below it. The list therefore shows
            // models of the whole subtree.
            e.addCustomQFilter(CatalogUtil.subtreeFilter("catalog.long_number", nodeData.get("long_number")));
        } else {
            // With no focused node data, the list covers the whole EPM root subtree.
            e.addCustomQFilter(new QFilter("catalog.long_number", "like", EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER + "%"));
        }
        e.addCustomQFilter(DataModelServiceHelper.get().getEPMFilter());
        // Only these five resource types are listed.
        e.addCustomQFilter(new QFilter("type", "in", new String[]{ResourceTypeEnum.DataTable.getNumber(),
                ResourceTypeEnum.DataEntity.getNumber(),
                ResourceTypeEnum.DataView.getNumber(),
                ResourceTypeEnum.DataStruct.getNumber(),
                ResourceTypeEnum.DataComb.getNumber()}));
    }

    /**
     * 树节点单击事件
     *
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The id is stored as a string so getFocusNodeId can fall back to it.
        getPageCache().put(NODE_ID, D.s(evt.getNodeId()));
        BillList billList = (BillList) getControl("billlistap");
        // Clearing the selection keeps rows picked under the previous catalog out of later
        // operations.
        billList.clearSelection();//清除列表的选中行
        billList.refresh();
        showSyncStructButton(D.s(evt.getNodeId()));
    }

    /**
     * 控制同步结构按钮的显示
     *
     * @param clickNodeId
     */
    public void showSyncStructButton(String clickNodeId) {
        // The sync button shows only for these four catalog ids; ids are compared as strings after
        // D.s.
        List<String> syncStructButtonIds = Lists.newArrayList(D.s(CataLogPresetEnum.EPM_CM.getId()), D.s(CataLogPresetEnum.EPM_BGMD.getId()), D.s(EPDMConstant.EMR_CATALOG_ID), D.s(CataLogPresetEnum.EPM_RPT.getId()));
        getView().setVisible((syncStructButtonIds.contains(clickNodeId)), new String[]{"syncstruct"});
    }

    /**
     * 操作后事件
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Refresh rebuilds the tree while keeping the current focus.
        if ("refresh".equals(operateKey)) {
            initTree(null);
        } else if ("frommetadata".equals(operateKey) || "select_type".equals(operateKey) || "reverse".equals(operateKey)) {
            String focusNodeId = getFocusNodeId();
            Map<String, Object> nodeData = getNodeData(focusNodeId);
            // These three operations record the catalog only when the focused node is a Module
            // catalog; for any other node, both the page cache entry and the custom param are
            // removed.
            if (nodeData != null && CatalogTypeEnum.Module.name().equals(nodeData.get("type"))) {
                //节点模型集有效时才记录
                getView().getPageCache().put("catalogId", focusNodeId);
                getView().getFormShowParameter().setCustomParam("catalog", focusNodeId);
            } else {
                //先清除缓存,避免选择旧的模型表
                getView().getPageCache().remove("catalogId");
                //通过标准模型集直接新增要选择模型表，模型表范围会扩大；显示表单之前获取自定义参数
                Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                customParams.remove("catalog");
            }
        } else if ("btnnew".equals(operateKey)) {
            //只有选择具体的模型集才能执行新增和删除
            openNewCatalog();
        } else if ("btndel".equals(operateKey)) {
            //只有选择具体的模型集才能执行新增和删除
            deleteCatalog();
        } else if ("btnedit".equals(operateKey)) {
            openEditCatalog();
        }
    }

    /**
     * 搜索左侧树
     * @param searchEnterEvent
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // The text is trimmed, and blank input leaves the tree unchanged.
        String text = searchEnterEvent.getText().trim();
        if (StringUtils.isEmpty(text)) {
            return;
        }
        TreeView tv = this.getView().getControl(TREEVIEWAP);
        // leftSearch is the LeftTreeSearch method that searches the given tree for the text.
        leftSearch(tv,text);
    }
}
