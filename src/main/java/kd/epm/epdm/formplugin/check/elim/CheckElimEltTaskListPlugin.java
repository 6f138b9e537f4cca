/*
 * Drives the ETL task list for a check scenario. The chosen scenario, task type and org structure
 * plan decide which tasks setFilter lets through, and a change to any of them refreshes the list.
 * Adding goes from afterDoOperation to itemClickAdd, which opens one of two modal forms depending
 * on task type. Both forms use the btn_add callback, after which closedCallBack opens the new task
 * in its editor and refreshes the list. Without a scenario the list shows nothing and adding is
 * refused.
 */
package kd.epm.epdm.formplugin.check.elim;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epdm.business.check.model.ddl.IFormRouteBean;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.model.scene.SceneF7ParamContext;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.check.servicehelper.OrgStructPlanHelper;
import kd.epm.epdm.business.check.util.CheckDBUtil;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.formplugin.etl.EtlTaskListPlugin;

public class CheckElimEltTaskListPlugin extends EtlTaskListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        this.getBillList().addSetFilterListener(this::setFilter);
    }

    /**
     * The model sign is the checkscenario field key, the same key that getScenario and
     * afterChangeUserMemoryKey read.
     */
    public String getModelSign() {
        return "checkscenario";
    }

    @Override
    public UserMemoryBean initUserMemoryBean() {
        UserMemoryBean bean = super.initUserMemoryBean();
        // Only orgstructplan is kept as a remembered F7 field, set as a single-element immutable
        // list.
        bean.getProp().setF7Fields(Collections.singletonList("orgstructplan"));
        return bean;
    }

    protected F7ParamContext getModelF7Param() {
        return new SceneF7ParamContext();
    }

    /**
     * Either remembered key only triggers a refresh, which re-runs setFilter with the new value;
     * other keys do nothing here.
     */
    public void afterChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
        if ("checkscenario".equals(curNode.getControlKey())) {
            this.getBillList().refresh();
        } else if ("orgstructplan".equals(curNode.getControlKey())) {
            this.getBillList().refresh();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getBillList().refresh();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[] {"toolbarap"});
        this.getBillList().addSetFilterListener(this::setFilter);
        EpbsControlUtils.addF7SelectListener(this.getView(), this,
                new String[] {"checkscenario", "orgstructplan"});
    }

    /**
     * Clears the selection before refreshing so rows picked under the old filter are not kept once
     * the new filter applies.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        this.getBillList().clearSelection();
        this.getBillList().refresh();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void setFilter(final SetFilterEvent e) {
        super.setFilter(e);
        Pair<Long, String> checkScenario = this.getScenario();
        if (checkScenario == null) {
            // 1 = 0 never holds, so with no scenario the list is empty.
            e.getQFilters().add(new QFilter("1", "=", 0));
            return;
        }
        final SceneRouteBean sceneRouteBean = CheckSceneServiceHelper.loadSceneRoute(checkScenario.p1);
        // String.valueOf turns a null task type into "null", which falls into the else branch like
        // any value other than 1.
        final String tasktype = String.valueOf(this.getModel().getValue("tasktype"));
        if ("1".equals(tasktype)) {
            final IFormRouteBean elimRouteBean = CheckDBUtil.searchFormRouteBean(sceneRouteBean, CheckMainModelTypeEnum.VOURCHER);
            // Compares against the main id that getDataModelResMainIdMap gives for the route's
            // data model id, not against that id itself.
            e.getQFilters().add(new QFilter("datamodetar", "=",
                    DataModelPresetHelper.getDataModelResMainIdMap(Collections.singleton(elimRouteBean.getDataModelId()))
                            .get(elimRouteBean.getDataModelId())));
        } else {
            final SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(checkScenario.p1);
            final IFormRouteBean elimRouteBean = CheckDBUtil.searchFormRouteBean(sceneRouteBean, CheckMainModelTypeEnum.ELIMINATE);
            final long orgStructPlanId = IDUtils.toLong2(this.getModel().getValue("orgstructplan_id"));
            // The plan picked on the list wins, and when none is picked the scenario's own org
            // structure plan is used instead.
            OrgStructPlan orgStructPlan = OrgStructPlanHelper.getOrgStruct(IDUtils.isNotNull(orgStructPlanId) ? orgStructPlanId : sceneInfo.getOrgStructPlan());
            e.getQFilters().add(new QFilter("datamodesrc", "=",
                    DataModelPresetHelper.getDataModelResMainIdMap(Collections.singleton(elimRouteBean.getDataModelId()))
                            .get(elimRouteBean.getDataModelId())));
            e.getQFilters().add(new QFilter("tartype", "=", "entries"));
            if (orgStructPlan == null) {
                // 1 = 2 never holds, so a plan that cannot be loaded empties the list instead of
                // just dropping the model filter.
                e.getQFilters().add(new QFilter("1", "=", 2));
            } else {
                e.getQFilters().add(new QFilter("modeltar", "=", orgStructPlan.getModelId()));
            }
        }
    }

    /**
     * Task type 0 opens epml_etltaskbaseinfo with the scenario and plan ids as custom parameters.
     * Any other type opens epdm_etl_info in new mode with datamodetar preset to the voucher
     * model's main id, the same value setFilter uses for type 1.
     */
    private void itemClickAdd() {
        Pair<Long, String> checkScenario = this.getScenario();
        if (checkScenario == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择情景。", "CheckElimEltTaskListPlugin_3", "epm-epml-formplugin", new Object[0]));
            return;
        }
        if ("0".equals(String.valueOf(this.getModel().getValue("tasktype")))) {
            final FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCustomParam("scenarioId", this.getScenario().p1);
            formShowParameter.setCustomParam("orgstructplan", IDUtils.toLong2(this.getModel().getValue("orgstructplan_id")));
            formShowParameter.setFormId("epml_etltaskbaseinfo");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The btn_add action id is what closedCallBack matches to open the created task.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_add"));
            this.getView().showForm(formShowParameter);
        } else {
            final FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.setFormId("epdm_etl_info");
            formShowParameter.setCustomParam("id", null);
            formShowParameter.setCustomParam("actType", "new");
            formShowParameter.setCustomParam("ischecklist", true);
            final SceneRouteBean sceneRouteBean = CheckSceneServiceHelper.loadSceneRoute(checkScenario.p1);
            final IFormRouteBean elimRouteBean = CheckDBUtil.searchFormRouteBean(sceneRouteBean, CheckMainModelTypeEnum.VOURCHER);
            formShowParameter.setCustomParam("datamodetar", DataModelPresetHelper
                    .getDataModelResMainIdMap(Collections.singleton(elimRouteBean.getDataModelId())).get(elimRouteBean.getDataModelId()));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_add"));
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Opens the editor for one task with the page id set to the list's page id followed by the
     * task id, so each task gets its own page, e.g. list page P and task 42 give P42.
     */
    private void openETLTaskForm(final Object focusRowPkId) {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), this.getBizAppId());
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId("epdm_etl_task");
        formShowParameter.setPkId(focusRowPkId);
        formShowParameter.setPageId(this.getView().getPageId() + focusRowPkId);
        formShowParameter.setCustomParam("id", focusRowPkId);
        formShowParameter.setCustomParam("actType", "edit");
        formShowParameter.setHasRight(true);
        EPDMETLTaskHelper.upgradeVcId(IDUtils.toLong2(focusRowPkId));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("btnadd".equals(operateKey)) {
            itemClickAdd();
        } else {
            super.afterDoOperation(args);
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String key = closedCallBackEvent.getActionId();
        final Object backData = closedCallBackEvent.getReturnData();
        // A dialog closed without returning data gives null, which skips both the editor and the
        // refresh.
        if ("btn_add".equals(key) && backData != null) {
            if ("0".equals(String.valueOf(this.getModel().getValue("tasktype")))) {
                // The base-info form returns its id under pkid, while the epdm_etl_info result is
                // read under id; the task type at close time picks the key.
                this.openETLTaskForm(((Map) backData).get("pkid"));
            } else {
                this.openETLTaskForm(((Map) backData).get("id"));
            }
            this.getBillList().refresh();
        }
    }

    /**
     * Returns the selected scenario's id and number, or null when none is chosen, and callers
     * treat null as no scenario.
     */
    protected Pair<Long, String> getScenario() {
        DynamicObject checkscenario = (DynamicObject) this.getModel().getValue("checkscenario");
        if (checkscenario != null) {
            return Pair.onePair(checkscenario.getLong("id"), checkscenario.getString("number"));
        }
        return null;
    }
}
