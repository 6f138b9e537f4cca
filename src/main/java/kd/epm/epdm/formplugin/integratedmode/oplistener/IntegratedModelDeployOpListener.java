/*
 * Deploys an integrated model in two steps that share state through instance fields. beforeOp
 * parses the request into data and, when saved UI data exists, checks it against the request; for
 * a model without a modelId it also checks that the target table is empty, finds the terminal node
 * (lastNode), collects the checked output fields (fields) and asks MainModelService to validate
 * the model. actionOp then either saves an existing model to EMR or, for a new one, renames
 * fields, puts an "fid" column first, modifies the model, stores the request as the storage scheme
 * and deploys it. beforeOp must run on the same instance before actionOp, because actionOp reads
 * the three fields it sets.
 */
package kd.epm.epdm.formplugin.integratedmode.oplistener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.business.integratedmode.IntegratedModeConverter;
import kd.epm.epbs.business.integratedmode.IntegratedModeDeployManageHelper;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.integratedmode.EPDM_UNDM_TASK;
import kd.epm.epbs.common.integratedmode.FlowEdge;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.oplistener.IIntegratedModelOpListener;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelContext;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelOpEnum;
import kd.epm.epdm.business.integratedmode.EmrIntegratedModelUtils;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;

/**
 * 数据引入-支持Vue-部署
 */
public class IntegratedModelDeployOpListener implements IIntegratedModelOpListener {
    /**
     * Request model parsed in beforeOp; actionOp returns at once if it is null.
     */
    private UiData data;
    /**
     * Checked output fields of lastNode; set only in the new-model branch of beforeOp, and
     * actionOp later renames them and puts fid at index 0.
     */
    private List<TableField> fields;
    /**
     * Terminal node of the saved flow, whose field renames give the deployed column numbers.
     */
    private FlowNodeSerialize lastNode;

    @Override
    public List<IntegratedModelOpEnum> getSupportedOps() {
        return Collections.singletonList(IntegratedModelOpEnum.EVENT_DEPLOY);
    }

    @Override
    public void beforeOp(IntegratedModelContext ctx) {
        // Serializing and parsing again turns whatever object the context holds into a UiData.
        data = JSONUtils.parse(JSONUtils.toString(ctx.getData()), UiData.class);
        if (data == null) {
            stopOp();
        }
        Long modelId = IDUtils.toLong(data.getModelId());
        // The datamodel custom param defaults to "0" when it is absent.
        Long dataModelId = IDUtils.toLong(ctx.getView().getFormShowParameter().getCustomParams().getOrDefault("datamodel", "0").toString());
        UiData dataInDB = IntegratedModeUtils.getUiData(dataModelId);
        // Without saved UI data none of the checks below run and fields stays unset, so actionOp
        // deploys only a model that has a modelId.
        if (dataInDB == null) {
            return;
        }
        // 参数变更需要提示保存后继续
        if (!IntegratedModeUtils.equals(JSONUtils.toString(data), JSONUtils.toString(dataInDB))) {
            stopOp(ResManager.loadKDString("数据变更，请保存后再部署。",
                    "IntegratedModeDesignPlugin_0",
                    "epm-epml-formplugin", new Object[0]));
        }

        // 单节点不允许部署
        if (dataInDB.getFlowNodes().size() == 1) {
            stopOp(ResManager.loadKDString("单节点不能部署。",
                    "IntegratedModeDesignPlugin_11",
                    "epm-epml-formplugin", new Object[0]));
        }

        // 存在modelId说明不是新建步骤
        if (IDUtils.isNull(modelId)) {
            // 判断是否可以部署，如果有数据不能部署
            BizTableRequest request = new BizTableRequest();
            request.setDbRout("epm.dw");
            // The table name is derived from the saved model number and checked on the "epm.dw"
            // route; a non-empty table blocks a first deploy.
            request.setTable(IntegratedModeUtils.getTableName(dataInDB.getNumber()));
            if (IntegratedModeHelper.get().hasData(request)) {
                stopOp(ResManager.loadKDString("数据表不为空，请先执行清数。",
                        "IntegratedModeDesignPlugin_15",
                        "epm-epml-formplugin", new Object[0]));
            }

            // 没有有效输出节点不能部署并提示下
            if (CollectionUtils.isEmpty(dataInDB.getFlowNodes()) || (dataInDB.getFlowNodes().size() > 1 && CollectionUtils.isEmpty(dataInDB.getFlowEdges()))) {
                stopOp(ResManager.loadKDString("末端输出节点未配置。",
                        "IntegratedModeDesignPlugin_2",
                        "epm-epml-formplugin", new Object[0]));
            }

            // 检测末端输出节点
            lastNode = CollectionUtils.isEmpty(dataInDB.getFlowNodes()) ? null : dataInDB.getFlowNodes().get(0);
            List<String> sourceIds = dataInDB.getFlowEdges().stream().map(FlowEdge::getSource).collect(Collectors.toList());
            List<String> targetIds = dataInDB.getFlowEdges().stream().map(FlowEdge::getTarget).collect(Collectors.toList());
            for ( FlowNodeSerialize node: dataInDB.getFlowNodes()) {
                if ( targetIds.contains(node.getId()) && !sourceIds.contains(node.getId()) ) {
                    // 此节点只有入边没有出边
                    lastNode = node;
                    break;
                }
            }

            // 获取输出字段
            fields = IntegratedModeUtils.getFields(lastNode, dataInDB.getFlowNodes(), dataInDB.getFlowEdges()).stream().filter(TableField::getChecked).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(fields) || lastNode == null) {
                stopOp(ResManager.loadKDString("未配置输出字段。",
                        "IntegratedModeDesignPlugin_3",
                        "epm-epml-formplugin", new Object[0]));
            }
            // 判断是否支持编码
            Map<String, Object> params = new HashMap<>(0);
            params.put("model", dataModelId);
            params.put("compatible", true);
            // 添加了fields就会只判断指定的字段，不判断系统字段
            params.put("cols", new ArrayList<>());
            // Only the success flag of the MainModelService "fields" call is used; on failure its
            // message is passed to stopOp, and the returned list is not read.
            EPDMDataResponse<List<Map<String, Object>>> response = (EPDMDataResponse<List<Map<String, Object>>>) DispatchServiceHelper.invokeBizService(
                    "epm", "epdm", "MainModelService", "fields", new Object[]{params});
            if (!response.isSuccess()) {
                stopOp(response.getMessage());
            }
        }
    }

    @Override
    public void actionOp(IntegratedModelContext ctx) {
        // 没有fields且没有模型id说明没有可部署的表了，不会执行此项操作
        if (data == null || (fields == null || lastNode == null) && IDUtils.isNull(IDUtils.toLong(data.getModelId()))) {
            return;
        }
        // The deploy button is disabled while deploying and enabled again in the finally block.
        ctx.getView().setEnable(false, "deploy");
        try {
            Long dataModelId = IDUtils.toLong(ctx.getView().getFormShowParameter().getCustomParams().getOrDefault("datamodel", "0").toString());
            Long modelId = IDUtils.toLong(data.getModelId());
            // 存在modelId说明不是新建步骤
            if (IDUtils.isNotNull(modelId)) {
                Long domainId = IDUtils.toLong(data.getDomainId());
                // The catalog custom param defaults to "0" and is passed on as a string.
                String catalog = ctx.getView().getFormShowParameter().getCustomParams().getOrDefault("catalog", "0").toString();
                // emr保存
                EmrIntegratedModelUtils.saveToEmr(ctx.getView(), data, modelId, domainId, catalog, dataModelId);
            } else {
                Map<Long, Long> dataModelMainIdMap = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(dataModelId));
                // Uses the main model id mapped to this data model, or the data model id itself
                // when the map has no entry.
                Long mainModelId = dataModelMainIdMap.getOrDefault(dataModelId, dataModelId);

                for (TableField field : fields) {
                    // Each field's number is replaced with its output number from lastNode's
                    // rename map, looked up by the field's unique name; the field objects in
                    // fields are changed in place.
                    String name = IntegratedModeConverter.getRenameMapOutputNumber(field, IntegratedModeUtils.getFieldUniqueName(field), lastNode.getFieldRenames());
                    field.setNumber(name);
                }
                // 在第一个字段设置fid，fid为固定字段标识
                TableField fid = new TableField();
                fid.setNumber("fid");
                fid.setName("fid");
                fid.setDataType("long");
                // 设置为true，主维表不允许改字段配置
                fid.setRequired(true);
                fields.add(0, fid);

                // 没有设置modelId说明之前没部署过新建
                EPDMDataResponse<Map<String, Object>> response_modify = IntegratedModeHelper.get().modifyModel(data.getNumber(), data.getName(), mainModelId, fields);
                if (!response_modify.isSuccess()) {
                    stopOp(response_modify.getMessage());
                }

                EPDM_UNDM_TASK storageScheme = IntegratedModeUtils.getStorageScheme(dataModelId + "");
                // The storage scheme found for this data model gets the serialized request as its
                // content and is then saved.
                storageScheme.setContent(JSONUtils.toString(data));
                IntegratedModeUtils.saveOrUpdateByLinkedModeId(storageScheme);

                ctx.getView().showSuccessNotification(ResManager.loadKDString("执行成功。",
                        "DataModelListPlugin_9",
                        "epm-epml-formplugin", new Object[0]));

                // Deploy runs last, after the model is modified, the scheme is saved and success
                // has been shown.
                IntegratedModeDeployManageHelper.deploy(data);
            }
        } finally {
            // Runs even when a step above throws, so the deploy button is enabled again.
            ctx.getView().setEnable(true, "deploy");
        }

    }
}
