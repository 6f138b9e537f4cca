/*
 * Configures data collection for an elimination check, on top of the inherited collection config
 * form. When a new form opens, it fills the "process" combo with the process members of the org
 * structure plan passed in by the caller and selects the first one. The collection task picker is
 * limited to tasks of the scenario's elimination data model that target entries and the plan's
 * model. getEntryParam then adds the chosen process to the inherited entry parameters and refuses
 * an empty one.
 */
package kd.epm.epdm.formplugin.check.elim;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.check.factory.CheckCommonFactory;
import kd.epm.epdm.business.check.model.ddl.IFormRouteBean;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.check.servicehelper.OrgStructPlanHelper;
import kd.epm.epdm.business.check.util.CheckDBUtil;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.formplugin.check.record.CheckCollectionConfigPlugin;

public class ElimCollectionConfigPlugin  extends CheckCollectionConfigPlugin {

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        // The plan id comes from the custom param "orgstructplan" set by whoever opened the form;
        // the plan's app type decides which service answers the process member query.
        Long orgStructPlanId = (Long) this.getView().getFormShowParameter().getCustomParam("orgstructplan");
        OrgStructPlan orgStruct = OrgStructPlanHelper.getOrgStruct(orgStructPlanId);
        // The member query is built from the plan alone; the three other criteria are passed as
        // null.
        List<String> processMembers = CheckCommonFactory.getMsService(orgStruct.getAppType())
                .invokeQueryProcssMember(OrgStructPlanHelper.buildQueryMemberDTO(orgStruct,null,null,null));
        // With no members, the combo keeps whatever items it already had and no default value is
        // set.
        if(processMembers==null || processMembers.isEmpty()){
            return;
        }
        ((ComboEdit)getControl("process")).setComboItems(processMembers.stream()
                .map(p->new ComboItem(new LocaleString(p),p))
                .collect(Collectors.toList()));
        // Preselecting the first member means getEntryParam will not reject the process unless the
        // user clears it.
        getModel().setValue("process",processMembers.get(0));

    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt ){
        String name = evt.getProperty().getName();
        if("collectiontask".equals(name)){
            List<QFilter> customQFilters = evt.getCustomQFilters();

            // Both the scenario id and the plan id are read from the form's custom params.
            long checkScenario = (long) this.getView().getFormShowParameter().getCustomParam("scene");
            long orgStructPlanId = (long) this.getView().getFormShowParameter().getCustomParam("orgstructplan");
            SceneRouteBean sceneRouteBean = CheckSceneServiceHelper.loadSceneRoute(checkScenario);
            SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(checkScenario);
            IFormRouteBean elimRouteBean = CheckDBUtil.searchFormRouteBean(sceneRouteBean, CheckMainModelTypeEnum.ELIMINATE);
            // The plan id passed to the form wins; the scenario's own plan is used only when
            // IDUtils treats the passed id as null.
            OrgStructPlan orgStructPlan = OrgStructPlanHelper.getOrgStruct(
                                            IDUtils.isNotNull(orgStructPlanId)
                                            ?orgStructPlanId
                                            :sceneInfo.getOrgStructPlan()
                            );

            // Tasks must have a data model source equal to the resource main id that
            // DataModelPresetHelper maps from the elimination route's data model id.
            customQFilters.add(new QFilter("datamodesrc","=",
                    DataModelPresetHelper.getDataModelResMainIdMap(Collections.singleton(elimRouteBean.getDataModelId()))
                            .get(elimRouteBean.getDataModelId())));
            customQFilters.add(new QFilter("tartype","=","entries"));
            // Without a plan, a condition that can never hold is added, so the picker shows no
            // tasks rather than every entries task of the model.
            if(orgStructPlan ==null){
                customQFilters.add(new QFilter("1","=",2));
            }else{
                customQFilters.add(new QFilter("modeltar","=",orgStructPlan.getModelId()));
            }
        }
    }
    @Override
    protected Map<String, Object> getEntryParam() {
        Map<String, Object> mustInputParamVal = super.getEntryParam();
        Object process = this.getModel().getValue("process");
        // D.s turns the combo value into a string. An empty value stops the flow with a business
        // exception whose localized text says the push process parameter must not be empty.
        if (StringUtils.isEmpty(D.s(process))) {
            throw new KDBizException(ResManager.loadKDString("推送过程：参数赋值不能为空。",
                    "ElimCollectionConfigPlugin_1", "epm-epml-formplugin", new Object[0]));
        }
        // The process is added to the same map the parent built, so the parent's required values
        // travel with it.
        mustInputParamVal.put("process",process);
        return mustInputParamVal;
    }
}
