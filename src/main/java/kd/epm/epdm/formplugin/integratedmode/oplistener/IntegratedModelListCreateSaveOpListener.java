/*
 * Handles the OK click of the dialog that creates, copies or edits an integrated model. beforeOp
 * lets only the "btnok" key through and checks the number against the number rule and its own
 * character pattern. actionOp reads number, name, catalog and table name from the dialog model,
 * then either edits basic info or saves a new UiData (copying the flow graph when copying, and
 * creating an EMR union model when both modelId and domainId are set). In every branch that is not
 * stopped, the updated custom params map is returned to the parent view and the dialog closes;
 * onFailure shows any exception message.
 */
package kd.epm.epdm.formplugin.integratedmode.oplistener;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epdm.business.datamodel.oplistener.IIntegratedModelOpListener;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelContext;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelOpEnum;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;

/**
 * [Operate]数据引入-支持Vue-保存
 *
 */
public class IntegratedModelListCreateSaveOpListener implements IIntegratedModelOpListener {

    /**
     * Keys of the dialog fields read in actionOp; CATALOG is read with an "_id" suffix to get the
     * catalog's id.
     */
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String CATALOG = "templatecatalog";
    private static final String BTN_OK = "btnok";

    @Override
    public List<IntegratedModelOpEnum> getSupportedOps() {
        return Collections.singletonList(IntegratedModelOpEnum.CLICK_OK_OP);
    }

    @Override
    public void beforeOp(IntegratedModelContext ctx) {
        String key = ctx.getClickKey();
        // Any other click key is stopped here as well, and actionOp checks the key again.
        if (!BTN_OK.equals(key) || !NumberRuleUtils.checkNumber(ctx.getView())) {
            stopOp();
        }
        String number = (String) ctx.getView().getModel().getValue(NUMBER);
        if (!isValid(number)) {
            stopOp(ResManager.loadKDString("编码格式有误。", "IntegratedModelListCreatePlugin_0", "epm-epml-formplugin"));
        }
    }

    @Override
    public void actionOp(IntegratedModelContext ctx) {
        String key = ctx.getClickKey();

        if (!BTN_OK.equals(key)) {
            return;
        }

        Map<String, Object> params = ctx.getView().getFormShowParameter().getCustomParams();

        Long dataModelId = IDUtils.toLong(params.getOrDefault("datamodel", "0"));
        String number = (String) ctx.getView().getModel().getValue(NUMBER);
        // A null name becomes an empty string, so params and createEmrModel always get a non-null
        // name.
        String name = Objects.toString(ctx.getView().getModel().getValue(NAME), "");
        Long catalogId = (Long) ctx.getView().getModel().getValue(CATALOG + "_id");
        String tablename = (String) ctx.getView().getModel().getValue("tablename");

        UiData data = new UiData();
        data.setTableName(tablename);
        data.setNumber(number);
        data.setName(name);

        // Catalog, number and name go into params before the branch, so the parent receives them
        // in both the edit and create paths.
        params.put("catalog", catalogId);
        params.put(NUMBER, number);
        params.put(NAME, name);

        if (isEdit(params)) {
            // 目录和编码名称不影响部署认为可修改，因为没有保存或者部署都可以达到可修改
            IntegratedModeHelper.get().editBasicInfo(dataModelId, name, catalogId);
        } else {
            // 复制
            if (isCopy(params)) {
                // The source model is found by the current data model id; when nothing is saved
                // for it, the copy starts with no nodes or edges.
                UiData sourceData = IntegratedModeUtils.getUiData(dataModelId);
                if (sourceData != null) {
                    data.setFlowNodes(sourceData.getFlowNodes());
                    data.setFlowEdges(sourceData.getFlowEdges());
                }
            }

            // 维表复制emr统一拓展字段
            data.setModelId(params.getOrDefault("modelId", "0").toString());
            // 有modelId的说明是新建，此时新建综合需要用到domainid，创建emr数据模型用到
            data.setDomainId(params.getOrDefault("domainId", "0").toString());
            // 判断是emr统一模型新建
            boolean isEmrUnionModel = IDUtils.isNotNull(IDUtils.toLong(data.getModelId())) && IDUtils.isNotNull(IDUtils.toLong(data.getDomainId()));
            // 综合需要用到bizModelId，并同步创建维度用到
            if (isEmrUnionModel && IDUtils.isNull(IDUtils.toLong(data.getBizModelId()))) {
                // A new global id is made only when bizModelId is still empty.
                data.setBizModelId(GlobalIdUtil.genGlobalLongId() + "");
            }

            Long id = IntegratedModeUtils.saveOrUpdateByLinkedModeId(data, Objects.toString(params.get("catalog"), ""));
            // params now hold the new record's id, which createEmrModel uses as unionModelId and
            // dataModelId and the parent receives.
            params.put("datamodel", id);
            if (isEmrUnionModel) {
                // emr创建数据模型（同步创建维度）
                params.put("bizModelId", data.getBizModelId());
                EpbsOperationResult res = createEmrModel(params);
                if (!res.isSuccess()) {
                    stopOp(res.getMsg());
                } else {
                    // The configuration is saved again only after EMR creation succeeds, now
                    // including the generated bizModelId.
                    IntegratedModeUtils.saveConfig(id, JSONUtils.toString(data));
                }
            }
        }

        ctx.getView().returnDataToParent(params);
        ctx.getView().close();
    }

    @Override
    public void onFailure(IntegratedModelContext ctx, Exception e) {
        // Any exception from the operation is shown to the user as an error notification with its
        // message.
        ctx.getView().showErrorNotification(e.getMessage());
    }

    private static boolean isEdit(Map<String, Object> params) {
        // 有编码名称复制进来和编辑进来，判断是不是编辑进来
        return params.containsKey("edit") && params.get("edit").equals(true);
    }

    private static boolean isCopy(Map<String, Object> params) {
        // 这是复制进来的
        return params.containsKey("add") && params.get("add").equals(true);
    }

    /**
     * Maps the dialog params onto the fields of EMR's createUnionDataModel call: domainId fills
     * both businessDomainId and domainId, and the saved data model id fills both unionModelId and
     * dataModelId.
     */
    private static EpbsOperationResult createEmrModel(Map<String, Object> params) {
        Map<String, Object> map = new HashMap<>(16);
        map.put("id", IDUtils.toLong2(params.get("bizModelId")));
        map.put("name", new LocaleString(params.get("name").toString()));
        map.put("number", params.get("number"));
        map.put("businessDomainId", params.get("domainId"));
        map.put("modelId", params.get("modelId"));
        map.put("domainId", params.get("domainId"));
        map.put("dmCatalogId", params.get("catalog"));
        map.put("unionModelId", params.get("datamodel"));
        map.put("dataModelId", params.get("datamodel"));
        return (EpbsOperationResult) DispatchServiceHelper.invokeBizService(
                AppTypeEnum.EMR.getColudNum(),
                AppTypeEnum.EMR.getAppNum(),
                "DataModelService",
                "createUnionDataModel",
                new Object[]{map});
    }

    private static boolean isValid(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        // Accepts only ASCII letters, digits and underscores, so "sales_2" passes while "sales-2"
        // and the empty string fail.
        return str.matches("^[a-zA-Z0-9_]+$");
    }
}
