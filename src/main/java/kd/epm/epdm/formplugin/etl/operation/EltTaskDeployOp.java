/*
 * Deploys the selected ETL tasks. execute() runs beforeAction, action and afterAction in that
 * order on a shared OperationResult, then always reports through afterExecute. action deploys only
 * enabled tasks in the ToBeDeployed state, and collects the ones that succeed. afterAction saves
 * the collected tasks in one call.
 */
package kd.epm.epdm.formplugin.etl.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.formplugin.etl.util.DataQueryUtil;

/**
 * Deploys the ETL tasks to the integration service: each enabled task in ToBeDeployed becomes Deployed.
 */
public class EltTaskDeployOp {
    private final OperationResult result = new OperationResult();

    public OperationResult getResult() {
        return result;
    }

    public void execute(OperationAgs operationAgs) {
        result.setFormView(operationAgs.getFormView());
        try {
            // A KDBizException thrown by any step skips the remaining steps, so tasks collected
            // before it are not saved. Other exceptions skip afterExecute as well.
            beforeAction(operationAgs);
            action(operationAgs);
            afterAction(operationAgs);
        } catch (KDBizException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        afterExecute();
    }

    protected void beforeAction(OperationAgs operationAgs) {
    }

    protected void action(OperationAgs operationAgs) {
        IscxService iscxService = new IscxService();
        for (DynamicObject task : operationAgs.getObjects()) {
            String msg = null;
            // The disabled check comes first, so a disabled task gets this message whatever its
            // status.
            if (ETLStatusEnum.Disabled.getNumber().equals(task.getString("usable"))) {
                msg = ResManager.loadKDString("禁用任务不允许部署，请启用任务后再操作。", "AbstractEtlListPlugin_8", "epm-epml-formplugin");
            } else if (!ETLStatusEnum.ToBeDeployed.getNumber().equals(task.getString("status"))) {
                ETLStatusEnum status = ETLStatusEnum.getByNumber(task.getString("status"));
                msg = ResManager.loadKDString("当前任务状态为%s，不满足部署条件。", "EltTaskDeploy4EditOp_2", "epm-epml-formplugin",
                        status == null ? "Unknown" : status.getName());
            } else if (DataQueryUtil.deployOneWithRetry(task, ETLStatusEnum.Deployed, iscxService, 5) == null) {
                msg = ResManager.loadKDString("部署失败，请稍后再试。", "EltTaskDeploy4EditOp_1", "epm-epml-formplugin");
            }
            if (msg == null) {
                result.getUpdatedObjs().add(task);
            } else {
                // Each failure overwrites the message, so only the last failing task's reason is
                // shown, while earlier successes are still saved.
                result.setSuccess(false);
                result.setMessage(msg);
            }
        }
    }

    /**
     * Saves the deployed tasks.
     */
    public void afterAction(OperationAgs operationAgs) {
        if (!result.getUpdatedObjs().isEmpty()) {
            SaveServiceHelper.save(result.getUpdatedObjs().toArray(new DynamicObject[0]));
        }
    }

    /**
     * Tells the user the outcome and refreshes a list.
     */
    protected void afterExecute() {
        IFormView view = result.getFormView();
        // Without a view there is nothing to tell or refresh.
        if (view == null) {
            return;
        }
        if (result.isSuccess()) {
            view.showSuccessNotification(ResManager.loadKDString("部署成功。", "EltTaskDeployOp_1", "epm-epml-formplugin"));
        } else {
            view.showErrorNotification(result.getMessage());
        }
        // Only a list view is refreshed, so it shows the new statuses.
        if (view instanceof ListView) {
            ((ListView) view).refresh();
        }
    }
}
