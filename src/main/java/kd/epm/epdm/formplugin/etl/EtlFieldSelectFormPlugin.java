/*
 * Drives a field-picker dialog. On creation it builds a field tree from one of three custom-param
 * sources, stores it as JSON in the page cache under "LeftTreeNode", and shows it in the tree
 * view. Tree clicks and searches rebuild the entry grid from that cached tree. Grid ticks and
 * removals from the right-hand list keep a LinkedHashSet of full numbers in the page cache under
 * "selectFieldList". Handlers share state only through these two cache entries, reading and
 * writing them on each event. When an operation finishes, the ticked leaf fields are returned to
 * the parent view and the dialog closes.
 */
package kd.epm.epdm.formplugin.etl;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.datamodel.bean.DataModelBean;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.dataperm.DataModelPermHelper;
import kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper;
import kd.epm.epdm.business.integratedmode.DataQueryIMUtils;

/**
 * etl字段选择插件
 */
public class EtlFieldSelectFormPlugin extends AbstractFormPlugin implements F7SelectedListRemoveListener, SelectRowsEventListener, TreeNodeClickListener, SearchEnterListener {

    /**
     * 字段明细分录标识
     */
    private static final String ENTITY = "entryentity";

    /**
     * Key of the F7 selected-list control that shows the chosen fields as "label(fullnumber)"
     * items.
     */
    private static final String SELECTEDLIST = "rightselect";

    /**
     * Routes grid row-selection changes to selectRowsChange and tree clicks to treeNodeClick.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getControl(ENTITY);
        entryGrid.addSelectRowsListener(this);
        TreeView treeView = this.getControl("treeviewap");
        treeView.addTreeNodeClickListener(this);
    }

    /**
     * The single-remove and remove-all listeners both go to RemoveClick, which treats a null event
     * param as clearing the whole selection.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        F7SelectedList selectedList = this.getSelectedListCtrl();
        selectedList.addF7SelectedListRemoveListener(this);
        selectedList.addF7SelectedListRemoveAllListener(this);
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
    }

    private F7SelectedList getSelectedListCtrl(){
        return getControl(SELECTEDLIST);
    }

    /**
     * Field sources are tried in this order: the data model given by resourceId, then a ready
     * fieldList, then fieldJsonArray. If none yields fields, fillData never runs, no tree is
     * cached, and later handlers see only an empty root.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object datamodelId = this.getView().getFormShowParameter().getCustomParam("resourceId");
        // 已选字段集合
        List<String> selectList = (List<String>) this.getView().getFormShowParameter().getCustomParam("selectList");
        // 需要过滤掉的字段
        List<String> filterList = (List<String>) this.getView().getFormShowParameter().getCustomParam("filterList");

        List<Map<String, Object>> fieldList = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("fieldList");
        JSONArray fieldArray = (JSONArray) this.getView().getFormShowParameter().getCustomParam("fieldJsonArray");

        if (datamodelId != null) {
            // 模型中的字段
            List<Map<String, Object>> list = EtlFieldSelectFormPluginHelper.getFieldsByDataModel(D.l(datamodelId), selectList, filterList);

            // Integrated-mode fields are merged into the same list only when the model is a combo
            // model that is not deployed.
            if (IntegratedModeUtils.isCombo(D.l(datamodelId)) && !IntegratedModeUtils.isDeploy(Long.valueOf(D.l(datamodelId)))) {
                //一体化数据模型字段
                DataQueryIMUtils.getFields(D.l(datamodelId), list);
            }

            // 入参中要额外添加的字段集合
            List<Map<String, Object>> appendList = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("appendList");
            // Appended fields are added before the permission filter, so they are filtered like
            // model fields.
            if (CollectionUtils.isNotEmpty(appendList)) {
                list.addAll(appendList);
            }
            // 过滤模型授权字段,对于没有权限的数据,直接过滤掉
            DataModelPermHelper.filterFields(IDUtils.toLong(datamodelId),list);
            // An empty list after filtering skips fillData, so the grid and tree stay empty.
            if(!list.isEmpty()) {
                // 填充数据
                this.fillData(list,datamodelId);
            }
        } else if(CollectionUtils.isNotEmpty(fieldList)){
            // The list is used as given; selectList and filterList are applied only in the model
            // and JSON branches. -1L takes the place of a model id for building the root.
            this.fillData(fieldList,-1L);
        }else if(fieldArray!=null){
            fieldList = EtlFieldSelectFormPluginHelper.parseJSONArray(fieldArray,selectList,filterList,null);
            if(!fieldList.isEmpty()) {
                // 填充数据
                this.fillData(fieldList,-1L);
            }
        }
    }

    /**
     * Pre-ticks the rows for chooseList and fills the right-hand list. updateSelectedList caches
     * the whole set, so entries missing from the tree stay selected but get no visible item.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 初始已选字段
        List<String> chooseList = (List<String>) this.getView().getFormShowParameter().getCustomParam("chooseList");
        if (CollectionUtils.isNotEmpty(chooseList)) {
            LinkedHashSet<String> chooseSet = new LinkedHashSet<>(chooseList);
            // 已存在则勾选
            this.selectRows(chooseSet);

            // 显示到已选中
            this.updateSelectedList(chooseSet);
        }
    }

    /**
     * F7SelectedListRemoveListener
     * 点击移除按钮的事件
     */
    public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent){
        // Starts from the cached selection, because the grid shows only the current tree node or
        // search result.
        LinkedHashSet<String> selectSet = this.getOrCacheSelectSet(null);

        String removeValue = (String)f7SelectedListRemoveEvent.getParam();

        List<Integer> newSelectRows = new ArrayList<>(16);

        EntryGrid entryGrid = this.getControl(ENTITY);

        // Stays 0 when the removed value has no ticked row in the grid, so focus falls on the
        // first row.
        int currentRow = 0;
        if(removeValue!=null){
            IDataModel dataModel = this.getModel();

            // Keeps every ticked grid row except the one whose fullnumber equals the removed
            // value.
            for(int selectRow:entryGrid.getSelectRows()){
                String longNumber = (String)dataModel.getValue("fullnumber",selectRow);
                if(!removeValue.equals(longNumber)) {
                    newSelectRows.add(selectRow);
                }else {
                    currentRow = selectRow;
                }
            }
            // The value is dropped from the set even when its row is not shown in the current grid
            // view.
            selectSet.remove(removeValue);
        }else{
            // A null param clears everything; newSelectRows stays empty, so every grid row is
            // unticked.
            selectSet.clear();
        }

        int[] rowArr = newSelectRows.stream().mapToInt(Integer::intValue).toArray();

        entryGrid.selectRows(rowArr,currentRow);

        // Writes the changed set back, since the set was only a deserialized copy.
        this.getOrCacheSelectSet(selectSet);
    }

    /**
     * SelectRowsEventListener
     */
    public void selectRowsChange(SelectRowsEvent evt) {
        // 通过勾选和取消勾选来变更已选
        LinkedHashSet<String> selectList = this.getOrCacheSelectSet(null);

        // 重新获取列表中选中的数据
        List<Integer> newRows = evt.getNewRows();
        // A set lets each grid row be checked once against the ticked indexes.
        Set<Integer> newRowSet = new HashSet<>(newRows);

        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(ENTITY);
        // Only rows now in the grid change the selection, so choices outside the current view
        // survive. Example: cached {a,b}, grid rows [b,c], new rows {1}: b is removed and c
        // appended, giving {a,c}.
        for(int index = 0; index < entryRows.size(); index++){
            DynamicObject rowObj = entryRows.get(index);
            String fullNumber = rowObj.getString("fullnumber");

            if(!newRowSet.contains(index)){ // 取消勾选
                selectList.remove(fullNumber);
            }else{
                selectList.add(fullNumber);
            }
        }

        // 重新显示已选
        this.updateSelectedList(selectList);
    }

    /**
     * 更新已选
     */
    private void updateSelectedList(LinkedHashSet<String> selectSet){

        // Items follow the tree traversal order, not the set's insertion order.
        List<ValueTextItem> selectValues = new ArrayList<>(selectSet.size());

        TreeNode rootNode = this.getCacheRootTreeNode();
        // The tree is taken from the cache; with no cached tree only the bare root is walked and
        // the list ends up empty.
        rootNode.iterate(20, node -> {
            Map<String, Object> dataMap = (Map<String, Object>)node.getData();
            if(dataMap!=null){
                String fullNumber = (String)dataMap.get("fullnumber");
                if(selectSet.contains(fullNumber)){ // 已选中的字段

                    String fullLabel = (String)dataMap.get("fulllabel");
                    if(StringUtils.isEmpty(fullLabel)){
                        fullLabel = (String)dataMap.get("label");
                    }
                    // Example: fulllabel "Amount" and fullnumber "t.amt" give "Amount(t.amt)".
                    // Label is the fallback when fulllabel is empty.
                    String name = fullLabel+"("+fullNumber+")";

                    // 更新已选
                    ValueTextItem item = new ValueTextItem(fullNumber,name);
                    selectValues.add(item);
                }
            }
        });

        // Replaces all items rather than merging, so the list always mirrors the set.
        this.getSelectedListCtrl().removeAllItems();
        this.getSelectedListCtrl().addItems(selectValues);

        // Caches the full set, including values that produced no item.
        this.getOrCacheSelectSet(selectSet);
    }


    /**
     * 填充字段数据
     */
    private void fillData(List<Map<String, Object>> dataList,Object dataModelId) {

        TreeNode rootNode = this.buildTreeNode(dataList,dataModelId);

        // The cache must be written before the click below, because treeNodeClick and the other
        // handlers rebuild the tree from this entry.
        this.getPageCache().put("LeftTreeNode", SerializationUtils.toJsonString(rootNode));

        TreeView treeView = this.getControl("treeviewap");
        treeView.addNode(rootNode);
        treeView.expand(rootNode.getId());
        // Clicking root fills the grid with root's children, or with every field in show-all
        // layout.
        treeView.treeNodeClick(null,rootNode.getId());
        treeView.focusNode(rootNode);// 默认选中根节点
    }

    /**
     * 构造字段树
     */
    private TreeNode buildTreeNode(List<Map<String, Object>> dataList,Object dataModelId){
        // The root is named after the data model when the id is usable and the model exists;
        // otherwise a localized default name is used.
        String leftTreeRootName = null;

        // 数据模型树获取根节点,自定义树的根节点动态取
        if(IDUtils.isNotEmptyLong(D.l(dataModelId))) {
            DataModelBean dataModel = DataModelServiceHelper.get().getDataModel(dataModelId);
            if(dataModel!=null) {
                leftTreeRootName = dataModel.getName();
            }
        }
        if(leftTreeRootName==null){
            leftTreeRootName = ResManager.loadKDString("全部", "EtlFieldSelectFormPlugin_2", "epm-epml-formplugin", new Object[0]);
        }
        TreeNode rootNode = new TreeNode();
        rootNode.setText(leftTreeRootName);
        rootNode.setId("root");

        String id;
        // Nodes are keyed by Long id, and root sits under key 0, so fields whose pid is 0 hang
        // directly under root. Insertion order keeps children in input order. A field with id 0
        // would replace root in this map.
        Map<Long, TreeNode> nodeMap = new LinkedHashMap<>(16);
        nodeMap.put(0L,rootNode);
        for (Map<String, Object> map : dataList) {
            id = D.s(map.get("id"));

            TreeNode node = new TreeNode();
            node.setText(D.s(map.get("label")));
            node.setId(id);

            // Fills fulllabel in the caller's own map, so search, the selected list and the
            // returned label can rely on it.
            if(map.get("fulllabel")==null){
                map.put("fulllabel",map.get("label"));
            }

            node.setData(map);

            // A repeated id overwrites the earlier node, which then never enters the tree.
            nodeMap.put(D.l(map.get("id")),node);
        }

        // Linking runs as a second pass so a child may come before its parent in the input. Nodes
        // whose pid matches no id are never attached and do not appear.
        nodeMap.values().forEach(treeNode -> {
            Map<String,Object> data = (Map<String,Object>)treeNode.getData();
            if(data!=null) {
                Long pid = D.l(data.get("pid"));
                TreeNode parentNode = nodeMap.get(pid);
                if(parentNode!=null) {
                    treeNode.setParentid(parentNode.getId());
                    parentNode.addChild(treeNode);
                }
            }
        });

        return rootNode;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        // Only the first change-set entry is read; it is enough for the single-valued layout
        // field.
        Object newValue = e.getChangeSet()[0].getNewValue();

        if ("layout".equals(name)) {
            // Show-all mode is on when true.
            boolean showTree = (Boolean)newValue;
            this.updateLayout(showTree);
        }
    }

    /**
     * 更改布局
     */
    private void updateLayout(boolean showTree){
        // In show-all mode the tree panel is hidden, because the grid then lists every field flat.
        this.getView().setVisible(!showTree, new String[]{"treepanel"});

        TreeView treeView = this.getControl("treeviewap");
        // A synthetic click on root refreshes the grid for the new layout.
        TreeNodeEvent treeNodeEvent = new TreeNodeEvent(treeView,null,"root");
        this.treeNodeClick(treeNodeEvent);
    }

    /**
     * 选中字段
     */
    private void selectRows(LinkedHashSet<String> chooseFieldSet){

        // Matches grid rows by fullnumber against the given set. It only adds ticks and never
        // clears ticks on other rows.
        DynamicObjectCollection fieldEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTITY);

        List<Integer> selectRowList = new ArrayList<>(10);
        for(int i = 0; i < fieldEntity.size(); i++){
            DynamicObject field = fieldEntity.get(i);
            String fullNumber = field.getString("fullnumber");

            if(chooseFieldSet.contains(fullNumber)){ // 已选中的字段
                selectRowList.add(i);
            }
        }

        if(!selectRowList.isEmpty()){
            EntryGrid grid = (EntryGrid) this.getView().getControl(ENTITY);
            int[] selectRows = new int[selectRowList.size()];
            for(int i = 0 ; i < selectRowList.size();i++){
                selectRows[i] = selectRowList.get(i);
            }
            // -1 ticks the rows without focusing any of them.
            grid.selectRows(selectRows, -1);
        }
    }

    /**
     * AfterDoOperationListener
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // No operation key is checked, so every operation completed on this form runs the return
        // logic below.
        super.afterDoOperation(afterDoOperationEventArgs);

        LinkedHashSet<String> selectSet = this.getOrCacheSelectSet(null);

        List<Map<String,Object>> data = new ArrayList<>(10);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();

        Map<String, String> srcfieldMap = this.getSrcfieldMap();
        if(!selectSet.isEmpty()) {
            // The cached tree is walked rather than the grid, so selected fields outside the
            // current view are still returned.
            TreeNode rootTreeNode = this.getCacheRootTreeNode();

            rootTreeNode.iterate(20, node -> {
                Map<String, Object> nodeData = (Map<String, Object>) node.getData();
                // Only leaf nodes are returned; a selected node that has children is skipped.
                if (nodeData != null && node.getChildren() == null) {
                    Object fullNumber = nodeData.get("fullnumber");

                    if(selectSet.contains(fullNumber)) {

                        Map<String, Object> field = new HashMap(16);

                        String srcfield = srcfieldMap.get(D.s(nodeData.get("id")));
                        // Fields without a source mapping get an empty string, not null.
                        field.put("srcfield", null != srcfield ? srcfield : "");
                        // Echoes the caller's customData on every returned field so the parent can
                        // tell which call this result answers.
                        if(params.containsKey("customData")){
                            field.put("customData",params.get("customData"));
                        }
                        field.put("fullnumber", fullNumber);
                        // Returns fulllabel, which buildTreeNode fills from label when it is
                        // missing.
                        field.put("label", nodeData.get("fulllabel"));
                        field.put("type", nodeData.get("data_type"));
                        field.put("is_required", nodeData.get("is_required"));

                        data.add(field);
                    }
                }
            });
        }

        // With nothing to return, the dialog stays open and shows a tip.
        if(data.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一个明细字段。", "EtlFieldSelectFormPlugin_1", "epm-epml-formplugin", new Object[0]));
        }else{
            this.getView().returnDataToParent(data);
            this.getView().close();
        }

    }

    /**
     * 通过关联字段获取原始字段
     */
    protected Map<String,String> getSrcfieldMap(){
        // The model's fields are reloaded with null select and filter lists, so every field id
        // gets its srcfield. Without resourceId the map is empty and every returned srcfield is
        // "".
        Object datamodelId = this.getView().getFormShowParameter().getCustomParam("resourceId");
        List<Map<String, Object>> list = datamodelId!=null? EtlFieldSelectFormPluginHelper.getFieldsByDataModel(Long.valueOf(D.l(datamodelId)),null,null):
                Collections.emptyList();
        Map<String,String> srcfieldMap = new HashMap<>(list.size());
        for(Map<String,Object> map : list){
            srcfieldMap.put(D.s(map.get("id")),D.s(map.get("srcfield")));
        }
        return srcfieldMap;
    }

    /**
     * 点击树节点的事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The tree is deserialized from the cache on each click.
        String nodeId = (String)evt.getNodeId();
        TreeNode rootNode = this.getCacheRootTreeNode();
        TreeNode treeNode = rootNode.getTreeNode(nodeId);
        if(treeNode !=null) {
            List<Map<String, Object>> childList = new ArrayList<>(16);

            // Show-all collects every node under the clicked one, skipping root because root has
            // no field data.
            boolean showAll = (boolean)this.getModel().getValue("layout");
            if(showAll){
                treeNode.iterate(20, node -> {
                    if(!"root".equals(node.getId())) {
                        childList.add((Map<String, Object>) node.getData());
                    }
                });
            }else{
                // Otherwise only direct children are listed. A clicked leaf shows itself, and root
                // with no children leaves the grid empty.
                List<TreeNode> children = treeNode.getChildren();
                if(CollectionUtils.isNotEmpty(children)){
                    for(TreeNode child : children) {
                        childList.add((Map<String, Object>) child.getData());
                    }
                }else{
                    if(!"root".equals(nodeId)) {
                        childList.add((Map<String, Object>) treeNode.getData());
                    }
                }
            }
            this.updateEntryData(childList);
        }
    }

    /**
     * 根据数据变更明细表呈现
     */
    private void updateEntryData(List<Map<String, Object>> rowList){
        // The grid is cleared first, so an empty list leaves it empty.
        this.getModel().deleteEntryData(ENTITY);
        if(!rowList.isEmpty()){

            // Rows are created in one batch, then the helper copies the field maps into them by
            // position.
            this.getModel().batchCreateNewEntryRow(ENTITY, rowList.size());
            DynamicObjectCollection fieldEntrys = this.getModel().getEntryEntity(ENTITY);

            EtlFieldSelectFormPluginHelper.fillData(rowList,fieldEntrys);

            this.getView().updateView(ENTITY);

            // 变更了表格，则将所有明细重新选择一次
            this.selectRows( this.getOrCacheSelectSet(null));
        }
    }

    /**
     * Returns an empty node with id "root" when nothing is cached, so callers never get null and
     * find no fields.
     */
    private TreeNode getCacheRootTreeNode(){

        TreeNode treeNode;
        String cacheStr = this.getPageCache().get("LeftTreeNode");
        if(StringUtils.isNotEmpty(cacheStr)){
            treeNode = SerializationUtils.fromJsonString(cacheStr,TreeNode.class);
        }else{
            treeNode = new TreeNode();
            treeNode.setId("root");
        }

        return treeNode;
    }

    /**
     * Null reads the set from the cache, or returns a new empty set. A non-null set is written to
     * the cache and returned unchanged, so callers save after editing their copy.
     */
    private LinkedHashSet<String> getOrCacheSelectSet(LinkedHashSet<String> fieldList){
        if(fieldList==null) {
            String cacheStr = this.getPageCache().get("selectFieldList");
            if(StringUtils.isNotEmpty(cacheStr)){
                // Deserialized as a raw LinkedHashSet, which keeps the order in which full numbers
                // were added.
                fieldList = SerializationUtils.fromJsonString(cacheStr,LinkedHashSet.class);
            }else{
                fieldList = new LinkedHashSet<>(1);
            }
        }else{
            this.getPageCache().put("selectFieldList",SerializationUtils.toJsonString(fieldList));
        }
        return fieldList;
    }

    /**
     * SearchEnterListener
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {

        // Empty text does nothing, so the grid keeps its last content.
        String text = searchEnterEvent.getText();
        // search
        if(StringUtils.isNotEmpty(text)){
            // Matching is a trimmed, case-insensitive substring test on fulllabel or fullnumber.
            // Example: "AMT" matches fullnumber "t.amt_total". The whole tree is searched,
            // whatever node was clicked and whatever the layout.
            String searchText = text.trim().toLowerCase(Locale.ROOT);
            List<Map<String, Object>> matchList = new ArrayList<>(16);

            TreeNode rootNode = this.getCacheRootTreeNode();
            rootNode.iterate(20, node -> {
                Map<String, Object> dataMap = (Map<String, Object>)node.getData();
                if(dataMap!=null) {
                    String fullNumber = (String) dataMap.get("fullnumber");
                    String name = (String) dataMap.get("fulllabel");

                    if ((name!=null && name.toLowerCase(Locale.ROOT).contains(searchText)) ||
                            (fullNumber!=null && fullNumber.toLowerCase(Locale.ROOT).contains(searchText))) {
                        // Group nodes that match are listed too, not only leaves.
                        matchList.add(dataMap);
                    }
                }
            });
            this.updateEntryData(matchList);
        }
    }
}
