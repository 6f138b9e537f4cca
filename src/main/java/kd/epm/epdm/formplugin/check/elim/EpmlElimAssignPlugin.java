/*
 * Assigns elimination plans (epml_elinplan), picked in a left catalog tree, to check templates
 * within one check scenario, and removes those assignments again. The list shows epml_elimassign
 * records and follows the tree: each node check calls refreshAssignRecords, which limits the list
 * to the checked plans and to templates the user may read and write. The assign button saves one
 * record for each template row in the "dentity" entry and each checked plan. Unassign asks for
 * confirmation and deletes the selected rows in confirmCallBack. After writing, both paths refresh
 * the list and clear the scenario's elimination assignment cache. The scenario id comes from the
 * form param "checkscenario".
 */
package kd.epm.epdm.formplugin.check.elim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.check.servicehelper.CheckElimServiceHelper;
import kd.epm.epdm.business.dataperm.EpmlBizDataPermHelper;
import kd.epm.epdm.formplugin.check.IAssignTreePage;
import kd.epm.epdm.formplugin.check.model.CheckAssignTreeListContext;

public class EpmlElimAssignPlugin extends AbstractBaseListPlugin implements IAssignTreePage, LeftTreeSearch {

    private static final String SEARCH_BOX="search_box";

    @Override
    public void registerListener(EventObject e) {
        // Enter in the search box runs a tree search with the trimmed text; searchbefore and
        // searchnext then step through its matches.
        super.registerListener(e);
        ((Search) getControl(SEARCH_BOX)).addEnterListener(evt->{leftSearch(getAssignTreeView(), evt.getText().trim());});
        addClickListeners(new String[]{"searchbefore", "searchnext", "btn_unassign"});
        addItemClickListeners(new String[]{"toolbarap"});
        addF7SelectListener(this, new String[]{"checktmpl"});
        getBillList().addSetFilterListener(setFilterEvent->setFilter(setFilterEvent));
        // Re-filtering on every node check keeps the list in step with the current tree selection.
        getAssignTreeView().addTreeNodeCheckListener(evt->refreshAssignRecords());

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tree is built before refreshAssignRecords runs, because the refresh filters by the
        // ids returned from getAssignSelectIds.
        initAssignTree();
        refreshAssignRecords();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if("searchbefore".equals(key)||"searchnext".equals(key)){
            leftSearchNext(getAssignTreeView(), key);
        }else if ("btn_unassign".equals(key)){
            unAssignTmpls();// 反分配
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if("btn_assign".equals(evt.getItemKey())){
            assignTmpls();// 分配
        }
    }
    protected void assignTmpls() {

        // Selected ids are deduplicated and converted to Long, then queried back against
        // epml_elinplan, so any id that is not an existing plan drops out of the list.
        QFBuilder qfBuilder = new QFBuilder("id", "in", getAssignSelectIds().stream().distinct().map(IDUtils::toLong2).collect(Collectors.toList()));
        List<Object> checkedNodeIds = QueryServiceHelper.queryPrimaryKeys("epml_elinplan", qfBuilder.toArray(), null, -1);
        // If no plan survives the query, a tip asks the user to pick an elimination template and
        // nothing is saved.
        if(!CollectionUtils.isNotEmpty(checkedNodeIds)){
            getView().showTipNotification(ResManager.loadKDString( "请选择抵消模板进行分配","EpmlElimAssignPlugin_1","epm-epml-formplugin"));
            return;
        }

        List<DynamicObject> toAssignTmpls = new ArrayList<>(16);
        DynamicObject saveData=null;
        DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection("dentity");
        // This forms the cross product: 3 template rows and 2 checked plans give 6 epml_elimassign
        // records, all saved in one call.
        for (DynamicObject row : entries) {
            for (Object checkedNodeId : checkedNodeIds) {
                saveData = BusinessDataServiceHelper.newDynamicObject("epml_elimassign");
                saveData.set("checkscene", getScenarioId());
                saveData.set("elimplan", checkedNodeId);
                saveData.set("checktmpl", row.getLong("checktmpl.id"));
                toAssignTmpls.add(saveData);
            }
        }
        SaveServiceHelper.save(toAssignTmpls.toArray(new DynamicObject[0]));
        refreshAssignRecords();
        // The entry is cleared after the save, so the same rows are not submitted twice; clearing
        // the cache lets later reads reload the assignments.
        this.getModel().deleteEntryData("dentity");
        CheckElimServiceHelper.clearElimAssignCache(getScenarioId());
    }
    protected void unAssignTmpls(){
        // With no selected list rows, only a tip is shown and no confirmation dialog opens.
        if(CollectionUtils.isEmpty(getBillList().getSelectedRows())){
            getView().showTipNotification(ResManager.loadKDString("请选择要反分配记录的数据行。","EpmlElimAssignPlugin_2","epm-epml-formplugin"));
            return;
        }
        //确认
        this.getView().showConfirm(ResManager.loadKDString("请确认是否反分配。","EpmlElimAssignPlugin_3","epm-epml-formplugin")
                , MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_comfirm", this));
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event ) {
        super.beforeF7Select(event);
        String name = event.getProperty().getName();
        if("checktmpl".equals(name)) {
            // Without a scenario the template picker does not open; otherwise it offers only that
            // scenario's templates the user may read and write.
            if(IDUtils.isNull(getScenarioId())){
                event.setCancel(true);
            }else {
                event.addCustomQFilter(new QFilter("checkscenario","=",getScenarioId()));
                event.addCustomQFilter(EpmlBizDataPermHelper.getQfitler2ReadWrite(getScenarioId(),"epml_checktmpl").qFilter());
             }
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();// 弹窗标识
        // Only a Yes answer deletes, and the keys are read from the list selection at the moment
        // the dialog closes.
        if ("delete_comfirm".equals(callBackId) && MessageBoxResult.Yes == e.getResult()) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("epml_elimassign"),getBillList().getSelectedRows().getPrimaryKeyValues());
            refreshAssignRecords();
            CheckElimServiceHelper.clearElimAssignCache(getScenarioId());
        }
    }

   @Override
    public CheckAssignTreeListContext buildAssignTreeContext(){
        // Preselected records come from the form param "selectedIds". The tree's template nodes
        // are limited to the scenario and to plans the user manages, while the calc filter uses
        // the scenario alone.
        CheckAssignTreeListContext context = IAssignTreePage.super.buildAssignTreeContext();
        context.setSelectRecords((Collection) getFormCustomParam("selectedIds"));
        context.setCalcQFBuilder(new QFBuilder("checkscenario","=",getScenarioId()));
        // 基础模板字段筛选
        QFBuilder tmplQFBuilder = new QFBuilder("checkscenario","=",getScenarioId());
        tmplQFBuilder.add(EpmlBizDataPermHelper.getQfitler2Manager(getScenarioId(),"epml_elinplan").qFilter());
        context.setTmplQFBuilder(tmplQFBuilder);
        return context;
    }

    public void refreshAssignRecords(){
        //只展示有权限的抵消模板内的分配记录
        QFBuilder qfBuilder = new QFBuilder("checkscene", "=", getScenarioId());
        //过滤有权限的规则模板
        qfBuilder.add("checktmpl", "in",
                QueryServiceHelper.queryPrimaryKeys("", "epml_checktmpl",
                        EpmlBizDataPermHelper.getQfitler2ReadWrite(getScenarioId(), "epml_checktmpl").qFilter().toArray(), null, -1));

        // The ids are plans the user may read and write in the scenario, kept only where they are
        // also checked in the tree: permitted {1,2,3} and checked {2,4} give {2}.
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("", getTreeBaseTmplEntityId(),
                EpmlBizDataPermHelper.getQfitler2ReadWrite(getScenarioId(), getTreeBaseTmplEntityId()).qFilter().toArray(), null, -1);
        pkIds.retainAll(getAssignSelectIds().stream().distinct().map(IDUtils::toLong2).collect(Collectors.toList()));
        if(CollectionUtils.isNotEmpty(pkIds)){
            qfBuilder.add("elimplan","in",pkIds);
        }else {
            // When no plan is left, a condition that is never true empties the list instead of
            // showing every assignment in the scenario.
            qfBuilder.add("1", "=", 0);
        }
        getBillList().setFilter(qfBuilder.toFilter());
        getBillList().refresh();
        // The selection is cleared so rows chosen under the old filter cannot be unassigned after
        // it changes.
        getBillList().clearSelection();
    }
    @Override
    public String getTreeBaseCatalogEntityId() {
        return "epml_elimtmplcatalog";
    }

    @Override
    public String getTreeBaseTmplEntityId() {
        return "epml_elinplan";
    }

    @Override
    public TreeView getAssignTreeView() {
        return this.getView().getControl("temcatalogtree");
    }

    protected Long getScenarioId() {
        // IDUtils.toLong2 converts the "checkscenario" custom param, which every filter and cache
        // clear in this class uses.
        return IDUtils.toLong2(getFormCustomParam("checkscenario"));
    }
}
