/*
 * Runs the deploy operation for a single ETL task opened in its edit form. beforeAction first
 * calls ResEditorUtil.buildResModel for the selected target data model, unless the target has
 * multiple data sources or is a preset ClickHouse model. action then deploys only the first task,
 * and only if it is enabled and its status is "to be deployed". On success the task is added to
 * the updated objects; otherwise the result gets a message and is marked failed. afterExecute then
 * refreshes the form and clears its changed flag.
 */
package kd.epm.epdm.formplugin.etl.operation;

import java.util.Collections;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epdm.business.datamodel.helper.ResEditorUtil;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.formplugin.etl.util.DataQueryUtil;

public class EltTaskDeploy4EditOp extends EltTaskDeployOp {

    @Override
    protected void beforeAction(final OperationAgs operationAgs) {
        super.beforeAction(operationAgs);
        final IFormView formView = operationAgs.getFormView();
        if (formView != null) {
            final IDataModel dataModel = formView.getModel();
            final DynamicObject linktar = (DynamicObject) dataModel.getValue("linktar");
            final DynamicObject tarModel = (DynamicObject) dataModel.getValue("datamodetar");
            // Both the target link and the target data model must be picked; if either is empty,
            // nothing is built.
            if (tarModel != null && linktar != null) {
                if (EPDMETLTaskHelper.isMultiDsTarget(dataModel)) {
                    return;
                }
                final Long datamodelId = tarModel.getLong("id");
                String tarNum = tarModel.getString("number");
                final Long catalogId = tarModel.getLong("catalog.id");
                DataModelPresetEnum presetEnum = DataModelPresetEnum.getDataModelPreset(datamodelId);
                // The resource model is built unless all three hold: the link is ClickHouse, the
                // model id maps to a preset, and that preset's ref entity id passes
                // IDUtils.isNotNull.
                if(!(EPDMConstant.isClickHouse(linktar))|| null==presetEnum || (!IDUtils.isNotNull(presetEnum.getRefEntityId()))) {
                    // For ClickHouse the part before the first "@" is kept and lower-cased, so
                    // "Sales@X" becomes "sales"; other links use the number unchanged.
                    tarNum = (EPDMConstant.isClickHouse(linktar)) ? tarNum.split("@")[0].toLowerCase(Locale.ROOT) : tarNum;
                    ResEditorUtil.buildResModel(linktar, Collections.singletonList(tarNum), catalogId);
                }
            }
        }
    }

    @Override
    protected void action(final OperationAgs operationAgs) {
        final DynamicObject[] objects = operationAgs.getObjects();
        String errorMes = null;
        if (objects != null && objects.length > 0 && objects[0] != null) {
            // If an earlier step already marked the result failed, the task is left untouched and
            // no message is added here.
            if (!getResult().isSuccess()) {
                return;
            }
            final DynamicObject task = objects[0];
            // The disabled check runs before the status check, so a disabled task is rejected
            // whatever its status is.
            if (ETLStatusEnum.Disabled.getNumber().equals(task.getString("usable"))) {
                errorMes = ResManager.loadKDString("禁用任务不允许部署，请启用任务后再操作。", "AbstractEtlListPlugin_8", "epm-epml-formplugin");
            } else {
                if (ETLStatusEnum.ToBeDeployed.getNumber().equals(task.getString("status"))) {
                    // 5 is passed as the retry argument; a null return is the only signal of
                    // failure used here.
                    final DynamicObject iscxTask = DataQueryUtil.deployOneWithRetry(task, ETLStatusEnum.Deployed, new IscxService(), 5);
                    if (null == iscxTask) {
                        errorMes = ResManager.loadKDString("部署失败，请稍后再试。", "EltTaskDeploy4EditOp_1", "epm-epml-formplugin");
                    }
                } else {
                    final ETLStatusEnum etlStatusEnum = ETLStatusEnum.getByNumber(task.getString("status"));
                    // A status code that ETLStatusEnum cannot map is shown as "Unknown" in the
                    // message.
                    final String statusName = null == etlStatusEnum ? "Unknown" : etlStatusEnum.getName();
                    errorMes = ResManager.loadKDString("当前任务状态为%s，不满足部署条件。", "EltTaskDeploy4EditOp_2", "epm-epml-formplugin", new Object[]{statusName});
                }
            }
            if (errorMes != null) {
                this.getResult().setMessage(errorMes);
                this.getResult().setSuccess(false);
            } else {
                // The task is listed as updated only when no error message was set.
                this.getResult().getUpdatedObjs().add(task);
            }
        }
    }

    @Override
    public void afterAction(final OperationAgs operationAgs) {
        super.afterAction(operationAgs);

    }

    @Override
    protected void afterExecute() {
        super.afterExecute();
        final OperationResult result = this.getResult();
        if (result != null && result.getFormView() != null) {
            final IFormView formView = result.getFormView();
            formView.invokeOperation("refresh");
            // Runs after the refresh, so the reloaded values count as unchanged.
            formView.getModel().setDataChanged(false);
        }
    }

}
