/*
 * Backs an ETL task editing form. It deploys a task to the integration service and opens the
 * field, value, rule and notice dialogs behind the form's entry fields. It also writes what those
 * dialogs return back into entry rows, and builds or rebuilds the field-mapping entry.
 * showFieldSelectForm dispatches a clicked field key to a dialog opener, which puts the row index
 * and key into a customData map; the methods that apply dialog results, such as setFields,
 * setMappingFields and setFilterFixedValue, read that map back to find the row to update. For
 * general ledger and similar business objects, selectable fields are JSON trees linked by id and
 * pid, with dotted fullnumber paths. Form state lives only in the IDataModel and IFormView passed
 * in, and the class holds only constant sets, maps and a logger.
 */
package kd.epm.epdm.formplugin.etl.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.id.IDService;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.model.bean.AbstractBizModelBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.datamodel.util.EntityUtil;
import kd.epm.epdm.business.dataperm.DataModelPermHelper;
import kd.epm.epdm.business.di.enums.BizObjectEnum;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.business.etl.bo.EtlParamRefDimBO;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.helper.EtlDataViewHelper;
import kd.epm.epdm.business.etl.helper.EtlMappingHelper;
import kd.epm.epdm.business.etl.mapping.SimilarityPair;
import kd.epm.epdm.business.etl.mapping.StringSimilarityUtil;
import kd.epm.epdm.business.etl.vo.iscx.flow.FlowType;
import kd.epm.epdm.business.fieldrange.DimF7Param;
import kd.epm.epdm.common.constant.EPDMETLTaskConstant;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.common.util.IDataModelUtils;

public class DataQueryUtil {
	/**
	 * Field keys that showOutputForm sends to the business-object field tree when the source is a
	 * specific business object. field_name_tar is not in the set, so it still resolves its fields
	 * from the selected target data model.
	 */
	private static final Set<String> sourceFields = Sets.newHashSet("sort_field", "filter_column", "field_name");

	/**
	 * Used by deployOneWithRetry and isNotCKAndIsEntity to record an exception before it is
	 * rethrown or replaced by default values.
	 */
	private static final Log log = LogFactory.getLog(DataQueryUtil.class);

	/**
	 * 部署一个数据集成任务
	 *
	 * @param task
	 * @param tar
	 * @param iscxService
	 * @param retry
	 * @throws JsonProcessingException
	 */
	public static DynamicObject deployOne(DynamicObject task, ETLStatusEnum tar, IscxService iscxService, int retry)
			throws JsonProcessingException {
		// A null task returns null and nothing is sent. Otherwise the status is first written onto
		// the task object. The flow with the task's id is then disabled (retry is passed through)
		// and redeployed with the flow type from getDataFlowType. It is enabled again only when
		// the id returned by deploy equals the task id. On any other outcome no enable call is
		// made and null is returned, so callers detect success by a non-null result.
		if (null != task) {
			task.set("status", tar.getNumber());
			long id = task.getLong("id");
			iscxService.disableAnyway(id, retry);
			Map<String, Object> rs = iscxService.deploy(id, getDataFlowType(iscxService, task));
			// When deploy returns null, deployId is 0, which cannot match a task with a nonzero
			// id, so the method falls through to return null.
			long deployId = null != rs ? (Long) rs.get("id") : 0;
			if (deployId == id) {
				iscxService.enable(id);
				return task;
			}
		}
		return null;
	}

	/**
	 * 执行方式
	 *
	 * @param task
	 * @return
	 */
	private static FlowType getDataFlowType(IscxService iscxService, DynamicObject task) {
		// Picks one of four flow types from two questions: whether run_type is "manual" (any other
		// value, null included, gives a timer type), and what the target needs. Entity conversion
		// reported by the integration service takes precedence. Otherwise a target data model
		// whose type number is the DataTable number selects the table variant, and every other
		// type selects the entity variant. Example: run_type "manual" with no conversion and a
		// DataTable target gives ManualTable; the same task with another run_type gives
		// TimerTable.
		String runType = task.getString("run_type");
		DynamicObject dy = EPDMETLTaskHelper.getTargetDataModel(task);
		String modelTypeName = dy.getString("type.number");
		if ("manual".equals(runType)) {
			if (iscxService.isNeedConvertEntity(task)) {
				return FlowType.ManualEntity;
			}
			if (modelTypeName.equals(ResourceTypeEnum.DataTable.getNumber())) {
				return FlowType.ManualTable;
			}
			return FlowType.ManualEntity;
		}
		if (iscxService.isNeedConvertEntity(task)) {
			return FlowType.TimerEntity;
		}
		if (modelTypeName.equals(ResourceTypeEnum.DataTable.getNumber())) {
			return FlowType.TimerTable;
		}
		return FlowType.TimerEntity;
	}

	public static DynamicObject deployOneWithRetry(DynamicObject task, ETLStatusEnum tar, IscxService iscxService,
												   int retry) {
		// Preparation runs in a fixed order before deployOne. First comes the script search check,
		// then the business object source. Next is a multi-source step: the database-link variant
		// when linksrc is a multi-database link, the general one otherwise. Last is one shared
		// target step when the target is multi-source, has member mapping or writes entries. Any
		// of these steps, or deployOne itself, can throw, and the catch turns every exception into
		// a KDBizException for the form.
		try {
			if (EPDMETLTaskHelper.isEntitySearchAndNeedAddScript(task)) {
				EPDMETLTaskHelper.scriptSearchCheck(task);
			}
			if (EPDMETLTaskHelper.isBizObjectSrc(task)) {
				EPDMETLTaskHelper.deployBizObjectSrc(task);
			}

			if (EPDMETLTaskHelper.isMultiDsSrc(task)) {
				if (EPDMETLTaskHelper.isMultiDbLink(task.getDynamicObject("linksrc"))) {
					EPDMETLTaskHelper.deployMultiDbLink(task);
				} else {
					EPDMETLTaskHelper.deployMultiDsSrc(task);
				}

			}

			if (EPDMETLTaskHelper.isMultiDsTarget(task) || EPDMETLTaskHelper.hasMemberMap(task)
					|| EPDMETLTaskHelper.isEntriesTarget(task)) {
				EPDMETLTaskHelper.deployMultiDsTarget(task);
			}
			return deployOne(task, tar, iscxService, retry);
		} catch (Exception e) {
			// The stack trace goes to the log and the user sees only a message. An empty message
			// becomes a generic "deploy failed, unknown error, check the configuration and retry"
			// text. The one exact enum message checked below gets an upgrade hint, and any other
			// message is passed through unchanged.
			log.error("deployOneWithRetry error", e);
			String message = e.getMessage();
			if (StringUtils.isEmpty(message)) {
				throw new KDBizException(
						ResManager.loadKDString("部署失败：未知错误，请确认配置无误后重试。", "DataQueryUtil_1", "epm-epml-formplugin"));
			}
			// 集成服务部署检查，集成服务云版本较低
			if (message.equals(
					"No enum constant kd.isc.iscx.platform.resource.bean.ResTypeEnum.DataMapping_GroupingAggr")) {
				throw new KDBizException(
						ResManager.loadKDString("集成服务云版本较低，请先升级集成服务云应用。", "DataQueryUtil_20",
								"epm-epml-formplugin"));
			}
			throw new KDBizException(e.getMessage());
		}
	}

	public static void setFilterFixedValue(IDataModel model, IFormView view, Object returnData) {
		// Applies a filter variable choice. Only the first element of the returned list is read,
		// and its customData $row picks the filters row to change. The fullnumber has each dot
		// turned into an underscore and is wrapped in <% %>, so "org.number" is stored as
		// "<%org_number%>". Return data that is not a List, or whose customData is not a Map,
		// leaves the form unchanged.
		if (returnData instanceof List) {
			DynamicObjectCollection entries = model.getDataEntity(true).getDynamicObjectCollection("filters");
			Map<String, Object> data = ((List<Map<String, Object>>) returnData).get(0);
			Object customData = data.get("customData");
			if (customData instanceof Map) {
				int index = D.i(((Map<?, ?>) customData).get("$row"));
				DynamicObject entry = entries.get(index);
				String valueFixed = D.s(data.get("fullnumber"));
				if (!StringUtils.isEmpty(valueFixed)) {
					valueFixed = valueFixed.replace(".", "_");
				}
				entry.set("filter_value_fixed", "<%" + valueFixed + "%>");
				// 所填值的字段名称
				if (entry.getDataEntityType().getProperties().containsKey("param_label")) {
					entry.set("param_label", data.get("fulllabel"));
				}
				view.updateView("filters");
			}
		}

	}

	public static void setApiParamValue(IDataModel model, IFormView view, Object returnData) {
		// Applies an API parameter choice in the same shape as setFilterFixedValue: the first
		// returned item and its customData $row select the api_param row, and name, label and type
		// are copied in. The name is lowercased unless linksrc is a multi-database link. So
		// "UserName" becomes "username" on a single link and keeps its case on a multi link.
		if (returnData instanceof List) {
			DynamicObjectCollection entries = model.getDataEntity(true).getDynamicObjectCollection("api_param");
			Map<String, Object> data = ((List<Map<String, Object>>) returnData).get(0);
			Object customData = data.get("customData");
			if (customData instanceof Map) {
				int index = D.i(((Map<?, ?>) customData).get("$row"));
				DynamicObject entry = entries.get(index);
				String paramFieldName = D.s(data.get("fullnumber"));
				if (!EPDMETLTaskHelper.isMultiDbLink((DynamicObject) model.getValue("linksrc"))) {
					// Locale.ENGLISH keeps the lowercasing independent of the server's default
					// locale, where rules such as the Turkish dotless i would change letters.
					paramFieldName = paramFieldName.toLowerCase(Locale.ENGLISH);
				}
				entry.set("param_field_name", paramFieldName);
				entry.set("param_field_label", D.s(data.get("label")));
				entry.set("param_data_type", D.s(data.get("type")));
				view.updateView("api_param");
			}
		}

	}

	public static void showFixValueSelectForm(AbstractFormPlugin form, IDataModel model, int row) {
		// Opens a default-value picker for the mapping row only when the target is multi-source or
		// an EMR relation target; otherwise nothing happens. The row's target column
		// (mid2_tar_column in the mid view) must be a single column. Empty values and comma lists,
		// which mark one-to-many or many-to-one mappings, return at once. Each lookup below that
		// finds nothing (model cache, business model or dimension) also ends the method without a
		// message.
		boolean isEmrRelationTarget = EPDMETLTaskHelper.isEmrRelationTarget(model.getDataEntity());
		if (EPDMETLTaskHelper.isMultiDsTarget(model) || isEmrRelationTarget) {
			String mappingEntriesName = EtlMappingHelper.getTarMappingEntriesName(model);
			DynamicObject rowEntity = model.getEntryRowEntity(mappingEntriesName, row);
			String	tarColumnName = EtlMappingHelper.isChangeMidView(model) ? "mid2_tar_column" : "tar_column";
			if (rowEntity != null) {
				String tarColumn = rowEntity.getString(tarColumnName);
				if (StringUtils.isEmpty(tarColumn) || tarColumn.contains(",")) {
					return;
				}
				String appNumber = (String) model.getValue("apptar");
				boolean isEmr = EPDMETLTaskHelper.isEmr(appNumber);
				Long modelId = 0L;
				Long bizModelId = 0L;
				// For a non-EMR target the model and business model ids come straight from the
				// form. For EMR the app number is forced to the EMR app, and both ids are read
				// from the multidimensional extension of the target data model. When that
				// extension is missing, both ids stay 0.
				if (!isEmrRelationTarget && !isEmr) {
					modelId = (Long) model.getValue("modeltar_id");
					bizModelId = (Long) model.getValue("bizmodeltar_basedata_id");
				} else {
					appNumber = AppTypeEnum.EMR.getAppNum();
					Long dataModelId = (Long) model.getValue("datamodetar_id");
					MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExtByPreModel(dataModelId);
					if (mdModel != null) {
						bizModelId = mdModel.getBusModelId();
						modelId = mdModel.getModelId();
					}
				}
				ModelCache modelCache = ModelCacheHelper.get(modelId);
				if (modelCache == null) {
					return;
				}
				AbstractBizModelBean bizModel = modelCache.getBizModelById(bizModelId);
				if (bizModel == null) {
					return;
				}
				IBaseBizModelDim bizModelDim = null;
				// A leading "f" is dropped from EMR relation target columns and the match ignores
				// case, so "fEntity" matches a dimension numbered "entity". Other targets look the
				// dimension up by the column name as is.
				if (isEmrRelationTarget) {
					if (tarColumn.startsWith("f")) {
						tarColumn = tarColumn.substring(1);
					}
					Collection<IBaseBizModelDim> dimCollection = bizModel.getBizModelDimCollection();
					for (IBaseBizModelDim dim : dimCollection) {
						if (tarColumn.equalsIgnoreCase(dim.getNumber())) {
							bizModelDim = dim;
							break;
						}
					}
				} else {
					bizModelDim = bizModel.getBizModelDim(tarColumn);
				}

				if (bizModelDim == null) {
					return;
				}

				// Extended dimensions get a tip that they have no base data to pick from. Normal
				// dimensions open a single-select member picker whose close callback key is
				// "FixValueSelect". Any other dimension type leaves the click without effect.
				if (bizModelDim.getMdDimType() == MDDimTypeEnum.EXDEND) {
					form.getView()
							.showTipNotification(
									ResManager.loadKDString("扩展维无基础资料选择。",
											"DataQueryUtil_26", "epm-epml-formplugin"));
				} else if (bizModelDim.getMdDimType() == MDDimTypeEnum.NORMAL) {
					DimF7Param f7Param = new DimF7Param();
					f7Param.setModelId(modelId);
					f7Param.setDimNumber(bizModelDim.getNumber());
					f7Param.setF8(false);
					f7Param.setCloseCallBackKey("FixValueSelect");
					f7Param.setMulSelect(false);
					f7Param.setCaption(ResManager.loadKDString("缺省值选择", "DataQueryUtil_25", "epm-epml-formplugin"));
					f7Param.setAppNumber(appNumber);
					f7Param.setBizModelId(bizModelId);
					EPDMETLTaskHelper.openDimMemberF7(form, f7Param);
				}

			}
		}
	}

	public static void showFieldSelectForm(AbstractFormPlugin form, IDataModel model, String fieldKey, int row) {
		// Routes a click on an entry field or button to its dialog. The last argument of each
		// opener call is the close callback key, which decides the handler that receives the
		// result. Mapping source and target columns use "get_fields", ts_field and
		// param_field_name use the key itself, and showOutputForm uses the entry name. Keys not
		// listed fall to default and do nothing.
		switch (fieldKey) {
			case "filter_column":
			case "field_name":
			case "field_name_tar":   // 目标表  -> 字段名称
			case "sort_field": // 显示字段选择窗口
				showOutputForm(form, model, fieldKey, row);
				break;
			case "filter_value_fixed":
				showFilterValueFixedForm(form, model, fieldKey, row);
				break;
			case "ts_field":  // 目标表  -> 时间戳
				// Web API (script query) and multi-source sources take their field choices from
				// the api_result entry; other sources list the fields of the selected data model.
				if (isScriptQuery(model) || EPDMETLTaskHelper.isMultiDsSrc(model)) {
					showApiResultFieldForm(form, model, fieldKey, row, fieldKey);
				} else {
					showMappingOutputParamsForm(form, model, fieldKey, row, fieldKey);
				}
				break;
			case "src_column":   // 字段映射  -> 源字段
			case "mid_src_column":
				if (isScriptQuery(model) || EPDMETLTaskHelper.isMultiDsSrc(model)) {
					showApiResultFieldForm(form, model, fieldKey, row, "get_fields");
				} else {
					showMappingOutputParamsForm(form, model, fieldKey, row, "get_fields");
				}
				break;
			case "tar_column": // 字段映射  -> 目标字段
			case "mid2_tar_column":   //中表2映射 -》目标字段
				// A multi-source target offers the rows of tar_fields as choices; other targets
				// list the fields of the selected target data model.
				if (EPDMETLTaskHelper.isMultiDsTarget(model)) {
					showDimensionFieldForm(form, model, fieldKey, row, "get_fields");
				} else {
					showMappingOutputParamsForm(form, model, fieldKey, row, "get_fields");
				}
				break;
			case "mid_tar_column": // 中间表 -> 到目标表 -> 目标字段
			case "mid2_src_column":   // 中间表2 -> 到目标表 -> 源字段
				EtlMappingHelper.showMidTableFieldSelectForm(form, model, fieldKey, row, "get_fields");
				break;
			case "mid2_fixed_value":

				showFixValueSelectForm(form, model, row);
				break;
			case "aggr_fn":
			case "mid_aggr_fn":
				showMappingOutputParamsForm(form, model, fieldKey, row, "get_fields");
				break;
			case "btn_open_default_script":
				ScriptMappingUtil.openScriptEditor(form, model, "default_script");
				break;
			case "btn_open_query_script":
				ScriptMappingUtil.openScriptEditor(form, model, "query_script");
				break;
			case "vc_rule":
				showValueConvertForm(form, model, row, "");
				break;
			case "mid_vc_rule":
				showValueConvertForm(form, model, row, "mid_");
				break;
			case "schedule": //定时任务编辑
				// The current cron expression is handed to the cron editor so it opens on the
				// saved schedule; the result comes back under the callback key "schedule".
				Map<String, Object> params = new HashMap<>(1);
				params.put("cron_expr", model.getValue("schedule"));
				FormOpener.showForm(form, "epdm_etl_cron", "", params, "schedule");
				break;
			case "newbtn_err"://失败通知
			case "newbtn_ok"://成功通知
				DataQueryUtil.showNoticeSendForm(form, model, fieldKey);
				break;
			case "defaultmeasure":
				openMeasureForm(form, model, fieldKey, row, true);
				break;
			case "defaultmeatext":
				openMeasureForm(form, model, fieldKey, row, false);
				break;
			case "param_field_name":
				showApiResultFieldForm(form, model, fieldKey, row, fieldKey);
				break;
			case "clearrange":
				DataQueryUtil.showTableClearRangeForm(form, model, fieldKey);
				break;
			case "groupfield":
				showGroupFieldSelectForm(form, model, fieldKey, row);
				break;
			case "param_refshow":
				showParamRefForm(form, model, fieldKey);
				break;
			case "result_filter_script":
				openResultFilterForm(form, model, fieldKey);
				break;
			default:
				break;
		}
	}

	//数据过滤
	public static void openResultFilterForm(AbstractFormPlugin form, IDataModel model, String fieldKey) {
		// The data model id comes from datamodelmid and the saved filter from
		// result_filter_script_tag, so the filter editor opens against the mid table with the
		// current filter. The field key is the callback key.
		Map<String, Object> params = new HashMap<>(8);
		params.put("dataModelId", IDataModelUtils.getModelValue("datamodelmid", model, "id"));
		params.put("resultFilterStr", model.getValue("result_filter_script_tag"));
		String caption = ResManager.loadKDString("数据过滤","DataQueryUtil_27","epm-epml-formplugin");
		FormOpener.showForm(form, "epdm_etl_result_filter", caption, params, fieldKey);
	}

	public static void openMeasureForm(AbstractFormPlugin form, IDataModel model, String fieldKey, int row, boolean isNumber) {
		// Three sources of measure fields are tried in order: the mid table when the mid view is
		// on, the api_result entry for script query or multi-source sources, and otherwise the
		// result_fields of the source data model. isNumber keeps numeric fields for defaultmeasure
		// and non-numeric fields for defaultmeatext.
		if (EtlMappingHelper.isChangeMidView(model)) {
			EtlMappingHelper.showMidTableFieldSelectFormWithTypeFilter(form, model, fieldKey, isNumber);
		}
		else if(isScriptQuery(model) || EPDMETLTaskHelper.isMultiDsSrc(model)){
			showApiResultNumberFilter(form, model, fieldKey, row, fieldKey, isNumber);
		} else {
			openMeasureFields(form, model, fieldKey, isNumber);
		}
	}

	//参数引用
	public static void showParamRefForm(AbstractFormPlugin form, IDataModel model, String fieldKey) {
		// Works on the focused row of the params entry. A saved param_refdata string is passed
		// unchanged. Without one, a multi-source target builds an EpmDimension reference from the
		// target app, model, data model and business model, plus the target column bound to the
		// parameter. For other targets the dialog opens with no data.
		Map<String, Object> param = new HashMap<>(16);
		int row = IDataModelUtils.getEntryRowIndex(form, "params");
		String refData = D.s(model.getValue("param_refdata", row));
		if (StringUtils.isNotEmpty(refData)) {
			param.put("data", refData);
		} else if (EPDMETLTaskHelper.isMultiDsTarget(model)){
			EtlParamRefDimBO etlParamRefBO = new EtlParamRefDimBO();
			etlParamRefBO.setRefType("EpmDimension");
			etlParamRefBO.setApp(D.s(model.getValue("apptar")));
			etlParamRefBO.setModel((Long) model.getValue("modeltar_id"));
			etlParamRefBO.setDataModel((Long) model.getValue("datamodetar_id"));
			etlParamRefBO.setBizModel((Long)model.getValue("bizmodeltar_basedata_id"));
			etlParamRefBO.setValue(getFilterTargetColumn(model, D.s(model.getValue("param_number", row))));
			param.put("data", JSONUtils.toJson(etlParamRefBO));
		}
		FormOpener.showForm(form, "epdm_etl_param_ref", "", param, fieldKey);
	}

	//获取过滤绑定的 目标列
	private static String getFilterTargetColumn(IDataModel model, String filterColumn) {
		// Finds the target column that a parameter's filter column maps to. In the mid view the
		// name is first translated to the mid table's field name. Mapping rows are scanned in
		// order, and a source column matches the filter column itself or with an "_in" or "_eq"
		// suffix, ignoring case: parameter "org_in" matches source "ORG". Rows whose target holds
		// a comma are passed over and the scan goes on. No match gives "".
		if (StringUtils.isEmpty(filterColumn)) {
			return "";
		}
		String mappingEntriesName = EtlMappingHelper.getTarMappingEntriesName(model);
		String srcColumnName = EtlMappingHelper.getTarMappingField(model, "src_column");
		String tarColumnName = EtlMappingHelper.getTarMappingField(model, "tar_column");
		if (EtlMappingHelper.isChangeMidView(model)) {
			filterColumn = EPDMETLTaskHelper.getMidTableFieldName(D.l(model.getValue("id")),filterColumn);
		}
		DynamicObjectCollection mappingEntry = model.getEntryEntity(mappingEntriesName);
		for (DynamicObject mapping : mappingEntry) {
			String srcColumn = mapping.getString(srcColumnName);
			if (filterColumn.equalsIgnoreCase(srcColumn)
					|| filterColumn.equalsIgnoreCase(srcColumn + "_in")
					|| filterColumn.equalsIgnoreCase(srcColumn + "_eq")) {
				String tarColumn = mapping.getString(tarColumnName);
				if (!tarColumn.contains(",")) {    // 一对多，多对一不能绑定
					return tarColumn;
				}
			}
		}
		return "";
	}

	// 聚合字段选择
	public static void showGroupFieldSelectForm(AbstractFormPlugin form, IDataModel model, String fieldKey, int row) {
		// When the isaggr check fails, a tip asks the user to turn on the aggregation switch first
		// and no dialog opens.
		boolean isAggr = D.x(model.getValue("isaggr"));
		if (!isAggr) {
			form.getView()
					.showTipNotification(ResManager.loadKDString("请先打开目标数据是否聚合开关。",
							"DataQueryUtil_24", "epm-epml-formplugin"));
			return;
		}
		// Prefixing "tar_" makes getEntityDynamicObject read the target data model whatever the
		// field key is; an id of 0 means no target was chosen.
		long outputId = getEntityId("tar_" + fieldKey, model);
		if (outputId == 0) {
			form.getView().showTipNotification(ResManager.loadKDString("请先选择目标数据。", "DataQueryUtil_7",
					"epm-epml-formplugin"), 2000);
		} else {
			Map<String, Object> param = new HashMap<>(16);
			Map<String, Object> customData = new HashMap<>(16);
			customData.put("$row", row);
			customData.put("#FLAG", fieldKey);
			param.put("customData", customData);
			param.put("resourceId", outputId);
			param.put("single", Boolean.FALSE);
			DynamicObjectCollection entryEntity = model.getEntryEntity("tar_fields");
			// Numeric target field names go to the dialog as filterList, and the comma-separated
			// current value goes as chooseList, so a saved "amount,qty" preselects ["amount",
			// "qty"].
			List<String> filterList = entryEntity.stream()
					.filter(o -> DataModelFieldDataTypeEnum.isNumberType(o.getString("data_type_tar")))
					.map(o -> o.getString("field_name_tar"))
					.collect(Collectors.toList());
			param.put("filterList", filterList);

			//已选字段
			String aggrValue = D.s(model.getValue(fieldKey));
			if (StringUtils.isNotEmpty(aggrValue)) {
				param.put("chooseList", Arrays.asList(aggrValue.split(",")));
			}
			FormOpener.showForm(form, "epdm_etl_field_select", "", param, fieldKey);
		}
	}

	public static void showTableClearRangeForm(AbstractFormPlugin form, IDataModel model, String fieldKey) {
		// Opens the clearing-range editor only after the pre-clear switch is on. A target data
		// model with a multidimensional extension opens the clear-data page through
		// EPDMETLTaskHelper. A plain table opens epdm_cleardata_table with the saved range and the
		// non-empty parameter numbers of the params entry.
		boolean preClear = D.x(model.getValue("preclear"));
		if (!preClear) {
			form.getView()
					.showTipNotification(
							ResManager.loadKDString("请先打开前置清数开关。", "DataQueryUtil_22", "epm-epml-formplugin"));
			return;
		}
		Map<String, Object> params = new HashMap<>(16);
		MDModel mdModel =
				DataModelServiceHelper.get().queryDataModelBizExtByPreModel((Long) IDataModelUtils.getModelValue("datamodetar", model, "id"));
		if (mdModel != null) {//多维模型表清数
			EPDMETLTaskHelper.openClearDataPage(form.getView(), form);
		} else {
			String backKey = fieldKey;
			params.put("dataModelId", IDataModelUtils.getModelValue("datamodetar", model, "id"));
			params.put("clearScope", model.getValue("clearrangevalue"));
			DynamicObjectCollection paramsEntry = model.getEntryEntity("params");
			List<String> paramNumbers = paramsEntry.stream().map(row -> row.getString("param_number")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
			params.put("paramNumbers", paramNumbers);
			FormOpener.showForm(form, "epdm_cleardata_table", ResManager.loadKDString("清数范围","DataQueryUtil_23","epm-epml-formplugin"), params, backKey);
		}
	}

	public static Set<Long> getScopeExpressIds(Long modelId, Long bizModelId) {
		return EPDMETLTaskHelper.getScopeExpressIds(modelId,bizModelId);
	}

	private static void openMeasureFields(AbstractFormPlugin form, IDataModel model, String fieldKey, boolean isLikeNumber) {
		// A source data model is required unless the source is a general-ledger business object,
		// whose fields are built locally. The result_fields rows are split by
		// EtlDataViewHelper.likeNumber on their data_type: number-like names are sent as
		// filterList for a measure, the rest for a text measure. The ledger case sends a field
		// tree in fieldJsonArray instead of the resource id.
		boolean isGlQueryBizObjectSrc = DataQueryUtil.isGlQueryBizObjectSrc(model);
		if (model.getValue("datamodesrc") == null && !isGlQueryBizObjectSrc) {
			form.getView()
					.showTipNotification(ResManager.loadKDString("请先选择来源模型。", "DataQueryUtil_19", "epm-epml-formplugin"));
			return;
		}
		DynamicObjectCollection entryEntity = model.getEntryEntity("result_fields");
		List<String> filterList;
		if (isLikeNumber) {
			filterList =  entryEntity.stream()
					.filter(dy -> EtlDataViewHelper.likeNumber(dy.getString("data_type"),"0"))
					.map(o -> o.getString("field_name"))
					.collect(Collectors.toList());
		} else {
			filterList =  entryEntity.stream()
					.filter(dy -> !EtlDataViewHelper.likeNumber(dy.getString("data_type"),"0"))
					.map(o -> o.getString("field_name"))
					.collect(Collectors.toList());
		}

		Map<String, Object> param = new HashMap<>(8);
		if(isGlQueryBizObjectSrc){
			DynamicObjectCollection calDimensions = getCalDimensions();
			JSONArray bizFieldList = convertCalDimsToFieldJson(calDimensions, model.getValue("bizobject"));
			param.put("fieldJsonArray", bizFieldList);
		} else {
			param.put("resourceId", model.getValue("datamodesrc_id"));
		}
		param.put("filterList", filterList);
		FormOpener.showForm(form, "epdm_etl_field_select", "", param, fieldKey);
	}

	public static void setEntry(IDataModel model, String entryId, DynamicObject update) {
		IDataModelUtils.setEntry(model, entryId, update);
	}

	//弹框进行值转换编辑 输入输出用源字段和目标字段代替
	protected static void showValueConvertForm(AbstractFormPlugin form, IDataModel model, int row, String columnPrefix) {
		// The prefix, "" or "mid_", chooses the entry through EtlMappingHelper and is put in front
		// of src_column, tar_column, vc_rule and vc_rule_hidden. The dialog needs both a source
		// and a target column on the row. An empty entry, a negative row or a missing column shows
		// a tip instead.
		Map<String, Object> params = new HashMap<>(16);
		params.put("$row", row);
		params.put("number", model.getValue("number"));
		params.put("input", "-");
		params.put("output", "-");
		String mappingEntriesName = EtlMappingHelper.getMappingEntriesNameByPrefix(columnPrefix);
		DynamicObjectCollection dynamicObjects = model.getEntryEntity(mappingEntriesName);
		if (null == dynamicObjects || dynamicObjects.isEmpty() || row < 0) {
			form.getView().showTipNotification(
					ResManager.loadKDString("请先填写源字段和目标字段。", "DataQueryUtil_3", "epm-epml-formplugin"), 2000);
			return;
		}
		DynamicObject obj = dynamicObjects.get(row);
		String srcColumnName = columnPrefix + "src_column";
		String tarColumnName = columnPrefix + "tar_column";
		String vcRuleColumnName = columnPrefix + "vc_rule";
		String vcRuleHiddenColumnName = columnPrefix + "vc_rule_hidden";
		if (null == obj || StringUtils.isEmpty(D.s(obj.get(srcColumnName))) || StringUtils.isEmpty(D.s(obj.get(tarColumnName)))) {
			form.getView().showTipNotification(
					ResManager.loadKDString("请先填写源字段和目标字段。", "DataQueryUtil_3", "epm-epml-formplugin"), 2000);
			return;
		}
		// The hidden column holds the saved rule as base data; its number, or null when there is
		// none, tells the dialog which rule to open.
		Object vc = obj.get(vcRuleHiddenColumnName);
		String vcNumber = null != vc ? ((DynamicObject) vc).getString("number") : null;
		params.put("vc_number", vcNumber);
		if (StringUtils.isEmpty(D.s(obj.get(vcRuleColumnName))) && !StringUtils.isEmpty(D.s(vcNumber))) {
			//如果界面没有 但数据库有值 就删除 保持一致 避免手动删除界面数据无效
			DeleteServiceHelper.delete("epdm_etl_vc_form", EPDMETLTaskHelper
					.getVcUniqueFilter(vcNumber, obj.getString(srcColumnName), obj.getString(tarColumnName)).toArray());
		}
		// The callback key is the rule column name, "vc_rule" or "mid_vc_rule". These are the two
		// rowField values for which setReturnVariable also stores the rule record.
		params.put("input", obj.get(srcColumnName));
		params.put("output", obj.get(tarColumnName));
		FormOpener.showForm(form, "epdm_etl_vc_form_window", ResManager.loadKDString("值转换规则", "DataQueryUtil_2", "epm-epml-formplugin"), params, vcRuleColumnName);
	}

	//任务发送消息通知
	private static void showNoticeSendForm(AbstractFormPlugin form, IDataModel model, String fieldKey) {
		// "notice_tar" ends with "_tar", so the target data model supplies the resource id. The
		// success button returns under "success_notice" and every other key under "failed_notice".
		IFormView view = form.getView();
		long outputId = getEntityId("notice_tar", model);
		if (outputId == 0) {
			view.showTipNotification(ResManager.loadKDString("请先选择 实体 / 数据表 / 视图 数据模型。", "DataQueryUtil_4",
					"epm-epml-formplugin"), 5000);
		} else {
			Map<String, Object> param = new HashMap<>(16);
			param.put("resourceId", outputId); // 目标数据模型
			String callBackKey;
			if ("newbtn_ok".equals(fieldKey)) {
				callBackKey = "success_notice";
			} else {
				callBackKey = "failed_notice";
			}
			FormOpener.showForm(form, "epdm_etl_notice_send", ResManager.loadKDString("消息通知", "DataQueryUtil_5",
					"epm-epml-formplugin"), param, callBackKey);
		}
	}

	//字段映射中字段名称
	private static void showMappingOutputParamsForm(AbstractFormPlugin form, IDataModel model, String fieldKey, int row, String callback) {
		// Aggregate function keys open the function selector with just the row. A business object
		// source clicking src_column gets the locally built field tree, with the row's current
		// columns preselected. Every other key needs a data model chosen by getEntityId's naming
		// rule: src_column, ts_field and mid_src_column read the source, while tar_column and
		// mid2_tar_column read the target.
		if (fieldKey.equals("aggr_fn") || fieldKey.equals("mid_aggr_fn")) {
			Map<String, Object> params = new HashMap<>(16);
			params.put("$row", row);
			FormOpener.showForm(form, "isc_aggr_fn_selecor", ResManager.loadKDString("选择运行函数", "DataQueryUtil_6", "epm-epml-formplugin"), params, fieldKey);
		} else {
			// 特定业务对象取数：源字段从业务对象字段中选择，初始化选中已映射的字段
			if ("src_column".equals(fieldKey) && isBizObjectSrc(model)) {
				DynamicObjectCollection calDimensions = getCalDimensions();
				JSONArray bizFieldList = convertCalDimsToFieldJson(calDimensions, model.getValue("bizobject"));
				Map<String, Object> param = new HashMap<>(16);
				Map<String, Object> customData = new HashMap<>(16);
				customData.put("$row", row);
				customData.put("#FLAG", fieldKey);
				param.put("customData", customData);
				param.put("fieldJsonArray", bizFieldList);
				param.put("single", Boolean.FALSE);
				param.put("chooseList",getFieldValues(model,"mapping_entries", fieldKey, row));
				if ("src_column".equals(fieldKey)) {
					DynamicObjectCollection entryEntity = model.getEntryEntity("result_fields");
					List<String> filterList = entryEntity.stream()
							.map(o -> o.getString("field_name"))
							.collect(Collectors.toList());
					param.put("filterList", filterList);
				}
				FormOpener.showForm(form, getFieldSelectFormId(model, fieldKey), "", param, callback);
			} else {
				long outputId = getEntityId(fieldKey, model);
				if (outputId == 0) {
					form.getView().showTipNotification(
							ResManager.loadKDString("请先选择目标数据。", "DataQueryUtil_7", "epm-epml-formplugin"), 2000);
				} else {
					Map<String, Object> param = new HashMap<>(16);
					Map<String, Object> customData = new HashMap<>(16);
					customData.put("$row", row);
					customData.put("#FLAG", fieldKey);
					param.put("customData", customData);
					param.put("resourceId", outputId);
					param.put("single", Boolean.FALSE);
					// Only tar_column and src_column send extra lists. selectList holds the
					// tar_column value of every mapping row, and chooseList holds the comma-split
					// value of the clicked row. For the source, filterList holds the names in
					// result_fields.
					if ("tar_column".equals(fieldKey)) {
						String entryName = getEntryName(fieldKey);
						DynamicObjectCollection entryEntity = model.getEntryEntity(entryName);
						List<String> selectList = entryEntity.stream()
								.map(o -> o.getString(fieldKey))
								.collect(Collectors.toList());
						param.put("selectList", selectList);
						param.put("chooseList",getFieldValues(model,"mapping_entries", fieldKey, row));
					} else if ("src_column".equals(fieldKey)) {
						DynamicObjectCollection entryEntity = model.getEntryEntity("result_fields");
						List<String> filterList = entryEntity.stream()
								.map(o -> o.getString("field_name"))
								.collect(Collectors.toList());
						param.put("filterList", filterList);
						param.put("chooseList",getFieldValues(model,"mapping_entries", fieldKey, row));
					}
					FormOpener.showForm(form, getFieldSelectFormId(model, fieldKey), "", param, callback);
				}
			}
		}
	}

	//获取分录行中已选字段
	private static List<String> getFieldValues(IDataModel model,String entry, String fieldKey, int row) {
		// Splits the clicked row's value on commas into a new list; row 1 holding "a,b" gives
		// ["a", "b"]. A missing entry, a negative row or a row past the end returns an empty list.
		List<String> chooseList = new ArrayList<>(10);
		DynamicObjectCollection entryEntity = model.getEntryEntity(entry);
		if (entryEntity == null || entryEntity.size()<=row || row<0) {
			return chooseList;
		}
		String chooseValue = entryEntity.get(row).getString(fieldKey);
		if (StringUtils.isNotEmpty(chooseValue)) {
			Arrays.stream(chooseValue.split(",")).forEach(f -> chooseList.add(f));
		}
		return chooseList;
	}

	//显示字段
	private static void showApiResultFieldForm(AbstractFormPlugin form, IDataModel model, String fieldKey, int row, String callback) {
		DynamicObjectCollection apiResults = model.getEntryEntity("api_result");
		showApiResultFieldForm(form, fieldKey, row, callback, apiResults);
	}

	//按是否数值类型过滤输出结果字段后显示
	private static void showApiResultNumberFilter(AbstractFormPlugin form, IDataModel model, String fieldKey, int row, String callback, boolean isNumber) {
		// A new collection is filled with the api_result rows and removeIf prunes that collection.
		// Rows whose result_data_type is number-like by EtlDataViewHelper.likeNumber stay when
		// isNumber is true; the others stay when it is false.
		DynamicObjectCollection apiResults = new DynamicObjectCollection();
		apiResults.addAll(model.getEntryEntity("api_result"));
		if (isNumber)  {
			apiResults.removeIf( result -> !EtlDataViewHelper.likeNumber(result.getString("result_data_type"),"0"));
		} else {
			apiResults.removeIf( result -> EtlDataViewHelper.likeNumber(result.getString("result_data_type"),"0"));
		}
		showApiResultFieldForm(form, fieldKey, row, callback, apiResults);
	}

	public static void showApiResultFieldForm(AbstractFormPlugin form, String fieldKey, int row, String callback, DynamicObjectCollection apiResults) {
		// An empty list shows a tip naming what to fill in, chosen in order by multi-source,
		// script query, then ledger business object source; for any other source the name part is
		// blank. Otherwise a flat list is built in which every item is a leaf with pid 0, and ids
		// count up from 1. Rows without a result field name are skipped without using an id, so
		// three rows with the middle one blank get ids 1 and 2.
		if (apiResults == null || apiResults.isEmpty() ) {
			String labelStr = "";
			if (EPDMETLTaskHelper.isMultiDsSrc(form.getView().getModel())) {
				labelStr = ResManager.loadKDString("维度信息", "EtlTaskFormPlugin_25", "epm-epml-formplugin");
			} else if (DataQueryUtil.isScriptQuery(form.getView().getModel())) {
				labelStr = ResManager.loadKDString("输出结果", "EtlTaskFormPlugin_32", "epm-epml-formplugin");
			}else if (DataQueryUtil.isGlQueryBizObjectSrc(form.getView().getModel())) {
				labelStr = ResManager.loadKDString("取数字段", "DataQueryUtil_31", "epm-epml-formplugin");
			}
			form.getView().showTipNotification(
					String.format(ResManager.loadKDString("请先填写%1$s字段。", "DataQueryUtil_8", "epm-epml-formplugin"), labelStr));
			return;
		}
		List<Map<String, Object>> fieldList = new ArrayList<>(10);
		Long fieldId = 0L;
		for (DynamicObject field : apiResults) {
			Map<String, Object> fieldMap = new HashMap<>(16);
			if (StringUtils.isEmpty(D.s(field.get("result_field_name")))) {
				continue;
			}
			fieldMap.put("id", ++fieldId);
			fieldMap.put("pid", 0L);
			fieldMap.put("fullnumber", field.get("result_field_name"));
			fieldMap.put("field", field.get("result_field_name"));
			fieldMap.put("data_type", field.get("result_data_type"));
			fieldMap.put("label", field.get("result_field_label"));
			fieldMap.put("is_multiple", field.get("result_is_multiple"));
			fieldMap.put("is_required", field.get("result_is_required"));
			fieldMap.put("is_primary_key", field.get("result_is_primary_key"));
			fieldMap.put("is_private", field.get("is_private"));
			fieldMap.put("isLeaf", true);
			fieldList.add(fieldMap);
		}
		Map<String, Object> param = new HashMap<>(16);
		Map<String, Object> customData = new HashMap<>(16);
		customData.put("$row", row);
		customData.put("#FLAG", fieldKey);
		param.put("fieldList", fieldList);
		param.put("customData", customData);
		FormOpener.showForm(form, "epdm_etl_field_select", "", param, callback);
	}

	//多维字段
	private static void showDimensionFieldForm(AbstractFormPlugin form, IDataModel model, String fieldKey, int row, String callback) {
		// Builds the choice list from tar_fields for a multi-source target, in the same flat shape
		// as showApiResultFieldForm. It skips no rows, and the key, required, multiple and private
		// flags are fixed to false. The clicked mapping row's current value is preselected through
		// chooseList, read from the mapping entry that EtlMappingHelper picks for the key.
		DynamicObjectCollection tarFields = model.getEntryEntity("tar_fields");
		if (tarFields == null || tarFields.isEmpty() ) {
			form.getView().showTipNotification(
					ResManager.loadKDString("请先填写多维数据源信息。", "DataQueryUtil_17", "epm-epml-formplugin"));
			return;
		}
		List<Map<String, Object>> fieldList = new ArrayList<>(10);
		Long fieldId = 0L;
		for (DynamicObject field : tarFields) {
			Map<String, Object> fieldMap = new HashMap<>(16);
			fieldMap.put("id", ++fieldId);
			fieldMap.put("pid", 0L);
			fieldMap.put("fullnumber", field.get("field_name_tar"));
			fieldMap.put("field", field.get("field_name_tar"));
			fieldMap.put("data_type", field.get("data_type_tar"));
			fieldMap.put("label", field.get("field_label_tar"));
			fieldMap.put("is_multiple", false);
			fieldMap.put("is_required", false);
			fieldMap.put("is_primary_key", false);
			fieldMap.put("is_private", false);
			fieldMap.put("isLeaf", true);
			fieldList.add(fieldMap);
		}
		Map<String, Object> param = new HashMap<>(16);
		Map<String, Object> customData = new HashMap<>(16);
		customData.put("$row", row);
		customData.put("#FLAG", fieldKey);
		param.put("fieldList", fieldList);
		param.put("customData", customData);
		String mappingEntriesName = EtlMappingHelper.getMappingEntriesNameByField(fieldKey);
		param.put("chooseList",getFieldValues(model,mappingEntriesName, fieldKey, row));
		FormOpener.showForm(form, "epdm_etl_field_select", "", param, callback);
	}

	public static void setReturnVariable(ClosedCallBackEvent evt, IFormView view, String entries, String key,
										 String rowField) {
		// Handles dialogs that return a map holding "$row" and the value under key. A null return,
		// a missing row or a missing value leaves the form as it is. For the two value-conversion
		// columns, the record with the returned vc_id is also loaded from epdm_etl_vc_form into
		// the matching hidden column, which showValueConvertForm later reads.
		Object data = evt.getReturnData();
		if (data == null) {
			return;
		}
		Map<?, ?> map = (Map<?, ?>) data;
		Object rowValue = map.get("$row");
		Object expression = map.get(key);
		if (rowValue == null || expression == null) {
			return;
		}
		DynamicObject row = view.getModel().getEntryRowEntity(entries, D.i(rowValue));
		row.set(rowField, D.s(expression));
		if ("vc_rule".equals(rowField)) {
			row.set("vc_rule_hidden", BusinessDataServiceHelper.loadSingle(map.get("vc_id"), "epdm_etl_vc_form"));
		}
		if ("mid_vc_rule".equals(rowField)) {
			row.set("mid_vc_rule_hidden", BusinessDataServiceHelper.loadSingle(map.get("vc_id"), "epdm_etl_vc_form"));
		}
		view.updateView(entries);
	}

	//设置字段映射选中的字段
	public static void setMappingFields(AbstractFormPlugin form, IDataModel model, List<Map<String, Object>> dataList) {
		// The #FLAG of the first item decides the entry for the whole list. Both "src_column" and
		// "tar_column" are stripped from it, so "mid_src_column" gives prefix "mid_" and
		// "tar_column" gives "". After the rows are written, target column editability is
		// recomputed and the entry is refreshed.
		if (null == dataList || dataList.isEmpty()) {
			return;
		}
		Map<String, Object> customData = (Map<String, Object>) dataList.get(0).get("customData");
		String columnName = D.s(customData.get("#FLAG"));
		String columnPrefix = columnName.replace("src_column", "").replace("tar_column", "");
		String mappingEntriesName = EtlMappingHelper.getMappingEntriesNameByPrefix(columnPrefix);
		DynamicObjectCollection entries = model.getDataEntity(true).getDynamicObjectCollection(mappingEntriesName);
		updateMappingEntryByDataList(entries, dataList, model);
		EPDMETLTaskHelper.enableTarColumn(form.getView(), model);
		form.getView().updateView(mappingEntriesName);
	}

	private static void updateMappingEntryByDataList(DynamicObjectCollection entries, List<Map<String, Object>> dataList, IDataModel model) {
		// The joiners are shared across the loop, so on a multi-source target every item lands on
		// the clicked row and the column grows from "a" to "a,b" to "a,b,c". Elsewhere the index
		// shifts each item down one row: three source items picked on row 2 fill rows 2, 3 and 4.
		// The "mid_" prefix always takes the single-column path.
		Map<String, String> mdDimTypeMap = EPDMETLTaskHelper.getTarFieldDimType(model);
		StringJoiner srcFieldJoiner = new StringJoiner(",");
		StringJoiner srcLabelJoiner = new StringJoiner(",");
		StringJoiner tarFieldJoiner = new StringJoiner(",");
		StringJoiner tarLabelJoiner = new StringJoiner(",");
		int index = 0;
		for (Map<String, Object> map : dataList) {
			Map<String, Object> customData = (Map<String, Object>) map.get("customData");
			int row = D.i(customData.get("$row"));
			String columnName = D.s(customData.get("#FLAG"));
			boolean isSrcColumn = columnName.contains("src_column");
			String columnPrefix = columnName.replace("src_column", "").replace("tar_column", "");
			boolean isMultiDs = EPDMETLTaskHelper.isMultiDsTarget(model) && !"mid_".equals(columnPrefix);
			DynamicObject object;
			if (isSrcColumn) {
				object = getOrCreateSrcEntry(entries, row, index, isMultiDs, columnPrefix);
				if (object != null) {
					fillSrcFields(object, map, isMultiDs, srcFieldJoiner, srcLabelJoiner, columnPrefix);
				}
			} else {
				object = createTarEntry(entries, row, index, isMultiDs);
				fillTarFields(object, map, isMultiDs, tarFieldJoiner, tarLabelJoiner, columnPrefix);
			}
			// Mapped type is recomputed only for the main and "mid2_" entries, the same prefixes
			// whose member mapping the fill methods clear.
			if (StringUtils.isEmpty(columnPrefix) || "mid2_".equals(columnPrefix)) {
				EPDMETLTaskHelper.changeMappedTypeOneRow(object, mdDimTypeMap, columnPrefix);
			}
			index++;
		}
	}

	private static DynamicObject getOrCreateSrcEntry(DynamicObjectCollection entries,
													 int row, int index, boolean isMultiDs, String columnPrefix) {
		// Returns an existing row and never adds one. Outside multi-source targets the row must
		// exist and already have a target column. Otherwise null is returned and fillSrcFields is
		// skipped, so selected source fields beyond the mapped rows are not written.
		if (isMultiDs) {
			return entries.get(row);
		}
		int actualRow = row + index;
		if (actualRow >= entries.size()) {
			return null;
		}
		DynamicObject obj = entries.get(actualRow);
		return (obj != null && !StringUtils.isEmpty(obj.getString(columnPrefix + "tar_column")))
				? obj : null;
	}

	private static DynamicObject createTarEntry(DynamicObjectCollection entries,
												int row, int index, boolean isMultiDs) {
		// Target selections go through IDataModelUtils.addNewMappingEntry with a new id. The
		// position is the clicked row for a multi-source target and row plus index otherwise.
		int actualRow = isMultiDs ? row : row + index;
		return IDataModelUtils.addNewMappingEntry(entries, ID.genLongId(), actualRow);
	}

	private static void fillSrcFields(DynamicObject object, Map<String, Object> map,
									  boolean isMultiDs, StringJoiner fieldJoiner, StringJoiner labelJoiner,
									  String columnPrefix) {
		// Multi-source rows receive the joined value so far, other rows the single item. Setting a
		// source also clears the row's fixed value, and member mapping is reset for the main and
		// "mid2_" entries.
		if (isMultiDs) {
			object.set(columnPrefix + "src_column",
					fieldJoiner.add(D.s(map.get("fullnumber"))).toString());
			object.set(columnPrefix + "src_desc",
					labelJoiner.add(buildMappingDesc(map)).toString());
		} else {
			object.set(columnPrefix + "src_column", map.get("fullnumber"));
			object.set(columnPrefix + "src_desc", buildMappingDesc(map));
		}
		object.set(columnPrefix + "fixed_value", null);

		if (StringUtils.isEmpty(columnPrefix) || "mid2_".equals(columnPrefix)) {
			object.set(columnPrefix + "membermap", "");
		}
	}

	private static void fillTarFields(DynamicObject object, Map<String, Object> map,
									  boolean isMultiDs, StringJoiner fieldJoiner, StringJoiner labelJoiner,
									  String columnPrefix) {
		// Uses the same joining rule as fillSrcFields but leaves the fixed value alone; member
		// mapping is cleared for the main and "mid2_" entries.
		if (isMultiDs) {
			object.set(columnPrefix + "tar_column",
					fieldJoiner.add(D.s(map.get("fullnumber"))).toString());
			object.set(columnPrefix + "tar_desc",
					labelJoiner.add(buildMappingDesc(map)).toString());
		} else {
			object.set(columnPrefix + "tar_column", map.get("fullnumber"));
			object.set(columnPrefix + "tar_desc", buildMappingDesc(map));
		}
		//清空成员映射
		if (StringUtils.isEmpty(columnPrefix) || "mid2_".equals(columnPrefix)) {
			object.set(columnPrefix + "membermap", "");
		}
	}

	private static String buildMappingDesc(Map<String, Object> map) {
		// The label gets a primary-key suffix and then a required suffix. With the default texts,
		// a required primary key labelled "Code" becomes "Code-主键-必填".
		String desc = D.s(map.get("label"));
		if (D.x(map.get("is_primary_key"))) {
			desc = String.format(ResManager.loadKDString("%s-主键", "DataQueryUtil_9",
					"epm-epml-formplugin"), desc);
		}
		if (D.x(map.get("is_required"))) {
			desc = String.format(

					ResManager.loadKDString("%s-必填", "DataQueryUtil_10", "epm-epml-formplugin"), desc);
		}
		return desc;
	}

	/**
	 * 过滤器界面，勾选变量时打开变量选择
	 * @param form
	 * @param model
	 * @param fieldKey
	 * @param row
	 */
	protected static void showFilterValueFixedForm(AbstractFormPlugin form, IDataModel model, String fieldKey, int row) {
		// Only a row marked as a variable (isvar) reacts: the click is forwarded to the
		// vars_basedata control, which opens its own base data picker. Other rows do nothing.
		boolean isvar = D.x(model.getValue("isvar", row));
		if (isvar) {
			BasedataEdit varBasedata = (BasedataEdit) form.getControl("vars_basedata");
			varBasedata.click();
		}
	}

	/**
	 * Builds the parameter map used by field dialogs: customData carries the row under "$row", and
	 * resourceId carries the data model id.
	 */
	private static Map<String, Object> prepareParam(int row, long outputId) {
		Map<String, Object> param = new HashMap<>(16);
		Map<String, Object> customData = new HashMap<>(16);
		customData.put("$row", row);
		param.put("customData", customData);
		param.put("resourceId", outputId);
		return param;
	}

	public static void showOutputForm(AbstractFormPlugin form, IDataModel model, String fieldKey, int row) {
		// A business object source with a key in sourceFields uses the locally built tree.
		// Otherwise the data model comes from getEntityId, and 0 shows a tip. The callback key is
		// the entry name, such as "filters" for filter_column.
		IFormView view = form.getView();

		if (isBizObjectSrc(model) && sourceFields.contains(fieldKey)) {//特定业务对象 作为过滤条件|源字段
			showGlSrcOutputForm(form, model, fieldKey, row);
			return;
		}

		long outputId = getEntityId(fieldKey, model);
		if (outputId == 0) {
			view.showTipNotification(ResManager.loadKDString("请先选择 实体 / 数据表 / 视图 数据模型。", "DataQueryUtil_4",
					"epm-epml-formplugin"), 5000);
		} else {
			String entryName = getEntryName(fieldKey);
			Map<String, Object> param = new HashMap<>(16);
			Map<String, Object> customData = new HashMap<>(16);
			customData.put("$row", row);
			param.put("customData", customData);
			param.put("resourceId", outputId);
			// 目标表（排序字段） -> 字段名称
			if ("sort_field".equals(fieldKey) || "field_name_tar".equals(fieldKey) || "field_name".equals(fieldKey)) {
				DynamicObjectCollection entryEntity = model.getEntryEntity(entryName);
				List<String> selectList = entryEntity.stream()
						.map(o -> o.getString(fieldKey))
						.collect(Collectors.toList());
				param.put("selectList", selectList);
			}
			FormOpener.showForm(form, getFieldSelectFormId(model, fieldKey), "", param, entryName);
		}
	}

	private static void showGlSrcOutputForm(AbstractFormPlugin form, IDataModel model, String fieldKey, int row) {
		// Starts from the full field tree built for the business object. For sort_field and
		// field_name, the top level is narrowed to fields that are neither filter-only nor
		// private, and the columns already used in the entry go as selectList. filter_column keeps
		// the full tree and narrows it with filterList.
		DynamicObjectCollection calDimensions = getCalDimensions();
		JSONArray bizFieldList = convertCalDimsToFieldJson(calDimensions, model.getValue("bizobject"));

		String entryName = getEntryName(fieldKey);
		Map<String, Object> param = new HashMap<>(16);
		Map<String, Object> customData = new HashMap<>(16);
		customData.put("$row", row);
		param.put("customData", customData);
		param.put("fieldJsonArray", bizFieldList);
		if ("sort_field".equals(fieldKey) || "field_name".equals(fieldKey)) {
			JSONArray outputFieldList = new JSONArray();
			for (int i = 0; i < bizFieldList.size(); i++) {
				JSONObject f = bizFieldList.getJSONObject(i);
				boolean isFilterOnly = D.x(f.getBoolean("is_filter_only"));
				boolean isPrivate = D.x(f.getBoolean("is_private"));
				if (!isFilterOnly && !isPrivate) {
					outputFieldList.add(f);
				}
			}
			param.put("fieldJsonArray", outputFieldList);
			DynamicObjectCollection entryEntity = model.getEntryEntity(entryName);
			List<String> selectList = entryEntity.stream()
					.map(o -> o.getString(fieldKey))
					.collect(Collectors.toList());
			param.put("selectList", selectList);
		} else if ("filter_column".equals(fieldKey)) {
			// filter_column 过滤条件中的取数字段:
			//   - 排除 is_output_only (仅输出字段) 和 is_private 字段
			//   - 有编码子字段(is_number)的节点只保留编码子字段
			//   - 子字段中如果存在chkisinternalcompany，则保留
			List<String> filteredFields = new ArrayList<>();
			// Walks the tree breadth-first. A leaf is kept unless it is output-only or private,
			// and an output-only group is skipped with all its children. A group with any
			// is_number child contributes only its is_number children and those whose field ends
			// with chkisinternalcompany, and is not walked further; other groups are queued. For
			// example, a customer dimension with id, number, name and chkisinternalcompany yields
			// its number and chkisinternalcompany paths.
			Queue<JSONArray> queue = new LinkedList<>();
			queue.add(bizFieldList);
			while (!queue.isEmpty()) {
				JSONArray array = queue.poll();
				for (int i = 0; i < array.size(); i++) {
					JSONObject field = array.getJSONObject(i);
					JSONArray children = field.getJSONArray("fields");
					if (children == null || children.isEmpty()) {
						boolean isOutputOnly = D.x(field.getBoolean("is_output_only"));
						boolean isPrivate = D.x(field.getBoolean("is_private"));
						if (!isOutputOnly && !isPrivate) {
							String fullnumber = field.getString("fullnumber");
							if (StringUtils.isNotEmpty(fullnumber)) {
								filteredFields.add(fullnumber);
							}
						}
					} else {
						boolean isOutputOnly = D.x(field.getBoolean("is_output_only"));
						if (!isOutputOnly) {
							boolean hasNumberChild = false;
							for (int j = 0; j < children.size(); j++) {
								JSONObject child = children.getJSONObject(j);
								if (D.x(child.getBoolean("is_number"))) {
									hasNumberChild = true;
									break;
								}
							}
							if (hasNumberChild) {
								for (int j = 0; j < children.size(); j++) {
									JSONObject child = children.getJSONObject(j);
									String key = child.getString("field");
									if (D.x(child.getBoolean("is_number"))) {
										String fullnumber = child.getString("fullnumber");
										if (StringUtils.isNotEmpty(fullnumber)) {
											filteredFields.add(fullnumber);
										}
									} else if (key != null && key.endsWith("chkisinternalcompany")) {
										filteredFields.add(child.getString("fullnumber"));
									}
								}
							} else {
								queue.add(children);
							}
						}
					}
				}
			}
			param.put("filterList", filteredFields);
		}
		FormOpener.showForm(form, getFieldSelectFormId(model, fieldKey), "", param, entryName);
	}

	public static void setFields(IDataModel model, IFormView view, Object returnData, String entryName) throws KDBizException {
		// Writes a field dialog's returned list into entryName. fixKey runs first, so the returned
		// maps carry is_candidate_key before they become rows. When the target's preset main model
		// belongs to EMR, rows flagged as candidate keys are then locked.
		if (returnData instanceof List) {
			DynamicObjectCollection entries = model.getDataEntity(true).getDynamicObjectCollection(entryName);
			List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData;
			if (!dataList.isEmpty()) {
				boolean flag = DataQueryUtil.fixKey(IDataModelUtils.getDynamicObjectId("datamodetar", model), dataList);
				updateEntryByDataList(entries, dataList, model, view);
				// 需要同步禁用主键字段
				if (flag) {
					DataQueryUtil.disEnableCandidateKeyField(view, entryName, "is_candidate_key", entries);
				}
				view.updateView(entryName);
			}
		}
	}

	public static boolean fixKey(long modelId, List<?> dataList) {
		// Returns false at once for a 0 id. Preset rows are read where mainmodel or datamodel
		// equals the id. The first row's main model decides the flag, which is true only when that
		// data model's appid is EMR, ignoring case. With the flag set, presets are indexed by
		// field, a later duplicate replacing an earlier one. Each item whose "field", or else
		// "fullnumber", matches then gets is_candidate_key from the preset's isunique. The flag is
		// returned even for an empty list.
		if (modelId == 0) {
			return false;
		}
		QFilter filter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", modelId)
				.or(EpdmDmPresetEnum.datamodel.name(), "=", modelId);
		String selectFields = EpdmDmPresetEnum.get().selectFields();
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), selectFields, new QFilter[]{filter});
		boolean flag = false;
		if (null != dynamicObjects && !dynamicObjects.isEmpty()) {
			//预置数据模型表，获取主模型id。判断主模型应用
			long mModelId = EpdmDmPresetEnum.mainmodel.getLong(dynamicObjects.get(0));
			if (mModelId > 0) {
				DynamicObject object = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), EpdmDatamodelEnum.get().selectFields(), new QFilter[]{new QFilter("id", "=", mModelId)});
				if (null != object && "EMR".equalsIgnoreCase(EpdmDatamodelEnum.appid.getString(object))) {
					flag = true;
				}
			}

			if (flag) {
				if (null != dataList && !dataList.isEmpty()) {
					Map<String, DynamicObject> rs = new HashMap<>(dynamicObjects.size());
					for (DynamicObject dy : dynamicObjects) {
						rs.put(EpdmDmPresetEnum.field.getString(dy), dy);
					}
					for (Object obj : dataList) {
						if (obj instanceof Map) {
							Map<String, Object> row = (Map<String, Object>) obj;
							String field;
							// containsKey, not a null test, chooses the key, so an item whose
							// "field" maps to null is looked up as null and its "fullnumber" is
							// not used.
							if (row.containsKey("field")) {
								field = (String) row.get("field");
							} else {
								field = (String) row.get("fullnumber");
							}
							if (rs.containsKey(field)) {
								row.put("is_candidate_key", EpdmDmPresetEnum.isunique.getBoolean(rs.get(field)));
							}
						} else {
							JSONObject jobj = (JSONObject) obj;
							String field;
							if (jobj.containsKey("field")) {
								field = (String) jobj.get("field");
							} else {
								field = (String) jobj.get("fullnumber");
							}
							if (rs.containsKey(field)) {
								jobj.put("is_candidate_key", EpdmDmPresetEnum.isunique.getBoolean(rs.get(field)));
							}
						}
					}
				}
			}
		}
		return flag;
	}

	public static Set<String> getExistedFieldSet(DynamicObjectCollection selectors, String entryName) throws KDBizException {
		// Builds the set of field values already used in the entry, so a selection cannot add a
		// duplicate. The filters entry returns an empty set, so the same column can be filtered
		// more than once. An entry name without a known field column throws KDBizException, but
		// only when the collection has a row to read.
		Set<String> fieldSet = new HashSet<>();
		if (!"filters".equals(entryName)) {
			// 过滤条件不排除已选字段
			Iterator<DynamicObject> iterator = selectors.iterator();
			while (iterator.hasNext()) {
				DynamicObject selector = iterator.next();
				String field = D.s(selector.get(getFieldNameByEntries(entryName)));
				if (field != null) {
					fieldSet.add(field);
				}
			}
		}
		return fieldSet;
	}

	public static long getEntityId(String fieldKey, IDataModel model) {
		// A missing data model gives 0, which callers treat as nothing chosen.
		DynamicObject dynamicObject = getEntityDynamicObject(fieldKey, model);
		return null == dynamicObject ? 0L : dynamicObject.getLong("id");
	}

	/**
	 * Examples of the rule below: "tar_column", "field_name_tar" and "notice_tar" read
	 * datamodetar, while "src_column", "sort_field" and "mid_src_column" read datamodesrc.
	 */
	public static DynamicObject getEntityDynamicObject(String fieldKey, IDataModel model) {
		DynamicObject dynamicObject;
		// A key starting with "tar_" or "mid2_tar_", or ending with "_tar", reads the target data
		// model, and every other key reads the source.
		if (fieldKey.startsWith("tar_") || fieldKey.startsWith("mid2_tar_") || fieldKey.endsWith("_tar")) {
			dynamicObject = (DynamicObject) model.getValue("datamodetar");
		} else {
			dynamicObject = (DynamicObject) model.getValue("datamodesrc");
		}
		return dynamicObject;
	}

	public static String getEntryName(String fieldKey) {
		// Maps a field key to the entry that owns it. The mid_ keys belong to src_to_mid and the
		// mid2_ keys to mid_to_tar. Unknown keys give "", which callers pass on as an entry name.
		switch (fieldKey) {
			case "src_column":
			case "tar_column":
			case "aggr_fn":
			case "fixed_value":
			case "vc_rule":
				return "mapping_entries";
			case "field_name":
				return "result_fields";
			case "field_name_tar":
				return "tar_fields";
			case "sort_field":
				return "order_by_fields";
			case "filter_column":
			case "filter_value_fixed":
			case "vars_basedata":
				return "filters";
			case "param_field_name":
				return "api_param";
			case "mid_src_column":
			case "mid_tar_column":
			case "mid_aggr_fn":
			case "mid_vc_rule":
				return "src_to_mid";
			case "mid2_src_column":
			case "mid2_tar_column":
			case "mid2_fixed_value":
				return "mid_to_tar";
			default:
				return "";
		}
	}

	public static int getEntryRowIndex(AbstractFormPlugin form, String fieldKey) {
		// Resolves the entry of the field, then asks IDataModelUtils for the row index in that
		// entry.
		String entryName = getEntryName(fieldKey);
		return IDataModelUtils.getEntryRowIndex(form, entryName);
	}

	// 是否是特定业务对象取数
	public static boolean isBizObjectSrc(IDataModel model) {
		// Returns false unless EPDMETLTaskHelper.isNewEntitySrc holds; the bizobject value must
		// then be one of five business objects. isGlQueryBizObjectSrc tests the same five values,
		// so for any model both methods return the same result.
		if (!EPDMETLTaskHelper.isNewEntitySrc(model)) {
			return false;
		}
		Object bizObject = model.getValue("bizobject");
		return isBizObjectSrcByValue(bizObject);
	}

	// 静态工具方法：判断是否为特定业务对象来源
	public static boolean isBizObjectSrcByValue(Object bizObjectValue) {
		// Tests the same five values as isBizObjectSrc, on a raw value without a model.
		return BizObjectEnum.GENERAL_VOUCHER.getValue().equals(bizObjectValue)
				|| BizObjectEnum.SUBJECT_BALANCE.getValue().equals(bizObjectValue)
				|| BizObjectEnum.CASH_FLOW.getValue().equals(bizObjectValue)
				|| BizObjectEnum.GENERAL_AGING.getValue().equals(bizObjectValue)
				|| BizObjectEnum.FA_ASSET_VALUE_CHANGE.getValue().equals(bizObjectValue);
	}

	// 是否是总账类业务对象取数
	public static boolean isGlQueryBizObjectSrc(IDataModel model){
		if (!EPDMETLTaskHelper.isNewEntitySrc(model)) {
			return false;
		}
		Object bizObject = model.getValue("bizobject");
		return BizObjectEnum.SUBJECT_BALANCE.getValue().equals(bizObject)
				|| BizObjectEnum.GENERAL_VOUCHER.getValue().equals(bizObject)
				|| BizObjectEnum.CASH_FLOW.getValue().equals(bizObject)
				|| BizObjectEnum.GENERAL_AGING.getValue().equals(bizObject)
				|| BizObjectEnum.FA_ASSET_VALUE_CHANGE.getValue().equals(bizObject);
	}

	public static DynamicObjectCollection getCalDimensions() {
		// 排除 valuetype=3 的核算维度，且名称不能为空
		QFilter qFilter = new QFilter("valuetype", "!=", "3");
		qFilter.and("name", "is not null", "");
		return QueryServiceHelper.query("bd_asstacttype",
				"id,number,name,valuetype,valuesource",
				qFilter.toArray());
	}

	/**
	 * 解析核算维度的子字段定义，返回 [pkField, pkLabel, numberField, numberLabel, nameField, nameLabel, nameDataType]
	 * valuetype 为 1 时通过 MetadataServiceHelper 从 valuesource 的基础资料元数据读取字段名和标题
	 */
	private static String[] getCalDimSubFieldDefs(DynamicObject dim) {
		// Defaults are id, number and name with localized labels and a string name type. Metadata
		// is read only for valuetype "1" with a valuesource entity name, and only when that entity
		// is base data. Its primary key, number property and name property replace the defaults
		// one by one when present, and a multilingual name property sets the type to ml_string. On
		// any exception, what was already read is kept and the rest stays at the defaults. Callers
		// here read only indices 0 to 5.
		String pkField = "id", pkLabel = "ID";
		String numberField = "number", numberLabel = ResManager.loadKDString("编码", "DataQueryUtil_35", "epm-epml-formplugin");
		String nameField = "name", nameLabel = ResManager.loadKDString("名称", "DataQueryUtil_36", "epm-epml-formplugin");
		String nameDataType = "string";
		String valuetype = dim.getString("valuetype");
		String valuesource = dim.getString("valuesource");
		if ("1".equals(valuetype) && StringUtils.isNotEmpty(valuesource)) {
			try {
				MainEntityType metaType = MetadataServiceHelper.getDataEntityType(valuesource);
				if (metaType instanceof BasedataEntityType) {
					BasedataEntityType bdType = (BasedataEntityType) metaType;
					ISimpleProperty pk = bdType.getPrimaryKey();
					if (pk != null && StringUtils.isNotEmpty(pk.getName())) {
						pkField = pk.getName();
						if (pk.getDisplayName() != null) {
							String lbl = pk.getDisplayName().getLocaleValue();
							if (StringUtils.isNotEmpty(lbl)) pkLabel = lbl;
						}
					}
					if (StringUtils.isNotEmpty(bdType.getNumberProperty())) {
						numberField = bdType.getNumberProperty();
						IDataEntityProperty numberProp = bdType.findProperty(numberField);
						if (numberProp != null && numberProp.getDisplayName() != null) {
							String lbl = numberProp.getDisplayName().getLocaleValue();
							if (StringUtils.isNotEmpty(lbl)) numberLabel = lbl;
						}
					}
					if (StringUtils.isNotEmpty(bdType.getNameProperty())) {
						nameField = bdType.getNameProperty();
						IDataEntityProperty nameProp = bdType.findProperty(nameField);
						if (nameProp != null) {
							if (nameProp.getDisplayName() != null) {
								String lbl = nameProp.getDisplayName().getLocaleValue();
								if (StringUtils.isNotEmpty(lbl)) nameLabel = lbl;
							}
							if (nameProp instanceof MuliLangTextProp) {
								nameDataType = "ml_string";
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
		return new String[]{pkField, pkLabel, numberField, numberLabel, nameField, nameLabel, nameDataType};
	}

	/**
	 * 按业务对象构建可选字段列表
	 */
	public static JSONArray convertCalDimsToFieldJson(DynamicObjectCollection calDimensions, Object bizObjectValue) {
		// Dispatches on the business object value. The fixed asset builder ignores the dimensions,
		// and an unknown value yields an empty array.
		if (BizObjectEnum.SUBJECT_BALANCE.getValue().equals(bizObjectValue)) {
			return convertSubjectBalanceFieldList(calDimensions);
		}
		if (BizObjectEnum.GENERAL_VOUCHER.getValue().equals(bizObjectValue)) {
			return convertGlEntityFieldList("gl_voucher", calDimensions);
		}
		if (BizObjectEnum.CASH_FLOW.getValue().equals(bizObjectValue)) {
			return convertGlEntityFieldList("gl_cashflow", calDimensions);
		}
		if (BizObjectEnum.GENERAL_AGING.getValue().equals(bizObjectValue)) {
			return convertGeneralAgingFieldList(calDimensions);
		}
		if (BizObjectEnum.FA_ASSET_VALUE_CHANGE.getValue().equals(bizObjectValue)) {
			return convertFaAssetValueChangeFieldList();
		}
		return new JSONArray();
	}

	private static JSONArray convertSubjectBalanceFieldList(DynamicObjectCollection calDimensions) {
		// Builds the balance list from gl_balance metadata with the dimension subtree, then
		// regroups it.
		JSONArray fieldList = convertGlEntityFieldList("gl_balance", calDimensions);
		return reorganizeBalanceFieldList(fieldList);
	}

	/**
	 * 余额表中归入"其他度量"(otherMeasures)分组的字段
	 */
	private static final Set<String> OTHER_MEASURE_FIELD_NAMES = new HashSet<>(Arrays.asList(
			"debitfor", "creditfor", "debitlocal", "creditlocal",
			"yeardebitfor", "yearcreditfor", "yeardebitlocal", "yearcreditlocal",
			"beginqty", "debitqty", "creditqty", "endqty", "yeardebitqty", "yearcreditqty",
			"count", "comassist1", "comassist2", "modifytime",
			"grpbeginlocal", "grpdebitlocal", "grpcreditlocal", "grpendlocal", "grpyeardebitlocal", "grpyearcreditlocal",
			"secbeginlocal", "secdebitlocal", "seccreditlocal", "secendlocal", "secyeardebitlocal", "secyearcreditlocal",
			"thrbeginlocal", "thrdebitlocal", "thrcreditlocal", "threndlocal", "thryeardebitlocal", "thryearcreditlocal",
			"trdbeginlocal", "trddebitlocal", "trdyeardebitlocal", "trdyearcreditlocal", "trdendlocal", "trdcreditlocal"));

	// 计算字段定义：原币年初余额/原币发生额/原币本年累计/本位币年初余额/本位币发生额/本位币年累计
	private static final Map<String, String> CALC_FIELD_LABELS;
	static {
		// A LinkedHashMap keeps this insertion order, which reorganizeBalanceFieldList follows
		// when numbering the calculated fields; the map is then made read-only.
		Map<String, String> m = new LinkedHashMap<>();
		m.put("beginyearfor", ResManager.loadKDString("原币年初余额", "DataQueryUtil_bal_01", "epm-epml-formplugin"));
		m.put("happeningfor", ResManager.loadKDString("原币发生额", "DataQueryUtil_bal_02", "epm-epml-formplugin"));
		m.put("yearaccumfor", ResManager.loadKDString("原币本年累计", "DataQueryUtil_bal_03", "epm-epml-formplugin"));
		m.put("beginyearlocal", ResManager.loadKDString("本位币年初余额", "DataQueryUtil_bal_04", "epm-epml-formplugin"));
		m.put("happeninglocal", ResManager.loadKDString("本位币发生额", "DataQueryUtil_bal_05", "epm-epml-formplugin"));
		m.put("yearaccumlocal", ResManager.loadKDString("本位币年累计", "DataQueryUtil_bal_06", "epm-epml-formplugin"));
		CALC_FIELD_LABELS = Collections.unmodifiableMap(m);
	}

	private static JSONArray reorganizeBalanceFieldList(JSONArray fieldList) {
		// Null or empty lists are returned unchanged. The new "otherMeasures" group takes the id
		// one above the largest numeric top-level id, and the six calculated fields follow it:
		// with a largest id of 40, the group is 41 and the calculated fields 42 to 47. Only
		// top-level fields are compared with OTHER_MEASURE_FIELD_NAMES. Matches move under the
		// group, with pid set to its id and fullnumber prefixed, as in "otherMeasures.debitfor".
		// The group is appended last.
		if (fieldList == null || fieldList.isEmpty()) {
			return fieldList;
		}
		long maxId = 0;
		for (int i = 0; i < fieldList.size(); i++) {
			JSONObject field = fieldList.getJSONObject(i);
			Object idObj = field.get("id");
			if (idObj instanceof Number) {
				maxId = Math.max(maxId, ((Number) idObj).longValue());
			}
		}
		long otherMeasureId = maxId + 1;
		String otherMeasurePrefix = "otherMeasures";
		JSONObject otherMeasureField = new JSONObject();
		otherMeasureField.put("id", otherMeasureId);
		otherMeasureField.put("pid", 0L);
		otherMeasureField.put("fullnumber", otherMeasurePrefix);
		otherMeasureField.put("field", otherMeasurePrefix);
		otherMeasureField.put("data_type", "REF");
		otherMeasureField.put("label", ResManager.loadKDString("其他度量", "DataQueryUtil_bal_00", "epm-epml-formplugin"));
		otherMeasureField.put("is_multiple", false);
		otherMeasureField.put("is_required", false);
		otherMeasureField.put("is_primary_key", false);
		otherMeasureField.put("is_private", false);
		otherMeasureField.put("isLeaf", false);

		JSONArray otherMeasureChildren = new JSONArray();
		// The iterator's remove is what allows elements to be dropped while the same list is being
		// walked; removing through the list itself would break the iteration.
		Iterator<Object> it = fieldList.iterator();
		while (it.hasNext()) {
			JSONObject field = (JSONObject) it.next();
			String fieldName = field.getString("field");
			if (fieldName == null) continue;
			if (OTHER_MEASURE_FIELD_NAMES.contains(fieldName)) {
				field.put("pid", otherMeasureId);
				field.put("fullnumber", otherMeasurePrefix + "." + fieldName);
				otherMeasureChildren.add(field);
				it.remove();
			}
		}

		// Calculated fields are top-level decimal leaves marked is_calculated, appended after the
		// regular fields.
		long calcFieldId = otherMeasureId;
		for (Map.Entry<String, String> entry : CALC_FIELD_LABELS.entrySet()) {
			calcFieldId++;
			String calcFieldName = entry.getKey();
			JSONObject calcField = buildLeafField(calcFieldId, 0L,
					calcFieldName, calcFieldName, "decimal", entry.getValue(), false, null);
			calcField.put("is_calculated", true);
			fieldList.add(calcField);
		}

		otherMeasureField.put("fields", otherMeasureChildren);
		fieldList.add(otherMeasureField);
		return fieldList;
	}

	/**
	 * 固定资产价值变动字段：输出字段 + 过滤字段
	 */
	protected static JSONArray convertFaAssetValueChangeFieldList() {
		// seq is a one-element array so buildBasedataField can advance the same counter; each
		// group takes one id and each child one more. Ids run 1 to 4 for the leading leaves, org 5
		// with children 6 to 8, and so on, up to the five filter-only leaves at 40 to 44. Group
		// nodes are flagged output-only after they are built, since buildBasedataField sets no
		// extra flag; their children are not flagged.
		JSONArray fieldList = new JSONArray();
		long[] seq = {0};
		fieldList.add(buildLeafField(++seq[0], 0L, "originalvalchg", "originalvalchg", "decimal",
				ResManager.loadKDString("原值变动值", "DataQueryUtil_fa_01", "epm-epml-formplugin"), false, "is_output_only"));
		fieldList.add(buildLeafField(++seq[0], 0L, "addupdepre", "addupdepre", "decimal",
				ResManager.loadKDString("累计折旧变动", "DataQueryUtil_fa_02", "epm-epml-formplugin"), false, "is_output_only"));
		fieldList.add(buildLeafField(++seq[0], 0L, "decvalchg", "decvalchg", "decimal",
				ResManager.loadKDString("减值准备变动", "DataQueryUtil_fa_03", "epm-epml-formplugin"), false, "is_output_only"));
		fieldList.add(buildLeafField(++seq[0], 0L, "changetype", "changetype", "string",
				ResManager.loadKDString("增减类型", "DataQueryUtil_fa_04", "epm-epml-formplugin"), false, "is_output_only"));
		JSONObject orgField = buildBasedataField(seq, 0L, "org",
				ResManager.loadKDString("核算组织", "DataQueryUtil_fa_05", "epm-epml-formplugin"), true,
				new String[]{"id", ResManager.loadKDString("ID", "DataQueryUtil_fa_05a", "epm-epml-formplugin"), "string", "false"},
				new String[]{"number", ResManager.loadKDString("编码", "DataQueryUtil_fa_05b", "epm-epml-formplugin"), "string", "false"},
				new String[]{"name", ResManager.loadKDString("名称", "DataQueryUtil_fa_05c", "epm-epml-formplugin"), "string", "false"});
		// The filter_column walk in showGlSrcOutputForm drops an output-only group together with
		// all its children, so these groups are not offered as filter columns.
		orgField.put("is_output_only", true);
		fieldList.add(orgField);
		JSONObject assetcatField = buildBasedataField(seq, 0L, "assetcat",
				ResManager.loadKDString("资产类别", "DataQueryUtil_fa_06", "epm-epml-formplugin"), false,
				new String[]{"id", ResManager.loadKDString("ID", "DataQueryUtil_fa_06a", "epm-epml-formplugin"), "string", "false"},
				new String[]{"number", ResManager.loadKDString("编码", "DataQueryUtil_fa_06b", "epm-epml-formplugin"), "string", "true"},
				new String[]{"name", ResManager.loadKDString("名称", "DataQueryUtil_fa_06c", "epm-epml-formplugin"), "string", "false"});
		assetcatField.put("is_output_only", true);
		fieldList.add(assetcatField);
		JSONObject depreuseField = buildBasedataField(seq, 0L, "depreuse",
				ResManager.loadKDString("折旧用途", "DataQueryUtil_fa_07", "epm-epml-formplugin"), false,
				new String[]{"id", ResManager.loadKDString("ID", "DataQueryUtil_fa_07a", "epm-epml-formplugin"), "string", "false"},
				new String[]{"number", ResManager.loadKDString("编码", "DataQueryUtil_fa_07b", "epm-epml-formplugin"), "string", "true"},
				new String[]{"name", ResManager.loadKDString("名称", "DataQueryUtil_fa_07c", "epm-epml-formplugin"), "string", "false"});
		depreuseField.put("is_output_only", true);
		fieldList.add(depreuseField);
		JSONObject currencyField = buildBasedataField(seq, 0L, "currency",
				ResManager.loadKDString("币别", "DataQueryUtil_fa_08", "epm-epml-formplugin"), false,
				new String[]{"id", ResManager.loadKDString("ID", "DataQueryUtil_fa_08a", "epm-epml-formplugin"), "string", "false"},
				new String[]{"number", ResManager.loadKDString("编码", "DataQueryUtil_fa_08b", "epm-epml-formplugin"), "string", "true"},
				new String[]{"name", ResManager.loadKDString("名称", "DataQueryUtil_fa_08c", "epm-epml-formplugin"), "string", "false"});
		currencyField.put("is_output_only", true);
		fieldList.add(currencyField);
		JSONObject sourceField = buildBasedataField(seq, 0L, "source",
				ResManager.loadKDString("来源单据", "DataQueryUtil_fa_09", "epm-epml-formplugin"), false,
				new String[]{"id", ResManager.loadKDString("ID", "DataQueryUtil_fa_09a", "epm-epml-formplugin"), "string", "false"},
				new String[]{"number", ResManager.loadKDString("编码", "DataQueryUtil_fa_09b", "epm-epml-formplugin"), "string", "true"},
				new String[]{"name", ResManager.loadKDString("名称", "DataQueryUtil_fa_09c", "epm-epml-formplugin"), "string", "false"});
		sourceField.put("is_output_only", true);
		fieldList.add(sourceField);


		JSONObject periodField = buildBasedataField(seq, 0L, "period",
				ResManager.loadKDString("会计期间", "DataQueryUtil_fa_12", "epm-epml-formplugin"), false,
				new String[]{"id", ResManager.loadKDString("ID", "DataQueryUtil_fa_12a", "epm-epml-formplugin"), "string", "false"},
				new String[]{"number", ResManager.loadKDString("编码", "DataQueryUtil_fa_12b", "epm-epml-formplugin"), "string", "true"},
				new String[]{"year", ResManager.loadKDString("年度", "DataQueryUtil_fa_13", "epm-epml-formplugin"), "string", "false"});
		periodField.put("is_output_only", true);
		fieldList.add(periodField);
		fieldList.add(buildLeafField(++seq[0], 0L, "realcard", "realcard", "long",
				ResManager.loadKDString("实物卡片ID", "DataQueryUtil_fa_15", "epm-epml-formplugin"), false, "is_output_only"));
		JSONObject assetField = buildBasedataField(seq, 0L, "asset",
				ResManager.loadKDString("资产", "DataQueryUtil_fa_16", "epm-epml-formplugin"), false,
				new String[]{"number", ResManager.loadKDString("编码", "DataQueryUtil_fa_16a", "epm-epml-formplugin"), "string", "true"},
				new String[]{"name", ResManager.loadKDString("名称", "DataQueryUtil_fa_16b", "epm-epml-formplugin"), "string", "false"});
		assetField.put("is_output_only", true);
		fieldList.add(assetField);
		JSONObject sourceflagField = buildBasedataField(seq, 0L, "sourceflag",
				ResManager.loadKDString("建卡方式", "DataQueryUtil_fa_18", "epm-epml-formplugin"), false,
				new String[]{"number", ResManager.loadKDString("编码", "DataQueryUtil_fa_18a", "epm-epml-formplugin"), "string", "true"},
				new String[]{"name", ResManager.loadKDString("名称", "DataQueryUtil_fa_18b", "epm-epml-formplugin"), "string", "false"});
		sourceflagField.put("is_output_only", true);
		fieldList.add(sourceflagField);
		JSONObject changemodeField = buildBasedataField(seq, 0L, "changemode",
				ResManager.loadKDString("增减方式", "DataQueryUtil_fa_20", "epm-epml-formplugin"), false,
				new String[]{"id", ResManager.loadKDString("ID", "DataQueryUtil_fa_20a", "epm-epml-formplugin"), "string", "false"},
				new String[]{"number", ResManager.loadKDString("编码", "DataQueryUtil_fa_20b", "epm-epml-formplugin"), "string", "true"},
				new String[]{"name", ResManager.loadKDString("名称", "DataQueryUtil_fa_20c", "epm-epml-formplugin"), "string", "false"});
		changemodeField.put("is_output_only", true);
		fieldList.add(changemodeField);

		// These required filter-only leaves are left out of the sort_field and field_name choices
		// by showGlSrcOutputForm.
		fieldList.add(buildLeafField(++seq[0], 0L, "orgnumber", "orgnumber", "string",
				ResManager.loadKDString("核算组织编码", "DataQueryUtil_fa_23", "epm-epml-formplugin"), true, "is_filter_only"));
		fieldList.add(buildLeafField(++seq[0], 0L, "depreusenumber", "depreusenumber", "string",
				ResManager.loadKDString("折旧用途编码", "DataQueryUtil_fa_24", "epm-epml-formplugin"), true, "is_filter_only"));
		fieldList.add(buildLeafField(++seq[0], 0L, "periodtypenumber", "periodtypenumber", "string",
				ResManager.loadKDString("会计期间类型编码", "DataQueryUtil_fa_25", "epm-epml-formplugin"), true, "is_filter_only"));
		fieldList.add(buildLeafField(++seq[0], 0L, "startperiodnumber", "startperiodnumber", "string",
				ResManager.loadKDString("起始期间编码", "DataQueryUtil_fa_21", "epm-epml-formplugin"), true, "is_filter_only"));
		fieldList.add(buildLeafField(++seq[0], 0L, "endperiodnumber", "endperiodnumber", "string",
				ResManager.loadKDString("结束期间编码", "DataQueryUtil_fa_22", "epm-epml-formplugin"), true, "is_filter_only"));
		return fieldList;
	}

	/**
	 * 账龄分析字段列表
	 */
	private static JSONArray convertGeneralAgingFieldList(DynamicObjectCollection calDimensions) {
		// Ids follow the same counter: org 1 with children 2 to 4, account 5 (6 to 8), currency 9
		// (10 to 12) and assgrp 13, after which buildCalDimSubFields numbers the dimensions. Org,
		// account and currency each have an is_number code child, so the filter_column walk offers
		// their code paths, such as "org.number".
		JSONArray fieldList = new JSONArray();
		long[] seq = {0};
		// org: 对象
		fieldList.add(buildBasedataField(seq, 0L, "org", ResManager.loadKDString("核算组织", "DataQueryUtil_40", "epm-epml-formplugin"), true,
				new String[]{"id", ResManager.loadKDString("ID", "DataQueryUtil_fa_05a", "epm-epml-formplugin"), "string", "false"},
				new String[]{"number", ResManager.loadKDString("编码", "DataQueryUtil_fa_05b", "epm-epml-formplugin"), "string", "true"},
				new String[]{"name", ResManager.loadKDString("名称", "DataQueryUtil_fa_05c", "epm-epml-formplugin"), "string", "false"}));
		// account: 对象
		fieldList.add(buildBasedataField(seq, 0L, "account", ResManager.loadKDString("科目", "DataQueryUtil_43", "epm-epml-formplugin"), true,
				new String[]{"id", ResManager.loadKDString("ID", "DataQueryUtil_fa_06a", "epm-epml-formplugin"), "string", "false"},
				new String[]{"number", ResManager.loadKDString("编码", "DataQueryUtil_fa_06b", "epm-epml-formplugin"), "string", "true"},
				new String[]{"name", ResManager.loadKDString("名称", "DataQueryUtil_fa_06c", "epm-epml-formplugin"), "string", "false"}));
		// currency: 对象
		fieldList.add(buildBasedataField(seq, 0L, "currency", ResManager.loadKDString("币别", "DataQueryUtil_44", "epm-epml-formplugin"), true,
				new String[]{"id", ResManager.loadKDString("ID", "DataQueryUtil_fa_08a", "epm-epml-formplugin"), "string", "false"},
				new String[]{"number", ResManager.loadKDString("编码", "DataQueryUtil_fa_08b", "epm-epml-formplugin"), "string", "true"},
				new String[]{"name", ResManager.loadKDString("名称", "DataQueryUtil_fa_08c", "epm-epml-formplugin"), "string", "false"}));
		// assgrp: 核算维字段
		seq[0]++;
		long assgrpId = seq[0];
		JSONObject assgrpField = buildLeafField(assgrpId, 0L, "assgrp", "assgrp", "string",
				ResManager.loadKDString("核算维度", "DataQueryUtil_45", "epm-epml-formplugin"), false, null);
		// assgrp is marked as a group even when there are no dimensions. It then has no fields
		// array, and the filter walk treats it as a leaf.
		assgrpField.put("isLeaf", false);
		if (calDimensions != null && !calDimensions.isEmpty()) {
			assgrpField.put("fields", buildCalDimSubFields(calDimensions, assgrpId, seq, "assgrp"));
		}
		fieldList.add(assgrpField);
		// filter_only 字段
		fieldList.add(buildLeafField(++seq[0], 0L, "bookedDate", "bookedDate", "date",
				ResManager.loadKDString("记账日期", "DataQueryUtil_46", "epm-epml-formplugin"), true, "is_filter_only"));
		fieldList.add(buildLeafField(++seq[0], 0L, "expireDate", "expireDate", "date",
				ResManager.loadKDString("截止日期", "DataQueryUtil_47", "epm-epml-formplugin"), true, "is_filter_only"));
		fieldList.add(buildLeafField(++seq[0], 0L, "overDueRange", "overDueRange", "string",
				ResManager.loadKDString("到期账龄段", "DataQueryUtil_48", "epm-epml-formplugin"), false, "is_filter_only"));
		fieldList.add(buildLeafField(++seq[0], 0L, "unDueRange", "unDueRange", "string",
				ResManager.loadKDString("未到期账龄段", "DataQueryUtil_49", "epm-epml-formplugin"), false, "is_filter_only"));
		fieldList.add(buildLeafField(++seq[0], 0L, "caculateRule", "caculateRule", "integer",
				ResManager.loadKDString("账龄规则", "DataQueryUtil_50", "epm-epml-formplugin"), true, "is_filter_only"));
		fieldList.add(buildLeafField(++seq[0], 0L, "showByAmount", "showByAmount", "boolean",
				ResManager.loadKDString("账龄显示", "DataQueryUtil_51", "epm-epml-formplugin"), true, "is_filter_only"));
		// showAssgrpDetail is both filter-only and private, so showGlSrcOutputForm leaves it out
		// of the filter list and the output lists.
		JSONObject showAssgrpDetailField = buildLeafField(++seq[0], 0L, "showAssgrpDetail", "showAssgrpDetail", "boolean",
				ResManager.loadKDString("展示维度明细", "DataQueryUtil_51a", "epm-epml-formplugin"), true, "is_filter_only");
		showAssgrpDetailField.put("is_private", true);
		fieldList.add(showAssgrpDetailField);
		// output_only 字段
		fieldList.add(buildLeafField(++seq[0], 0L, "overdue", "overdue", "decimal",
				ResManager.loadKDString("超期原币账龄", "DataQueryUtil_52", "epm-epml-formplugin"), false, "is_output_only"));
		fieldList.add(buildLeafField(++seq[0], 0L, "overduelocal", "overduelocal", "decimal",
				ResManager.loadKDString("超期本位币账龄", "DataQueryUtil_53", "epm-epml-formplugin"), false, "is_output_only"));
		fieldList.add(buildLeafField(++seq[0], 0L, "undue", "undue", "decimal",
				ResManager.loadKDString("未到期原币账龄", "DataQueryUtil_54", "epm-epml-formplugin"), false, "is_output_only"));
		fieldList.add(buildLeafField(++seq[0], 0L, "unduelocal", "unduelocal", "decimal",
				ResManager.loadKDString("未到期本位币账龄", "DataQueryUtil_55", "epm-epml-formplugin"), false, "is_output_only"));
		return fieldList;
	}

	/** 构建普通字段 JSON 对象 */
	private static JSONObject buildLeafField(long id, long pid, String fullnumber, String field,
											 String dataType, String label, boolean required, String extraFlag) {
		// Every field object gets the same set of keys, with multiple, primary key and private off
		// and isLeaf on. extraFlag, when not null, adds one more key set to true, such as
		// is_output_only.
		JSONObject obj = new JSONObject();
		obj.put("id", id);
		obj.put("pid", pid);
		obj.put("fullnumber", fullnumber);
		obj.put("field", field);
		obj.put("data_type", dataType);
		obj.put("label", label);
		obj.put("is_multiple", false);
		obj.put("is_required", required);
		obj.put("is_primary_key", false);
		obj.put("is_private", false);
		obj.put("isLeaf", true);
		if (extraFlag != null) {
			obj.put(extraFlag, true);
		}
		return obj;
	}

	/**
	 * 构建基础资料字段 JSON + 子字段
	 * @param subDefs 子字段定义: [field, label, dataType, isNumber("true"/"false")]
	 */
	private static JSONObject buildBasedataField(long[] seq, long pid, String fieldName, String label,
			boolean required, String[]... subDefs) {
		// Each subDefs entry is [field, label, data type, "true" or "false"], and "true" adds
		// is_number. The group takes the next id and its children the ids after it, each child
		// with pid set to the group and fullnumber "group.child", and the group's required value
		// is copied to the children. Example: with seq at 4 and "org" with three children, org is
		// 5, "org.id" 6, "org.number" 7, "org.name" 8, and seq ends at 8.
		seq[0]++;
		long parentId = seq[0];
		JSONObject parent = new JSONObject();
		parent.put("id", parentId);
		parent.put("pid", pid);
		parent.put("fullnumber", fieldName);
		parent.put("field", fieldName);
		parent.put("data_type", "REF");
		parent.put("label", label);
		parent.put("is_multiple", false);
		parent.put("is_required", required);
		parent.put("is_primary_key", false);
		parent.put("is_private", false);
		parent.put("isLeaf", false);
		JSONArray children = new JSONArray();
		for (String[] sub : subDefs) {
			String subField = sub[0];
			String subLabel = sub[1];
			String subType = sub[2];
			boolean isNumber = "true".equals(sub[3]);
			seq[0]++;
			JSONObject child = buildLeafField(seq[0], parentId, fieldName + "." + subField,
					subField, subType, subLabel, required, null);
			if (isNumber) {
				child.put("is_number", true);
			}
			children.add(child);
		}
		parent.put("fields", children);
		return parent;
	}

	/**
	 * 构建核算维度子字段 JSON: assgrp→核算维→维度(ID/编码/名称)
	 */
	private static JSONArray buildCalDimSubFields(DynamicObjectCollection calDimensions,
												  long assgrpId, long[] seq, String assgrpFullnumber) {
		// Each dimension takes one id and its three children one each, plus one more for
		// chkisinternalcompany when the valuesource is bd_customer. Example after assgrp 13: a
		// first dimension takes 14 with children 15 to 17, and a following customer dimension
		// takes 18 with 19 to 22. Paths look like "assgrp.<dimension number>.<field>", and only
		// the code child is flagged is_number.
		JSONArray result = new JSONArray();
		for (DynamicObject dim : calDimensions) {
			seq[0]++;
			String number = dim.getString("number");
			long dimId = seq[0];
			JSONObject dimField = buildLeafField(dimId, assgrpId,
					assgrpFullnumber + "." + number, number, "string",
					dim.getString("name"), false, null);
			dimField.put("isLeaf", false);
			// 从实体元数据获取主键/编码/名称字段
			String[] subDefs = getCalDimSubFieldDefs(dim);
			String pkField = subDefs[0], pkLabel = subDefs[1];
			String numberField = subDefs[2], numberLabel = subDefs[3];
			String nameField = subDefs[4], nameLabel = subDefs[5];
			String dimPrefix = assgrpFullnumber + "." + number;
			JSONArray dimSubs = new JSONArray();
			seq[0]++; dimSubs.add(buildLeafField(seq[0], dimId, dimPrefix + "." + pkField, pkField, "string", pkLabel, false, null));
			seq[0]++; JSONObject numSub = buildLeafField(seq[0], dimId, dimPrefix + "." + numberField, numberField, "string", numberLabel, false, null);
			numSub.put("is_number", true); dimSubs.add(numSub);
			seq[0]++; dimSubs.add(buildLeafField(seq[0], dimId, dimPrefix + "." + nameField, nameField, "string", nameLabel, false, null));
			String valueSource = dim.getString("valuesource");
			if ("bd_customer".equals(valueSource)) {
				seq[0]++;
				dimSubs.add(buildLeafField(seq[0], dimId,
						dimPrefix + ".chkisinternalcompany", "chkisinternalcompany", "boolean",
						ResManager.loadKDString("内部客户", "DataQueryUtil_60", "epm-epml-formplugin"), false, null));
			}
			dimField.put("fields", dimSubs);
			result.add(dimField);
		}
		return result;
	}

	/**
	 * GL系列实体(gl_balance/gl_voucher/gl_cashflow)通用字段列表转换:
	 * 1. 按层级BFS遍历所有字段，ml_string 类型转为 string
	 * 2. assgrp(核算维度)字段按核算维度增加子字段: ID, 编码(is_number), 名称
	 */
	protected static JSONArray convertGlEntityFieldList(String entityName, DynamicObjectCollection calDimensions) {
		// The field tree comes from the entity's metadata. Only when there are dimensions does a
		// breadth-first pass turn ml_string into string at every level and remember the first
		// field named assgrp. That field becomes a group whose children are replaced with one node
		// per dimension. The result then goes through DataModelServiceHelper.addMlFields.
		JSONArray fieldList = getEntityFieldJSONArray(entityName);
		if (calDimensions != null && !calDimensions.isEmpty()) {
			// BFS遍历所有字段，找到第一个assgrp字段
			JSONObject assgrpField = null;
			Deque<JSONArray> bfsQueue = new ArrayDeque<>();
			bfsQueue.add(fieldList);
			while (!bfsQueue.isEmpty()) {
				JSONArray current = bfsQueue.poll();
				for (int i = 0; i < current.size(); i++) {
					JSONObject field = current.getJSONObject(i);
					if (assgrpField == null && "assgrp".equals(field.get("field"))) {
						assgrpField = field;
					}
					if ("ml_string".equals(field.get("data_type"))) {
						field.put("data_type", "string");
					}
					JSONArray children = field.getJSONArray("fields");
					if (children != null && !children.isEmpty()) {
						bfsQueue.add(children);
					}
				}
			}
			// 给assgrp字段增加核算维度
			if (assgrpField != null) {
				assgrpField.put("isLeaf", false);  // 有子层级,不再是叶子
				Object assgrpId = assgrpField.get("id");
				// Dimension node ids start one above a value from GlobalIdUtil.genGlobalLongId and
				// count up by one per node, instead of continuing the ids of the metadata list.
				long maxId = GlobalIdUtil.genGlobalLongId();
				String parentFullNumber = assgrpField.getString("fullnumber");
				JSONArray assgrpFields = new JSONArray();
				for (DynamicObject dim : calDimensions) {
					// Per dimension, one id goes to the dimension node and one each to its ID,
					// code and name children. A bd_customer dimension takes one more for the
					// internal customer flag, the same layout as buildCalDimSubFields.
					maxId++;
					String number = dim.getString("number");
					JSONObject dimField = new JSONObject();
					dimField.put("id", maxId);
					dimField.put("pid", assgrpId);
					dimField.put("fullnumber", parentFullNumber + "." + number);
					dimField.put("field", number);
					dimField.put("data_type", "string");
					dimField.put("label", dim.getString("name"));
					dimField.put("is_multiple", false);
					dimField.put("is_required", false);
					dimField.put("is_primary_key", false);
					dimField.put("is_private", false);
					dimField.put("isLeaf", false);
					long dimFieldId = maxId;

					// 从实体元数据获取主键/编码/名称字段
					String[] subDefs = getCalDimSubFieldDefs(dim);
					String pkField = subDefs[0], pkLabel = subDefs[1];
					String numberField = subDefs[2], numberLabel = subDefs[3];
					String nameField = subDefs[4], nameLabel = subDefs[5];

					JSONArray dimSubFields = new JSONArray();
					// ID 子字段
					maxId++;
					JSONObject pkSub = new JSONObject();
					pkSub.put("id", maxId);
					pkSub.put("pid", dimFieldId);
					pkSub.put("fullnumber", parentFullNumber + "." + number + "." + pkField);
					pkSub.put("field", pkField);
					pkSub.put("data_type", "string");
					pkSub.put("label", pkLabel);
					pkSub.put("is_multiple", false);
					pkSub.put("is_required", false);
					pkSub.put("is_primary_key", false);
					pkSub.put("is_private", false);
					pkSub.put("isLeaf", true);
					dimSubFields.add(pkSub);
					// 编码 子字段 (is_number=true)
					maxId++;
					JSONObject numberSub = new JSONObject();
					numberSub.put("id", maxId);
					numberSub.put("pid", dimFieldId);
					numberSub.put("fullnumber", parentFullNumber + "." + number + "." + numberField);
					numberSub.put("field", numberField);
					numberSub.put("data_type", "string");
					numberSub.put("label", numberLabel);
					numberSub.put("is_multiple", false);
					numberSub.put("is_required", false);
					numberSub.put("is_primary_key", false);
					numberSub.put("is_private", false);
					numberSub.put("isLeaf", true);
					numberSub.put("is_number", true);
					dimSubFields.add(numberSub);
					// 名称 子字段
					maxId++;
					JSONObject nameSub = new JSONObject();
					nameSub.put("id", maxId);
					nameSub.put("pid", dimFieldId);
					nameSub.put("fullnumber", parentFullNumber + "." + number + "." + nameField);
					nameSub.put("field", nameField);
					nameSub.put("data_type", "string");
					nameSub.put("label", nameLabel);
					nameSub.put("is_multiple", false);
					nameSub.put("is_required", false);
					nameSub.put("is_primary_key", false);
					nameSub.put("is_private", false);
					nameSub.put("isLeaf", true);
					dimSubFields.add(nameSub);

					// 客户核算维度(bd_customer)特殊字段：内部客户(chkisinternalcompany)
					String valueSource = dim.getString("valuesource");
					if ("bd_customer".equals(valueSource)) {
						maxId++;
						JSONObject chkSub = new JSONObject();
						chkSub.put("id", maxId);
						chkSub.put("pid", dimFieldId);
						chkSub.put("fullnumber", parentFullNumber + "." + number + ".chkisinternalcompany");
						chkSub.put("field", "chkisinternalcompany");
						chkSub.put("data_type", "boolean");
						chkSub.put("label", ResManager.loadKDString("内部客户", "DataQueryUtil_60",
								"epm-epml-formplugin"));
						chkSub.put("is_multiple", false);
						chkSub.put("is_required", false);
						chkSub.put("is_primary_key", false);
						chkSub.put("is_private", false);
						chkSub.put("isLeaf", true);
						dimSubFields.add(chkSub);
					}

					dimField.put("fields", dimSubFields);
					assgrpFields.add(dimField);
				}
				assgrpField.put("fields", assgrpFields);
			}
		}
		return DataModelServiceHelper.get().addMlFields(fieldList);
	}


	public static JSONArray getEntityFieldJSONArray(String entityNumber) {
		// Reads the "fields" list from the entity description that EntityUtil returns and turns it
		// into JSON nodes with full paths.
		Map<String, Object> objectMap = EntityUtil.get(entityNumber);
		List<Map<String, Object>> rawProps = (List<Map<String, Object>>) objectMap.get("fields");
		return switchFieldList(null, rawProps);
	}

	/**
	 * Recurses through "fields" lists. A map with "field" but no "fullnumber" gets one from the
	 * parent's path: "number" under "org" becomes "org.number", and at the top level the field
	 * alone is used. The raw map is updated too. Children are attached only when the recursion
	 * returns some, and a null list gives an empty array.
	 */
	public static JSONArray switchFieldList(JSONObject parentNode, List<Map<String, Object>> rawProps) {
		JSONArray fieldList = new JSONArray();
		if (rawProps != null) {
			String parentNumber = null;
			if (parentNode != null) {
				parentNumber = parentNode.getString("fullnumber");
			}
			if (parentNumber == null) {
				parentNumber = "";
			} else {
				parentNumber = parentNumber + ".";
			}
			for (Map<String, Object> item : rawProps) {
				if (item.containsKey("field") && !item.containsKey("fullnumber")) {
					item.put("fullnumber", parentNumber + item.get("field"));
				}
				JSONObject field = new JSONObject(item);
				JSONArray childList = switchFieldList(field, (List<Map<String, Object>>) item.get("fields"));
				if (!childList.isEmpty()) {
					field.put("fields", childList);
				}
				fieldList.add(field);
			}
		}
		return fieldList;
	}

	// 自动填充
	public static void autofill(String fieldKey, IFormView view, IDataModel model) {
		// Refills the key's entry with the fields of its data model that remain after
		// DataModelPermHelper.filterFields. For field_name on a new entity source it does nothing,
		// and without a chosen model a tip asks for one.
		String entryName = getEntryName(fieldKey);
		if (EPDMETLTaskHelper.isNewEntitySrc(model) && "field_name".equals(fieldKey)) { // 实体作为源与源字段
			return;
		}
		long dataModelId = getEntityId(fieldKey, model);
		if (dataModelId != 0) {
			List<Map<String, Object>> fields = EtlFieldSelectFormPluginHelper.getFieldsByDataModel(dataModelId, null, null);
			DataModelPermHelper.filterFields(dataModelId, fields);
			setModelEntry(view, model, entryName, fields);
		} else {
			view.showTipNotification(ResManager.loadKDString("请先选择数据模型。", "DataQueryUtil_12",
					"epm-epml-formplugin"));
		}
	}

	/**
	 * All existing rows are deleted first. Reference-type fields are skipped for result and target
	 * entries, and ignored target fields and those the preset fixed mapping supplies are skipped. fixKey
	 * runs before the rows are created so that candidate-key flags are copied into them, and flagged rows
	 * are locked afterwards.
	 */
	public static void setModelEntry(IFormView view, IDataModel model, String entryName, List<Map<String, Object>> list) {
		model.deleteEntryData(entryName);
		boolean flag = fixKey(IDataModelUtils.getDynamicObjectId("datamodetar", model), list);
		// PRESET_DM_FIX_MAPPING is keyed by the target data model id; with no entry the empty map
		// skips nothing.
		Map<String, Object> presetFix = EPDMETLTaskConstant.PRESET_DM_FIX_MAPPING
				.getOrDefault(IDataModelUtils.getDynamicObjectId("datamodetar", model), Collections.emptyMap());
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> rowMap = (Map<String, Object>) list.get(i);
			// Example: a REF field named "org" is skipped for result_fields and tar_fields, but on
			// filters it becomes a row.
			if ((("result_fields".equals(entryName) || "tar_fields".equals(entryName))
					&& "REF".equals(rowMap.get("data_type")))
					|| ("tar_fields".equals(entryName)
					&& (EPDMETLTaskHelper.tarIgnoreFields.contains(rowMap.get("field"))
					|| presetFix.containsKey(rowMap.get("field"))))) {
				continue;
			}
			int rowNum = model.createNewEntryRow(entryName);
			mapToObject(rowMap, model.getEntryRowEntity(entryName, rowNum), entryName);
		}
		if (flag) {
			DynamicObjectCollection entries = model.getDataEntity(true).getDynamicObjectCollection(entryName);
			disEnableCandidateKeyField(view, entryName, "is_candidate_key", entries);
		}
		view.updateView(entryName);
	}

	// 禁用主键标识
	public static void disEnableCandidateKeyField(IFormView view, String entryName,
												  String fieldName, DynamicObjectCollection entries) {
		// Entry rows are matched to view rows by position. Rows whose property exists and is true
		// are locked; rows whose flag is false are not re-enabled here.
		int size = entries.size();
		for (int i = 0; i < size; i++) {
			DynamicObject dy = entries.get(i);
			if (dy.containsProperty(fieldName) && dy.getBoolean(fieldName)) {
				view.setEnable(false, i, entryName, fieldName);
			}
		}
	}

	public static void updateMapping(IFormView view, IDataModel model) {
		// Chooses between the multi-source and the plain rebuild of the mapping entry.
		if (EPDMETLTaskHelper.isMultiDsTarget(model)) {
			updateMappingMultiDs(view, model);
		} else {
			updateMappingDataModel(view, model);
		}
	}

	/**
	 * 目标取数字段名称改变时，同步更新字段映射
	 *
	 * @param view
	 * @param model
	 */
	private static void updateMappingDataModel(IFormView view, IDataModel model) {
		// Keeps mapping_entries aligned with tar_fields. With no targets the mapping is cleared.
		// An empty mapping gets one row per named target, and "fid" gets the fixed value
		// "#{new_int_id()}" with the target-default mapped type. Otherwise existing rows are
		// indexed by target column and the entry is cleared and refilled in tar_fields order,
		// reusing a row with its source when its target is still present. Example: rows for A and
		// B with targets now B and C give row B kept and a new row C; A is dropped.
		String tarEntity = "tar_fields";
		String srcEntity = "result_fields";
		String entryName = "mapping_entries";
		DynamicObjectCollection mappingEntries = model.getEntryEntity(entryName);
		DynamicObjectCollection tarObjects = model.getEntryEntity(tarEntity);
		DynamicObjectCollection srcObjects = model.getEntryEntity(srcEntity);
		if (tarObjects.isEmpty()) {
			mappingEntries.clear();
			view.updateView(entryName);
			return;
		}
		if (mappingEntries.isEmpty()) {
			for (DynamicObject tarObject : tarObjects) {
				String col = tarObject.getString("field_name_tar");
				if (StringUtils.isEmpty(col)) {
					continue;
				}
				DynamicObject entry = mappingEntries.addNew();
				entry.set("tar_column", col);
				entry.set("tar_desc", getMappingTarDesc(model, tarObject));
				if (col.equals("fid")) {
					entry.set("fixed_value", "#{new_int_id()}");
					//默认成员
					entry.set("mappedtype", DimMappTypeEnum.TARGET_DEFAULT.getCode());
				}
			}
		} else {
			// A later row with the same target column replaces an earlier one in the map, so one
			// row per target survives the rebuild.
			Map<String, DynamicObject> mappingMap = new HashMap<>(16);
			for (DynamicObject row : mappingEntries) {
				String col = row.getString("tar_column");
				mappingMap.put(col, row);
			}
			mappingEntries.clear();
			for (DynamicObject tarObject : tarObjects) {
				String col = (String) tarObject.get("field_name_tar");
				if (StringUtils.isEmpty(col)) {
					continue;
				}
				if (mappingMap.containsKey(col)) {
					DynamicObject sub = mappingMap.get(col);
					// 保证id不为空
					sub.set("id", IDService.get().genLongId());
					mappingEntries.add(sub);
				} else {
					DynamicObject sub = mappingEntries.addNew();
					sub.set("tar_column", col);
					sub.set("tar_desc", getMappingTarDesc(model, tarObject));
				}
			}
			// With result_fields present, a source column not among them is blanked along with its
			// description; with no result fields, sources are kept as they are.
			if (!srcObjects.isEmpty()) {
				Map<String, DynamicObject> srcMap = new HashMap<>(16);
				for (DynamicObject srcObject : srcObjects) {
					String col = (String) srcObject.get("field_name");
					srcMap.put(col, srcObject);
				}
				for (DynamicObject row : mappingEntries) {
					String col = row.getString("src_column");
					if (!StringUtils.isEmpty(col)) {
						if (!srcMap.containsKey(col)) {
							row.set("src_column", "");
							row.set("src_desc", "");
						}
					}
				}
			}
		}
		model.getDataEntity(true).set(entryName, mappingEntries);
		view.updateView(entryName);
	}

	private static String getMappingTarDesc(IDataModel model,DynamicObject tarObject){
		// For a target that writes entries, the label is followed by the dimension type in
		// full-width brackets when one is set, as in "Amount（Y）". Other targets use the label
		// alone.
		StringBuilder sbd = new StringBuilder();
		if (EPDMETLTaskHelper.isEntriesTarget(model)) {
			String dimType = tarObject.getString("mddimtype");
			if (StringUtils.isEmpty(dimType)) {
				sbd.append(tarObject.getString("field_label_tar"));
			} else {
				sbd.append(tarObject.getString("field_label_tar")).append("（")
						.append(tarObject.getString("mddimtype")).append("）");
			}
		} else {
			sbd.append(tarObject.getString("field_label_tar"));
		}
		return sbd.toString();

	}

	public static void updateMappingMultiDs(IFormView view, IDataModel model) {
		// Multi-source version, with the entry name from EtlMappingHelper. On an empty mapping one
		// row is added per named target, using the "mid2_" prefix in the mid view. Its target
		// column is locked, "fid" gets "#{new_int_id()}", and measure dimensions also lock member
		// mapping. An existing mapping is not rebuilt; only editability is recomputed. The special
		// row is then added or removed.
		String tarEntity = "tar_fields";
		// 多维目标时的字段映射
		String entryName = EtlMappingHelper.getTarMappingEntriesName(model);
		DynamicObjectCollection mappingEntries = model.getEntryEntity(entryName);
		DynamicObjectCollection tarObjects = model.getEntryEntity(tarEntity);
		if (tarObjects.isEmpty()) {
			mappingEntries.clear();
			view.updateView(entryName);
			return;
		}
		// 字段映射为空，直接新增
		if (mappingEntries.isEmpty()) {
			for (DynamicObject tarObject : tarObjects) {
				String col = tarObject.getString("field_name_tar");
				if (StringUtils.isEmpty(col)) {
					continue;
				}
				DynamicObject entry = mappingEntries.addNew();
				// The columns of the mid-to-target entry carry the "mid2_" prefix.
				String pre = EtlMappingHelper.isChangeMidView(model) ? "mid2_" : "";
				entry.set(pre + "tar_column", col);
				// mappingEntries.size() - 1 is the index of the row just added, so the lock lands
				// on that row.
				view.setEnable(false,mappingEntries.size()-1,new String[]{pre + "tar_column"});
				entry.set(pre + "tar_desc", tarObject.get("field_label_tar"));
				if (col.equals("fid")) {
					entry.set(pre + "fixed_value", "#{new_int_id()}");
				}
				if (MDDimTypeEnum.MEASURE.getType().equals(tarObject.getString("mddimtype"))) {
					view.setEnable(false,mappingEntries.size()-1,new String[]{pre + "membermap"});
				}

			}
		} else {
			// 字段变动时为目标字段设置不同的可编辑状态
			EPDMETLTaskHelper.enableTarColumn(view, model);
		}
		addSpecialMapping(model, mappingEntries);
		model.getDataEntity(true).set(entryName, mappingEntries);
		view.updateView(entryName);
	}

	/**
	 * 增加或删除特殊映射行
	 *
	 * @param model
	 * @param mappingEntries
	 */
	public static void addSpecialMapping(IDataModel model, DynamicObjectCollection mappingEntries) {
		// Column names come from EtlMappingHelper so the prefix suits the current mapping entry.
		// With specialmapping on and no SPECIAL row yet, one row is appended holding every source
		// and every target name and label joined by commas; sources a, b and targets x, y give
		// "a,b" and "x,y". The check keeps repeated calls from adding more than one row. With the
		// switch off, every SPECIAL row is removed.
		String mappedTypeFieldName = EtlMappingHelper.getTarMappingField(model, "mappedtype");
		String srcColumnFieldName = EtlMappingHelper.getTarMappingField(model, "src_column");
		String srcDescFieldName = EtlMappingHelper.getTarMappingField(model, "src_desc");
		String tarColumnFieldName = EtlMappingHelper.getTarMappingField(model, "tar_column");
		String tarDescFieldName = EtlMappingHelper.getTarMappingField(model, "tar_desc");
		if (D.x(model.getValue("specialmapping"))) {
			DynamicObjectCollection tarObjects = model.getEntryEntity("tar_fields");
			DynamicObjectCollection srcObjects = model.getEntryEntity("result_fields");
			boolean hasSpecialMapping = false;
			for (DynamicObject mapping : mappingEntries) {
				if (DimMappTypeEnum.SPECIAL.getCode().equals(mapping.getString(mappedTypeFieldName))) {
					hasSpecialMapping = true;
				}
			}
			if (!hasSpecialMapping) {
				StringJoiner srcFieldName = new StringJoiner(",");
				StringJoiner srcFieldDesc = new StringJoiner(",");
				StringJoiner tarFieldName = new StringJoiner(",");
				StringJoiner tarFieldDesc = new StringJoiner(",");
				for (DynamicObject srcObject : srcObjects) {
					srcFieldName.add(srcObject.getString("field_name"));
					srcFieldDesc.add(srcObject.getString("field_label"));
				}
				for (DynamicObject tarObject : tarObjects) {
					tarFieldName.add(tarObject.getString("field_name_tar"));
					tarFieldDesc.add(tarObject.getString("field_label_tar"));
				}
				DynamicObject sub = mappingEntries.addNew();
				sub.set(tarColumnFieldName, tarFieldName.toString());
				sub.set(tarDescFieldName, tarFieldDesc.toString());
				sub.set(srcColumnFieldName, srcFieldName.toString());
				sub.set(srcDescFieldName, srcFieldDesc.toString());
				sub.set(mappedTypeFieldName, DimMappTypeEnum.SPECIAL.getCode());
			}

		} else {
			mappingEntries
					.removeIf(mapping -> DimMappTypeEnum.SPECIAL.getCode().equals(
							mapping.getString(mappedTypeFieldName)));
		}

	}

	public static void autoMapping(IFormView view, IDataModel model) {
		// Script query and multi-source sources map from api_result, others from result_fields.
		// After mapping, mapped types are recomputed, the special row is synced and target
		// editability is reset before the refresh.
		if (isScriptQuery(model) || EPDMETLTaskHelper.isMultiDsSrc(model)) {  // 脚本查询
			autoMapping("tar_fields", "api_result", view, model, "mapping_entries", true, true);
		} else {
			autoMapping("tar_fields", "result_fields", view, model, "mapping_entries", true, true);
		}
		EPDMETLTaskHelper.changeMappedType(view, model, -1);
		addSpecialMapping(model, model.getEntryEntity("mapping_entries"));
		EPDMETLTaskHelper.enableTarColumn(view, model);
		view.updateView("mapping_entries");
	}

	public static void autoMapping(String tarEntity, String srcEntity, IFormView view, IDataModel model,
								   String entryName, boolean showTips, boolean ignoreCase) {
		// Empty source or target lists stop with a tip when showTips is set. Name and label
		// columns are resolved by getFieldByName, so for tar_fields "field_name" resolves to
		// field_name_tar and "field_label" to field_label_tar. An empty resolved name stops the
		// mapping. ignoreCase picks the case-insensitive longest common subsequence measure;
		// otherwise the utility receives null.
		DynamicObjectCollection srcObjects = model.getEntryEntity(srcEntity);
		if (srcObjects.isEmpty()) {
			if (showTips) {
				view.showTipNotification(
						ResManager.loadKDString("源取数字段不能为空。", "DataQueryUtil_13", "epm-epml-formplugin"));
			}
			return;
		}
		DynamicObjectCollection tarObjects = model.getEntryEntity(tarEntity);
		if (tarObjects.isEmpty()) {
			if (showTips) {
				view.showTipNotification(
						ResManager.loadKDString("目标字段不能为空。", "DataQueryUtil_14", "epm-epml-formplugin"));
			}
			return;
		}
		String srcFieldName = getFieldByName(srcObjects, "field_name");
		String srcFieldLabel = getFieldByName(srcObjects, "field_label");
		String tarFieldName = getFieldByName(tarObjects, "field_name");
		String tarFieldLabel = getFieldByName(tarObjects, "field_label");
		if (StringUtils.isEmpty(srcFieldName) || StringUtils.isEmpty(srcFieldLabel)
				|| StringUtils.isEmpty(tarFieldName) || StringUtils.isEmpty(tarFieldLabel)) {
			return;
		}
		String algorithm = ignoreCase ? "IgCaseLongestCommonSubsquence" : null;
		Map<String, SimilarityPair<DynamicObject, DynamicObject>> mappingRs = new HashMap<>(16);
		double matchRatio = 0;
		Map<String, Double> maxRatioMap = new HashMap<>(16);
		// A pair is kept only when its score is at least 0.8, at least the best score that source
		// column has reached so far, and strictly better than the target's current pair.
		// maxRatioMap is shared across targets in tar_fields order, so a later target can claim a
		// source with a higher score while an earlier target keeps the same source. Labels are
		// compared only for targets that no name matched.
		for (DynamicObject tar : tarObjects) {
			String tarCol = tar.getString(tarFieldName);
			// 列名称相似性索引
			for (DynamicObject src : srcObjects) {
				String srcCol = src.getString(srcFieldName);
				matchRatio = StringSimilarityUtil.calculateSimilarity(algorithm, tarCol, srcCol);
				if (!maxRatioMap.containsKey(srcCol) || matchRatio > maxRatioMap.get(srcCol)) {
					maxRatioMap.put(srcCol, matchRatio);
				}
				if (matchRatio >= 0.8
						&& matchRatio >= maxRatioMap.get(srcCol)
						&& (!mappingRs.containsKey(tarCol) || mappingRs.get(tarCol).getMatchRatio() < matchRatio)) {
					mappingRs.put(tarCol, new SimilarityPair<>(tar, src, matchRatio));
				}
			}
			// 列标签相似性索引
			for (DynamicObject src : srcObjects) {
				if (!mappingRs.containsKey(tarCol)) {
					String srcCol = src.getString(srcFieldName);
					matchRatio = StringSimilarityUtil.calculateSimilarity(algorithm, tar.getString(tarFieldLabel),
							src.getString(srcFieldLabel));
					if (!maxRatioMap.containsKey(srcCol) || matchRatio > maxRatioMap.get(srcCol)) {
						maxRatioMap.put(srcCol, matchRatio);
					}
					if (matchRatio >= 0.8
							&& matchRatio >= maxRatioMap.get(srcCol)
							&& (!mappingRs.containsKey(tarCol)
							|| mappingRs.get(tarCol).getMatchRatio() < matchRatio)) {
						mappingRs.put(tarCol, new SimilarityPair<>(tar, src, matchRatio));
					}
				}
			}
		}
		// The entry is rebuilt with one row per target in tar_fields order. Values are written
		// with the fixed keys tar_column, tar_desc, src_column and src_desc, so the entry named by
		// entryName must have those columns.
		model.deleteEntryData(entryName);
		int size = tarObjects.size();
		// 无映射字段的目标字段
		Map<Integer, String> noMappingColumn = new HashMap<>(16);
		for (int i = 0; i < size; i++) {
			int row = model.createNewEntryRow(entryName);
			String col = (String) tarObjects.get(i).get(tarFieldName);
			model.setValue("tar_column", col, row);
			if (EPDMETLTaskHelper.isEntriesTarget(model)) {
				model.setValue("tar_desc", getMappingTarDesc(model, tarObjects.get(i)), row);
			} else {
				model.setValue("tar_desc", tarObjects.get(i).get(tarFieldLabel), row);
			}
			if (mappingRs.containsKey(col)) {
				model.setValue("src_column", mappingRs.get(col).getValue().get(srcFieldName), row);
				model.setValue("src_desc", mappingRs.get(col).getValue().get(srcFieldLabel), row);
			} else {
				noMappingColumn.put(row, col);
			}
		}
		// Targets still unmatched fall back to mappings saved in other tasks. Each historical
		// source for the same target column is scored against every current source, and the best
		// score of at least 0.8 wins, a tie keeping the first found. Targets without history stay
		// without a source.
		if (noMappingColumn.size() > 0) {
			Map<String, Set<String>> historyMap = qryMappingHistory(D.l(model.getValue("id")));
			for (Map.Entry<Integer, String> entry : noMappingColumn.entrySet()) {
				String col = entry.getValue();
				if (!historyMap.containsKey(col)) {
					continue;
				}
				double maxMatchRatio = 0D;
				String matchSrcField = "";
				String matchSrcLabel = "";
				Set<String> historySrcSet = historyMap.get(col);
				for (String historySrc : historySrcSet) {
					for (DynamicObject src : srcObjects) {
						matchRatio = StringSimilarityUtil.calculateSimilarity(algorithm, historySrc, src.getString(srcFieldName));
						if (matchRatio >= 0.8 && matchRatio > maxMatchRatio) {
							maxMatchRatio = matchRatio;
							matchSrcField = src.getString(srcFieldName);
							matchSrcLabel = src.getString(srcFieldLabel);
						}
					}
				}
				if (StringUtils.isNotEmpty(matchSrcField)) {
					model.setValue("src_column", matchSrcField, entry.getKey());
					model.setValue("src_desc", matchSrcLabel, entry.getKey());
				}
			}
		}
		view.updateView(entryName);
	}

	// 从最近编辑的100条任务中查询历史字段映射
	private static Map<String, Set<String>> qryMappingHistory(Long taskId) {
		// Takes the 100 most recently modified tasks other than this one, then reads their mapping
		// rows, filtered on src_column, into a map from target column to the set of its single
		// source columns. Sources containing a comma are skipped, so multi-column mappings never
		// serve as history.
		Map<String, Set<String>> tarMap = new HashMap<>(64);
		DynamicObjectCollection taskCollection = QueryServiceHelper.query("epdm_etl_task", "id",
				new QFilter[]{new QFilter("id", "!=", taskId)}, "modifytime desc", 100);
		if (taskCollection.isEmpty()) {
			return tarMap;
		}
		List<Long> ids = taskCollection.stream().map(task -> task.getLong("id")).collect(Collectors.toList());
		QFilter mappingFilter = new QFilter("id", "in", ids).and(new QFilter("mapping_entries.src_column", "!=", " "));
		DynamicObjectCollection mappingColl =
				QueryServiceHelper.query("epdm_etl_task", "mapping_entries.tar_column, mapping_entries.src_column",
						new QFilter[]{mappingFilter});
		if (mappingColl.isEmpty()) {
			return tarMap;
		}
		for (DynamicObject mapping : mappingColl) {
			String tar = mapping.getString("mapping_entries.tar_column");
			String src = mapping.getString("mapping_entries.src_column");
			if (src.split(",").length > 1) {
				continue;
			}
			if (tarMap.containsKey(tar)) {
				tarMap.get(tar).add(src);
			} else {
				Set<String> srcSet = new HashSet<>(8);
				srcSet.add(src);
				tarMap.put(tar, srcSet);
			}
		}
		return tarMap;
	}

	/**
	 * Returns the first property of the entry whose name starts or ends with shortName, in the
	 * entry's property order; "field_label" on tar_fields finds field_label_tar. When no property
	 * matches, Optional.get throws NoSuchElementException.
	 */
	public static String getFieldByName(DynamicObjectCollection objectCollection, String shortName) {
		return objectCollection.getDynamicObjectType().getProperties()
				.stream()
				.filter(prop -> prop.getName().startsWith(shortName) || prop.getName().endsWith(shortName)).findFirst()
				.get().getName();
	}

	public static void openBaseInfoForm(AbstractFormPlugin form, Object pkId, String closeCallBack) {
		// Opens epdm_etl_info modally under the current page. A non-null pkId opens that record
		// with actType "edit", and null opens a new one with actType "new". closeCallBack becomes
		// the close callback key on form.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setParentPageId(form.getView().getPageId());
		formShowParameter.setFormId("epdm_etl_info");
		if (null != pkId) {
			formShowParameter.setCustomParam("id", pkId);
			formShowParameter.setCustomParam("actType", "edit");
		} else {
			formShowParameter.setCustomParam("id", null);
			formShowParameter.setCustomParam("actType", "new");
		}
		formShowParameter.setCloseCallBack(new CloseCallBack(form, closeCallBack));
		form.getView().showForm(formShowParameter);
	}


	//显示 列表
	public static void openBaseList(AbstractFormPlugin form, int width, int height, String fromId) {
		// Shows the list of the given bill form as a modal without a title, sized in pixels, so
		// width 800 and height 600 give "800px" by "600px". No close callback is registered.
		ListShowParameter formShowParameter = new ListShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setShowTitle(false);
		StyleCss css = new StyleCss();
		css.setHeight(height + "px");
		css.setWidth(width + "px");
		formShowParameter.getOpenStyle().setInlineStyleCss(css);
		formShowParameter.setBillFormId(fromId);
		form.getView().showForm(formShowParameter);
	}

	/**
	 * 对实体分录行赋值
	 *
	 * @param rowMap
	 * @param entry
	 * @param entryName
	 */
	private static void mapToObject(Map<String, Object> rowMap, DynamicObject entry, String entryName) {
		// Copies a field map into a row. is_candidate_key is copied only when both the row and the
		// map have it. Result and target rows take their name from fullnumber, while filter and
		// order rows use field. Other entry names receive only the candidate key flag.
		if (entry.containsProperty("is_candidate_key") && rowMap.containsKey("is_candidate_key")) {
			entry.set("is_candidate_key", rowMap.get("is_candidate_key"));
		}
		if ("filters".equals(entryName)) {
			entry.set("id", rowMap.get("id"));
			entry.set("filter_column", rowMap.get("field"));
			entry.set("filter_type", rowMap.get("filter_type"));
			entry.set("filter_label", rowMap.get("label"));
			entry.set("filter_compare", rowMap.get("filter_compare"));
			entry.set("filter_value_fixed", rowMap.get("filter_value_fixed"));
			DataEntityPropertyCollection properties = entry.getDataEntityType().getProperties();
			// The bracket and link columns are written only when the row type has
			// filter_left_bracket; other filter rows skip them.
			boolean isDataQueryFilter = properties.containsKey("filter_left_bracket");
			if(isDataQueryFilter){
				entry.set("filter_left_bracket", rowMap.get("filter_left_bracket"));
				entry.set("filter_right_bracket", rowMap.get("filter_right_bracket"));
				entry.set("filter_link", rowMap.get("filter_link"));
			}
			// 所填值的字段名称
			if (properties.containsKey("param_label")) {
				entry.set("param_label", rowMap.get("param_label"));
			}
		} else if ("result_fields".equals(entryName)) {
			entry.set("id", rowMap.get("id"));
			entry.set("field_name", rowMap.get("fullnumber"));
			entry.set("data_type", rowMap.get("data_type"));
			entry.set("field_label", rowMap.get("label"));
		} else if ("tar_fields".equals(entryName)) {
			entry.set("id", rowMap.get("id"));
			entry.set("field_name_tar", rowMap.get("fullnumber"));
			entry.set("data_type_tar", rowMap.get("data_type"));
			entry.set("field_label_tar", rowMap.get("label"));
			entry.set("is_required", rowMap.get("is_required"));
		} else if ("order_by_fields".equals(entryName)) {
			entry.set("id", rowMap.get("id"));
			entry.set("sort_field", rowMap.get("field"));
			entry.set("sort_field_label", rowMap.get("label"));
			entry.set("sort_mode", rowMap.get("sort_mode"));
		}
	}


	public static void setFilterValueFixed(DynamicObject obj) {
		EPDMETLTaskHelper.cleanVarString(obj);
	}

	public static void mapToEntry(String entryName, Map<String, Object> dataMap,
									 Object field, DynamicObject entry) {
		entry.set("id", ID.genLongId());
		if (entry.containsProperty("is_candidate_key") && dataMap.containsKey("is_candidate_key")) {
			entry.set("is_candidate_key", dataMap.get("is_candidate_key"));
		}
		switch (entryName) {
			case "filters":
				entry.set("filter_column", field);
				entry.set("filter_label", dataMap.get("label"));
				entry.set("filter_type", dataMap.get("type"));
				setFilterValueFixed(entry);
				break;
			case "result_fields":
				entry.set("field_name", field);
				entry.set("data_type",
						dataMap.get("type") != null ? dataMap.get("type") : dataMap.getOrDefault("data_type", "varchar"));
				entry.set("field_label", dataMap.get("label"));
				break;
			case "tar_fields":
				entry.set("field_name_tar", field);
				entry.set("data_type_tar", dataMap.get("type"));
				entry.set("field_label_tar", dataMap.get("label"));
				entry.set("is_required", dataMap.get("is_required"));
				break;
			case "entryentity":  // 接口请求参数
				entry.set("fieldname", field);
				entry.set("content", dataMap.get("label"));
				entry.set("isrequired", dataMap.get("is_required"));
				break;
			default:
				entry.set("sort_field", field);
				entry.set("sort_field_label", dataMap.get("label"));
				break;
		}
	}

	/**
	 * Maps an entry to the column holding its field name; any other entry name throws
	 * KDBizException with that name in the message.
	 */
	private static String getFieldNameByEntries(String entryName) throws KDException {
		if ("filters".equals(entryName)) {
			return "filter_column";
		}
		if ("result_fields".equals(entryName)) {
			return "field_name";
		}
		if ("tar_fields".equals(entryName)) {
			return "field_name_tar";
		}
		if ("order_by_fields".equals(entryName)) {
			return "sort_field";
		}
		if ("entryentity".equals(entryName)) {
			return "fieldname";
		}
		throw new KDBizException(String.format(
				ResManager.loadKDString("参数entryName不合法，没有标识名为%s的分录。", "DataQueryUtil_15",
						"epm-epml-formplugin"), entryName));
	}

	private static void updateEntryByDataList(DynamicObjectCollection entries, List<Map<String, Object>> dataList,
											  IDataModel model, IFormView view) throws KDException {
		String entryName = entries.getDynamicObjectType().getName();
		Map<String, Object> firstRecord = dataList.get(0);
		Object customData = firstRecord.get("customData");
		if (customData instanceof Map) {
			int index = D.i(((Map<?, ?>) customData).get("$row"));
			Set<String> fieldSet = getExistedFieldSet(entries, entryName);
			if (dataList.size() == 1) {
				DataQueryUtil.updateOneRecord(dataList, index, fieldSet, entryName, model, view);
			} else {
				DynamicObject entry = model.getEntryRowEntity(entryName, index);
				String col = getFieldNameByEntries(entryName);
				if (null != entry && StringUtils.isEmpty(entry.getString(col))){
					entries.remove(index);
				}
				DataQueryUtil.updateSelectors(entries, index, dataList, fieldSet, entryName);
			}
		}
	}

	private static void updateOneRecord(List<Map<String, Object>> dataList, int index, Set<String> fieldSet, String entryName, IDataModel model, IFormView view) {
		// The clicked row is rewritten only when the field is not used yet; a duplicate shows a
		// tip and changes nothing. Filters always pass, because their set is empty.
		Map<String, Object> dataMap = dataList.get(0);
		Object field = dataMap.get("fullnumber");
		if (!fieldSet.contains(field)) {
			DynamicObject entry = model.getEntryRowEntity(entryName, index);
			DataQueryUtil.mapToEntry(entryName, dataMap, field, entry);
		} else {
			view.showTipNotification(String.format(
					ResManager.loadKDString("字段%s已存在。", "DataQueryUtil_16",
							"epm-epml-formplugin"), field));
		}
	}

	private static void updateSelectors(DynamicObjectCollection entries, int index, List<Map<String, Object>> dataList, Set<String> fieldSet, String entryName) {
		// Each new field goes to the next position through IDataModelUtils.insertEntries, so the
		// selection keeps its order. fieldSet is not updated inside the loop, so two equal items
		// in one selection are both inserted.
		Iterator<Map<String, Object>> iterator = dataList.iterator();
		while (iterator.hasNext()) {
			Map<String, Object> dataMap = iterator.next();
			Object field = dataMap.get("fullnumber");
			if (!fieldSet.contains(field)) {
				++index;
				DynamicObject entry = IDataModelUtils.insertEntries(index, entries);
				mapToEntry(entryName, dataMap, field, entry);
			}
		}
	}


	public static boolean isScriptQuery(Object object) {
		// Reads sourcetype from either a model or an object through EtlValidityUtil; only "webapi"
		// counts as a script query.
		String sourceType = D.s(EtlValidityUtil.getObjectValue(object, "sourcetype"));
		// 源类型为webapi时，查询方式为脚本查询
		return "webapi".equals(sourceType);
	}

	/**
	 * 判断ck数据库连接
	 *
	 * @param cfg
	 * @return
	 */
	public static boolean isCk(DynamicObject cfg) {
		// A null link config returns true, as does a loaded isc_database_link whose database_type
		// is "KD_ClickHouse"; any other type returns false.
		boolean isCk = true;
		if (null != cfg) {
			DynamicObject dyn = BusinessDataServiceHelper.loadSingle(cfg.getLong("id"), "isc_database_link");
			isCk = "KD_ClickHouse".equals(dyn.getString("database_type"));
		}
		return isCk;
	}

	/**
	 * 是否是数据模型实体
	 *
	 * @param dataModel
	 * @return
	 */
	public static boolean isDataModelEntity(DynamicObject dataModel) {
		// Loads the data model, then its resource type, and compares the type number with the
		// DataEntity number.
		DynamicObject dataModelDyn = BusinessDataServiceHelper.loadSingle(dataModel.getLong("id"), "epdm_dm");
		DynamicObject dyn = BusinessDataServiceHelper.loadSingle(dataModelDyn.get("type.id"), "iscx_resource_type");
		String dtype = dyn.getString("number");
		return ResourceTypeEnum.DataEntity.getNumber().equals(dtype);
	}

	/**
	 * 字段选择窗口标识
	 *
	 * @param model
	 * @param fieldKey
	 * @return
	 */
	public static String getFieldSelectFormId(IDataModel model, String fieldKey) {
		// Returns "epdm_etl_field_select" whatever the model and key are.
		return "epdm_etl_field_select";
	}


	/**
	 * 来源是否连接不是CK并且数据模型是实体
	 *
	 * @param datamodesrc
	 * @param linksrc
	 * @return
	 */
	public static boolean isNotCKAndIsEntity(Object datamodesrc, Object linksrc) {
		// True only when the link is not ClickHouse and the model is an entity. A link that is not
		// a DynamicObject keeps isCk true and so gives false. An exception is logged and the
		// values set before it stay, so a failure in the model check returns false.
		boolean isCk = true;
		boolean isEntity = false;
		try {
			if (linksrc instanceof DynamicObject) {
				isCk = isCk(((DynamicObject) linksrc));
			}
			if (datamodesrc instanceof DynamicObject) {
				isEntity = isDataModelEntity(((DynamicObject) datamodesrc));
			}
		} catch (Exception e) {
			log.error("isNotCKAndIsEntity error", e);
		}
		return !isCk && isEntity;
	}

	public static void calculateSimilarity(Map<String, SimilarityPair<DynamicObject, String>> mappingRs, Map<String, Double> maxRatioMap, String tarCol, String srcCol, DynamicObject tar) {
		// Applies the autoMapping rule to one pair and stores the source column name. The maps
		// must be shared across calls: if source "a" scored 0.9 for one target, a later target
		// scoring 0.85 with "a" is rejected because 0.85 is below 0.9. Scores under 0.8 never map.
		double matchRatio = StringSimilarityUtil.calculateSimilarity("IgCaseLongestCommonSubsquence", tarCol, srcCol);
		if (!maxRatioMap.containsKey(srcCol) || matchRatio > (double) maxRatioMap.get(srcCol)) {
			maxRatioMap.put(srcCol, matchRatio);
		}

		if (matchRatio >= 0.8 && matchRatio >= (double) maxRatioMap.get(srcCol) && (!mappingRs.containsKey(tarCol) || ((SimilarityPair) mappingRs.get(tarCol)).getMatchRatio() < matchRatio)) {
			mappingRs.put(tarCol, new SimilarityPair<>(tar, srcCol, matchRatio));
		}
	}

	/**
	 * 值映射等更新字段类型等
	 *
	 * @param form
	 * @param fieldKey
	 * @param updateKeys
	 */
	public static void updateFieldLabelAndType(AbstractFormPlugin form, String fieldKey, String... updateKeys) {
		// Refreshes labels and types from the data model or from api_result. For each row of the
		// key's entry whose field is known, label keys (field_label, filter_label,
		// sort_field_label, src_desc) receive the label, and type keys (data_type, filter_type)
		// receive the data type. Other keys are ignored. Example: fieldKey "filter_column" with
		// "filter_label" and "filter_type" updates both on every matching filter row.
		IDataModel model = form.getView().getModel();
		Map<String, Map<String, Object>> presetMap = getPresetMapByFieldKey(model, fieldKey);
		String entryName = getEntryName(fieldKey);
		DynamicObjectCollection entries = model.getEntryEntity(entryName);

		for (int i = 0; i < entries.size(); i++) {
			DynamicObject entry = entries.get(i);
			String fieldValue = entry.getString(fieldKey);
			if (presetMap.containsKey(fieldValue)) {
				Map<String, Object> preset = presetMap.get(fieldValue);
				String fieldLabel = D.s(preset.get("label"));
				String dataType = D.s(preset.get("data_type"));
				for (String key : updateKeys) {
					switch (key) {
						case "field_label":
						case "filter_label":
						case "sort_field_label":
						case "src_desc":
							model.setValue(key, fieldLabel, i);
							break;
						case "data_type":
						case "filter_type":
							model.setValue(key, dataType, i);
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * With a data model for the key, fields are keyed by fullnumber and the first of any
	 * duplicates is kept. Without one, the api_result rows are used, and a later duplicate name
	 * replaces an earlier one. An empty api_result gives an empty map.
	 */
	public static Map<String, Map<String, Object>> getPresetMapByFieldKey(IDataModel model, String fieldKey) {
		Map<String, Map<String, Object>> presetMap = new HashMap<>(16);
		long dataModelId = getEntityId(fieldKey, model);
		if (dataModelId > 0) {
			List<Map<String, Object>> fields = EtlFieldSelectFormPluginHelper.getFieldsByDataModel(dataModelId, null, null);
			// field - data_type - label
			return fields.stream().collect(Collectors.toMap(k -> D.s(k.get("fullnumber")), v -> v, (v1, v2) -> v1));
		} else {
			DynamicObjectCollection apiResult = model.getEntryEntity("api_result");
			if (apiResult.isEmpty()) {
				return presetMap;
			}
			for (DynamicObject entry : apiResult) {
				String fieldName = entry.getString("result_field_name");
				String fieldLabel = entry.getString("result_field_label");
				String dataType = entry.getString("result_data_type");
				Map<String, Object> preset = new HashMap<>(16);
				preset.put("label", fieldLabel);
				preset.put("data_type", dataType);
				presetMap.put(fieldName, preset);
			}
		}
		return presetMap;
	}


}
