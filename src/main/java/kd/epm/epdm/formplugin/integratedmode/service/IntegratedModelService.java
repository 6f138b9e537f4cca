/*
 * Builds the table-info payload the Vue front end receives when a model table or data structure is
 * picked. queryTableInfo parses the tree node from the request JSON, rejects data tables that do
 * not exist, fetches the model's fields through the MainModelService "fields" dispatch call, and,
 * for data structures, gathers dimension metadata from the model caches into a DimContext.
 * buildTableFields turns each field row into a TableField enriched by that context, and
 * buildFlowNode wraps the fields with column settings. The result is sent back tagged with the
 * request's primaryKey; early exits either send nothing or send an empty payload plus an error
 * notification.
 */
package kd.epm.epdm.formplugin.integratedmode.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.business.integratedmode.mdModelExt;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.constant.IntegratedModeConstants;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.integratedmode.EpdmPluginCallbackEvent;
import kd.epm.epbs.common.integratedmode.FlowNode;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.integratedmode.TableNodeConfig;
import kd.epm.epbs.common.integratedmode.TreeNode;
import kd.epm.epbs.common.model.bean.AbstractBizModelBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;
import kd.sdk.kingscript.util.Tuple;

public class IntegratedModelService {

	/**
	 * Per-request dimension data: lowercase dimension numbers, a lowercase-key map to the original
	 * key and dimension, metric flags used to hide filters, the extra-columns switch, and the memo
	 * attached to the node. For node types other than DataStruct it stays empty, so every
	 * enrichment step in buildTableFields is skipped.
	 */
	private static class DimContext {
		List<String> dims = new ArrayList<>(0);
		Map<String, Tuple<String, IBaseBizModelDim>> transferMap = new HashMap<>(0);
		Map<String, Boolean> filterHideMap = new HashMap<>(0);
		boolean showExtColumns;
		Map<String, Object> memo;
	}

	/**
	 * Pairs the resolved main model id with the raw dispatch response, so the caller can check the
	 * message and still use both values.
	 */
	private static class FieldsQueryResult {
		final long fromModelId;
		final EPDMDataResponse<List<Map<String, Object>>> response;

		FieldsQueryResult(long fromModelId, EPDMDataResponse<List<Map<String, Object>>> response) {
			this.fromModelId = fromModelId;
			this.response = response;
		}
	}

	/**
	 * Steps run in a fixed order: the context is built only after the fields response is
	 * confirmed, and each step may end the request early.
	 */
	public void queryTableInfo(IFormView view, JSONObject obj, boolean showExtColumns) {
		TreeNode treeNode = parseTreeNode(obj);
		if (treeNode == null) {
			return;
		}
		if (!validateTableExists(view, obj, treeNode)) {
			return;
		}
		long modelId = IDUtils.toLong(treeNode.getId());
		FieldsQueryResult fieldsResult = queryModelFields(modelId);
		// Any message other than "OK" ends the request without sending anything back to the front
		// end.
		if (!"OK".equals(fieldsResult.response.getMessage())) {
			return;
		}
		DimContext dimCtx = buildDimContext(view, obj, treeNode, modelId);
		if (dimCtx == null) {
			return;
		}
		// Set here because buildDimContext creates a fresh context; getTransferMap reads this flag
		// later when building the column list.
		dimCtx.showExtColumns = showExtColumns;
		List<TableField> tableFields = buildTableFields(fieldsResult.response.getData(), fieldsResult.fromModelId,
				treeNode.getNumber(), dimCtx);
		FlowNode node = buildFlowNode(treeNode, fieldsResult.fromModelId, tableFields, dimCtx);
		IntegratedModeHelper.get().SendToVue(view,
				new EpdmPluginCallbackEvent(IntegratedModeConstants.RequestType.EVENT_QUERY_TABLE_INFO.name(), node,
						obj.getString("primaryKey")));
	}

	/**
	 * The node is carried as a JSON string under "data"; a null result ends queryTableInfo without
	 * a reply.
	 */
	private TreeNode parseTreeNode(JSONObject obj) {
		String data = obj.getString("data");
		return JSONUtils.parse(data, TreeNode.class);
	}

	/**
	 * Only DataTable nodes are checked, and other types pass. On failure an empty JSONObject is
	 * still sent with the same primaryKey, so the front end gets a reply before the notification
	 * is shown.
	 */
	private boolean validateTableExists(IFormView view, JSONObject obj, TreeNode treeNode) {
		if (ResourceTypeEnum.DataTable.getNumber().equals(treeNode.getType())
				&& !IntegratedModeUtils.tableExists(treeNode.getNumber())) {
			IntegratedModeHelper.get().SendToVue(view,
					new EpdmPluginCallbackEvent(IntegratedModeConstants.RequestType.EVENT_QUERY_TABLE_INFO.name(),
							new JSONObject(), obj.getString("primaryKey")));
			view.showErrorNotification(ResManager.loadKDString("模型表不支持使用，请重新选择模型表或切换连接配置重新选择。",
					"IntegratedModelService_1", "epm-epml-formplugin"));
			return false;
		}
		return true;
	}

	private FieldsQueryResult queryModelFields(long modelId) {
		Map<Long, Long> dataModelMainIdMap = DataModelHelper.getDataModelMainIdMap(Collections.singletonList(modelId));
		// A model with no main-model mapping uses itself: model 42 with no entry gives fromModelId
		// 42. The fields are still queried with the original modelId.
		long fromModelId = dataModelMainIdMap.getOrDefault(modelId, modelId);

		Map<String, Object> params = new HashMap<>(1);
		params.put("model", modelId);
		params.put("compatible", true);
		params.put("cols", new ArrayList<>());
		EPDMDataResponse<List<Map<String, Object>>> response = (EPDMDataResponse<List<Map<String, Object>>>) DispatchServiceHelper
				.invokeBizService("epm", "epdm", "MainModelService", "fields", new Object[] { params });
		return new FieldsQueryResult(fromModelId, response);
	}

	/**
	 * Returns an empty context for non-DataStruct nodes. A null return tells the caller to stop,
	 * either silently or after the union-model error below.
	 */
	private DimContext buildDimContext(IFormView view, JSONObject obj, TreeNode treeNode, long modelId) {
		DimContext ctx = new DimContext();

		if (!ResourceTypeEnum.DataStruct.getNumber().equals(treeNode.getType())) {
			return ctx;
		}

		JSONObject mdModel = mdModelExt.get().queryDataModelBizExt(modelId);
		if (null == mdModel) {
			return null;
		}

		ModelCache modelCache = ModelCacheHelper.get(mdModel.getLong("modelId"));
		mdModel.put("showNumber", modelCache.getModel().getShowNumber());
		AbstractBizModelBean bmb = modelCache.getBizModelById(mdModel.getLong("busModelId"));
		if (null != bmb) {
			mdModel.put("busModelNumber", bmb.getNumber());
			Collection<IBaseBizModelDim> collection = bmb.getBizModelDimCollection();
			// Keeps NORMAL dimensions plus any dimension with a non-zero dimensionId, lowercased
			// so they match the lowercased field numbers in buildTableFields.
			ctx.dims = collection.stream()
					.filter(x -> x.getMdDimType() == MDDimTypeEnum.NORMAL || x.getDimensionId() != 0)
					.map(x -> x.getNumber().toLowerCase()).collect(Collectors.toList());

			// Keys are lowercased for lookup, but the original key is kept in the tuple so the
			// field number can be restored to its original case.
			for (Map.Entry<String, IBaseBizModelDim> stringIBaseBizModelDimEntry : bmb.getBizModelDimMap().entrySet()) {
				Map.Entry<String, IBaseBizModelDim> entry = (Map.Entry<String, IBaseBizModelDim>) stringIBaseBizModelDimEntry;
				ctx.transferMap.put(entry.getKey().toLowerCase(Locale.ENGLISH),
						new Tuple<>(entry.getKey(), entry.getValue()));
			}
		}

		Map<String, Object> memo = new HashMap<>(0);
		memo.put("modelId", mdModel.getString("modelId"));
		memo.put("bizModelId", mdModel.getString("busModelId"));
		// Only EMR models add cube details. A missing business model aborts silently, while a
		// union model aborts with an empty payload and a notification.
		if (Objects.equals(mdModel.getString("app"), AppTypeEnum.EMR.getAppNum())) {
			EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(mdModel.getLong("modelId"));
			BizModelBean bizModelById = epbsModelCache.getBizModelById(mdModel.getLong("busModelId"));
			if (bizModelById == null) {
				return null;
			}
			if (bizModelById.isUnion()) {
				IntegratedModeHelper.get().SendToVue(view,
						new EpdmPluginCallbackEvent(IntegratedModeConstants.RequestType.EVENT_QUERY_TABLE_INFO.name(),
								new JSONObject(), obj.getString("primaryKey")));
				view.showErrorNotification(
						ResManager.loadKDString("不能使用由组合模型创建的模型。", "IntegratedModelService_6", "epm-epml-formplugin"));
				return null;
			}
			String cube = bizModelById.getCube();
			memo.put("cube", cube);
			memo.put("isExt", bizModelById.isExtMultiModel());
			memo.put("isMddx", bizModelById.isMddx());
			memo.put("isUnion", bizModelById.isUnion());

			// Filter hiding applies only to extended multi-models that are not MDDX. Each
			// dimension maps to its metric flag, so metric dimensions are later marked filterHide.
			if (bizModelById.isExtMultiModel() && !bizModelById.isMddx()) {
				bizModelById.getBizModelDimCollection()
						.forEach(x -> ctx.filterHideMap.put(x.getNumber().toLowerCase(), x.isMetric()));
			}
		}
		ctx.memo = memo;
		return ctx;
	}

	private List<TableField> buildTableFields(List<Map<String, Object>> fieldsData, long fromModelId,
			String tableNumber, DimContext dimCtx) {
		// Sorts the caller's list in place by dseq, with a missing dseq placed last. For example,
		// rows with dseq 3, null and 1 come out as 1, 3, null. A non-numeric dseq makes parseInt
		// throw.
		fieldsData.sort(Comparator.comparingInt(x -> x.get("dseq") == null ? Integer.MAX_VALUE
				: Integer.parseInt(x.get("dseq").toString())));

		List<TableField> tableFields = new ArrayList<>(0);
		for (Map<String, Object> item : fieldsData) {
			TableField field = new TableField();
			field.setNumber(item.get("field").toString());
			field.setName(item.get("content").toString());
			field.setDataType(item.get("datatype").toString());
			field.setRequired((Boolean) item.getOrDefault("required", false));
			field.setFromTable(tableNumber);
			// Without an "id" the field gets a synthetic one, e.g. "42--fmoney" for main model 42.
			String id = item.getOrDefault("id", fromModelId + "--" + field.getNumber()).toString();
			field.setId(id);
			field.setDescription(item.getOrDefault("remark", "").toString());
			Map<String, Object> map = new HashMap<>(0);

			String fieldNumberLower = field.getNumber().toLowerCase(Locale.ENGLISH);
			if (dimCtx.dims.contains(fieldNumberLower)) {
				map.put("isDim", true);
			}

			// fmoney is always renamed to fmon. It is flagged as a must-input, dynamically
			// calculated metric only when the model has dimensions; the transferMap step below can
			// overwrite these flags.
			if ("fmoney".equals(fieldNumberLower)) {
				field.setRename("fmon");
				if (!dimCtx.dims.isEmpty()) {
					field.setMetric(true);
					field.setMustInput(true);
					field.setDynamicCal(true);
				}
			}

			// Lookups use fieldNumberLower, computed before the number is replaced with its
			// original-case key. Only BizModelFieldBean dimensions supply length, which is set for
			// STRING types only, plus metric, must-input and dynamic-calc flags.
			if (dimCtx.transferMap.containsKey(fieldNumberLower)) {
				Tuple<String, IBaseBizModelDim> tuple = dimCtx.transferMap.get(fieldNumberLower);
				IBaseBizModelDim bizModelDim = tuple.getValue();
				map.put("fieldId", bizModelDim.getId());
				field.setNumber(tuple.getKey());
				if (bizModelDim instanceof BizModelFieldBean) {
					BizModelFieldBean bizModelFieldBean = (BizModelFieldBean) bizModelDim;
					if (BizModelErDataTypeEnum.STRING == bizModelFieldBean.getDataType()) {
						field.setLength(bizModelFieldBean.getFieldSize());
					}
					field.setMetric(bizModelFieldBean.isMetric());
					field.setMustInput(bizModelFieldBean.getMustInput());
					field.setDynamicCal(bizModelFieldBean.getBizModelStorageType() == BizModelStorageTypeEnum.DYNAMIC_CALC);
				}
			}

			map.put("dataLen", item.getOrDefault("datalen", 0));
			// A label of "1" marks a preset field, and preset fields start unchecked (see
			// setChecked below).
			boolean isPreset = "1".equals(item.getOrDefault("label", "0"));
			map.put("isPreset", isPreset);

			if (item.get("srcfield") != null) {
				map.put("srcfield", String.valueOf(item.get("srcfield")));
			}

			// Only an explicit true in the map hides the filter, so non-metric or unknown fields
			// stay visible.
			if (!dimCtx.filterHideMap.isEmpty() && Boolean.TRUE.equals(dimCtx.filterHideMap.get(fieldNumberLower))) {
				map.put("filterHide", true);
			}

			field.setMemo(map);
			field.setChecked(!isPreset);
			// Duplicate ids are dropped, and because the list is already sorted, the field with
			// the lowest dseq wins.
			if (tableFields.stream().noneMatch(x -> x.getId().equals(field.getId()))) {
				tableFields.add(field);
			}
		}
		return tableFields;
	}

	/**
	 * Both the node id and fromModelId hold the main model id, and the tree node's name doubles as
	 * the alias.
	 */
	private FlowNode buildFlowNode(TreeNode treeNode, long fromModelId, List<TableField> tableFields, DimContext dimCtx) {
		FlowNode node = new FlowNode();
		node.setId(fromModelId + "");
		node.setName(treeNode.getName());
		node.setNumber(treeNode.getNumber());
		node.setAlias(treeNode.getName());
		node.setModelType(treeNode.getType());
		node.setFromModelId(fromModelId + "");
		node.setMemo(dimCtx.memo);

		TableNodeConfig config = new TableNodeConfig();
		config.setTableFields(tableFields);
		config.setFieldColumnsConfig(getTransferMap(dimCtx));
		node.setConfig(config);
		return node;
	}

	/**
	 * The name, number and dataType columns always come first and fromTable and rename last. The
	 * four extra columns sit between them, with localized headers, only when showExtColumns is
	 * set.
	 */
	private List<Map<String, Object>> getTransferMap(DimContext dimCtx) {
		List<Map<String, Object>> list = new ArrayList<>();
		list.add(MapInitHelper.ofMap("code", "name", "width", 150));
		list.add(MapInitHelper.ofMap("code", "number", "width", 100));
		list.add(MapInitHelper.ofMap("code", "dataType", "width", 100));
		if (dimCtx != null && dimCtx.showExtColumns) {
			list.add(MapInitHelper.ofMap("code", "length", "name", ResManager.loadKDString("长度", "IntegratedModelService_2", "epm-epml-formplugin"), "width", 100));
			list.add(MapInitHelper.ofMap("code", "metric", "name", ResManager.loadKDString("是否度量", "IntegratedModelService_3", "epm-epml-formplugin"), "width", 100));
			list.add(MapInitHelper.ofMap("code", "mustInput", "name", ResManager.loadKDString("是否必录", "IntegratedModelService_4", "epm-epml-formplugin"), "width", 100));
			list.add(MapInitHelper.ofMap("code", "dynamicCal", "name", ResManager.loadKDString("是否动态计算", "IntegratedModelService_5", "epm-epml-formplugin"), "width", 100));
		}
		list.add(MapInitHelper.ofMap("code", "fromTable", "width", 200));
		list.add(MapInitHelper.ofMap("code", "rename", "width", 200));
		return list;
	}
}
