/*
 * Backs a small form that creates an empty-entry ETL task. The org structure plan comes from the
 * opener's custom parameter. Clicking OK validates the entered number, asks the elimination
 * service to create the task for the opener's scenario, and returns the new id to the parent
 * before closing. The id is returned under the key pkid, which is the key the task list reads when
 * its task type is 0.
 */
package kd.epm.epdm.formplugin.check.elim;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.check.servicehelper.CheckElimServiceHelper;

public class CheckElimEltTaskBaseInfoPlugin extends AbstractBaseListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Prefills the plan from the opener's custom parameter so that btnok later reads it back
        // as orgstructplan_id.
        this.getModel().setValue("orgstructplan", this.getFormCustomParam("orgstructplan"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final String eventKey = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(eventKey)) {
            this.btnok();
        }
    }

    /**
     * Stops at the first failure, either an invalid number or a failed create whose message is
     * shown in a tip, and leaves the form open so the user can correct and retry.
     */
    private void btnok() {
        final String number = (String) this.getModel().getValue("number");
        if (!this.validityNumber(number)) {
            return;
        }
        final Long scenarioId = (Long) this.getFormCustomParam("scenarioId");
        Long orgstructplanId = (Long) this.getModel().getValue("orgstructplan_id");
        final EPDMDataResponse<Long> result = CheckElimServiceHelper.createEmptyEntryEtlTask(scenarioId, orgstructplanId, number,
                this.getModel().getValue("name"));
        if (!result.isSuccess()) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("采集任务创建失败，失败原因为：%s。",
                    "CheckElimEltTaskBaseInfoPlugin_1", "epm-epml-formplugin", new Object[0]), result.getMessage()));
            return;
        }
        // Only a successful create returns data, so the parent's close callback gets a non-null
        // map only from this path.
        this.getView().returnDataToParent(MapInitHelper.ofMap("pkid", result.getData()));
        this.getView().close();
    }

    /**
     * Checks uniqueness in epdm_etl_task before the number rule, so a duplicate is reported as an
     * error and the rule message is never shown for it.
     */
    private boolean validityNumber(final String number) {
        if (QueryServiceHelper.exists("epdm_etl_task", new QFBuilder("number", "=", number).toArray())) {
            this.getView()
                    .showErrorNotification(String.format(ResManager.loadKDString("任务编码%s已经存在。", "CheckElimEltTaskBaseInfoPlugin_2",
                            "epm-epml-formplugin", new Object[0]), number));
            return false;
        }
        if (!NumberRuleUtils.checkNumber(number)) {
            this.getView().showTipNotification(NumberRuleUtils.getMessage());
            return false;
        }
        return true;
    }

}
