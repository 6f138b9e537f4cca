/*
 * Deploys an integrated model designed in the EMR app. It sends the design and its ids to EMR's
 * union-model service, and only after EMR accepts it does it store the design in the local storage
 * scheme, report success and deploy the design.
 */
package kd.epm.epdm.business.integratedmode;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.business.integratedmode.IntegratedModeDeployManageHelper;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.integratedmode.EPDM_UNDM_TASK;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;

/** Deploy of an integrated model created in the EMR app: the design goes to the EMR union model. */
public final class EmrIntegratedModelUtils {

    private EmrIntegratedModelUtils() {
    }

    public static void saveToEmr(IFormView view, UiData data, Long modelId, Long domainId, String catalog, Long dataModelId) {
        Map<String, Object> map = new HashMap<>(16);
        // The design's business model id becomes the id of the union model.
        map.put("id", IDUtils.toLong2(data.getBizModelId()));
        map.put("number", data.getNumber());
        map.put("name", data.getName());
        map.put("modelId", modelId);
        map.put("domainId", domainId);
        map.put("dmCatalogId", catalog);
        map.put("dataModelId", dataModelId);
        // The whole design goes along as JSON text.
        map.put("content", JSONUtils.toString(data));
        EpbsOperationResult res = (EpbsOperationResult) DispatchServiceHelper.invokeBizService(
                AppTypeEnum.EMR.getColudNum(), AppTypeEnum.EMR.getAppNum(), "DataModelService", "saveUnionDataModel",
                new Object[]{map});
        // A failure (or no answer) shows EMR's message, or an empty one, and returns before
        // anything local changes, so the local scheme and the deployment stay as they were.
        if (res == null || !res.isSuccess()) {
            view.showErrorNotification(res == null ? "" : res.getMsg());
            return;
        }
        // The storage scheme is looked up by the model id as text; the design saved in it is the
        // same JSON sent to EMR.
        EPDM_UNDM_TASK task = IntegratedModeUtils.getStorageScheme(dataModelId + "");
        task.setContent(JSONUtils.toString(data));
        IntegratedModeUtils.saveOrUpdateByLinkedModeId(task);
        view.showSuccessNotification(ResManager.loadKDString("执行成功。", "EmrIntegratedModelUtils_1", "epm-epml-business"));
        // Deployment runs last, after the local scheme holds the new design.
        IntegratedModeDeployManageHelper.deploy(data);
    }
}
