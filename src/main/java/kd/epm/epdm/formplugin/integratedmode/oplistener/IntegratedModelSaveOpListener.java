/*
 * Saves the integrated model configuration sent by the design view. beforeOp loads the storage
 * scheme for the form's "datamodel" param and checks that variables are not in use, passing any
 * KDBizException message to stopOp. actionOp parses the "data" string in the JSON payload, saves
 * it through saveConfig and shows a success notice; a payload that does not parse to a UiData is
 * skipped quietly.
 */
package kd.epm.epdm.formplugin.integratedmode.oplistener;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.common.integratedmode.EPDM_UNDM_TASK;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epdm.business.datamodel.oplistener.IIntegratedModelOpListener;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelContext;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelOpEnum;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;

/**
 * 数据引入-支持Vue-保存
 *
 */
public class IntegratedModelSaveOpListener implements IIntegratedModelOpListener {

    @Override
    public List<IntegratedModelOpEnum> getSupportedOps() {
        return Collections.singletonList(IntegratedModelOpEnum.EVENT_SAVE);
    }

    @Override
    public void beforeOp(IntegratedModelContext ctx) {
        String dataModelId = (ctx.getView().getFormShowParameter().getCustomParams().getOrDefault("datamodel", "0").toString());
        try {
            EPDM_UNDM_TASK task = IntegratedModeUtils.getStorageScheme(dataModelId);
            // Only KDBizException is turned into a stop message here; other exceptions leave this
            // method unchanged.
            IntegratedModeHelper.get().checkVariableNotUsed(task);
        } catch (KDBizException e) {
            stopOp(e.getMessage());
        }
    }


    @Override
    public void actionOp(IntegratedModelContext ctx) {

        try {
            JSONObject obj = ((JSONObject) ctx.getData());
            UiData data = JSONUtils.parse(obj.getString("data"), UiData.class);
            // A "data" value that does not parse to a UiData ends the operation without saving or
            // notifying.
            if (Objects.isNull(data)) {
                return;
            }

            // The parsed model is serialized again before saving, so the stored text is UiData's
            // own JSON form, not the raw payload.
            IntegratedModeUtils.saveConfig(ctx.getView(), JSONUtils.toString(data));
            ctx.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "OperationMsgUtil_7",
                    "epm-epbs-common", new Object[0]));
        } catch (Exception e) {
            // Any failure in parsing or saving, including the payload cast, is passed to stopOp as
            // its message.
            stopOp(e.getMessage());
        }
    }
}
