/*
 * Validates an ETL task configuration tab by tab and fills in its defaults. The configuration is
 * held either as a form's IDataModel or as a saved DynamicObject. validityTab sends a tab index to
 * one of four step methods. Each step first assigns its own slot in a shared Boolean array, then
 * only ever clears it, and appends localized messages to the string it returns. The steps call
 * narrower checks that keep the same (object, idx, stepValidity, validityMsg) contract and read
 * values through getObjectValue, getDynamicObjectCollection, modeValueValidity and entityValidity,
 * so either holder type works. Separate entry points check mapping completeness, source/target
 * type agreement, value-conversion forms and mapping-row deletion.
 */
package kd.epm.epdm.formplugin.etl.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.AbstractBizModelBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.datamodel.util.ImportMetaToIscxResourceUtil;
import kd.epm.epdm.business.di.enums.BizObjectEnum;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.enums.ISImpModeEnum;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.helper.EtlMappingHelper;
import kd.epm.epdm.business.fieldrange.Item;
import kd.epm.epdm.common.enums.ETLTargetTypeEnum;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * 校验工具类
 */
public class EtlValidityUtil {

    /**
     * Puts defaults into blank or non-positive settings so that a fresh task can pass the step
     * checks. For example, a batch_size that compares below 1 becomes 1, a missing timeout becomes
     * 3 and a work_area_size of 0 becomes 300, while any value of 1 or more is kept. Each field is
     * touched only when it is empty or below 1, so a second call on an already filled model writes
     * nothing new.
     */
    public static void setDefValue(IDataModel model) {
        // The three code fields are tested through their string form, so both null and an empty
        // string count as missing.
        if (StringUtils.isEmpty(D.s(model.getValue("data_action")))) {
            model.setValue("data_action", "_INSERT");
        }
        if (StringUtils.isEmpty(D.s(model.getValue("run_type")))) {
            model.setValue("run_type", "manual");
        }
        if (StringUtils.isEmpty(D.s(model.getValue("importmode")))) {
            model.setValue("importmode", "1");
        }
        //批量大小
        if (D.i(model.getValue("batch_size")) < 1)
            model.setValue("batch_size", 1);
        //超时
        if (D.i(model.getValue("timeout")) < 1)
            model.setValue("timeout", 3);
        //最大线程数
        if (D.i(model.getValue("max_threads")) < 1)
            model.setValue("max_threads", 1);
        //工作区大小
        if (D.i(model.getValue("work_area_size")) < 1)
            model.setValue("work_area_size", 300);
        //提交次数
        if (D.i(model.getValue("checkpoint")) < 1)
            model.setValue("checkpoint", 30);
        //日志级别
        if (StringUtils.isEmpty((String) model.getValue("log_level")))
            model.setValue("log_level", "ERROR");
        //脚本批量大小
        if (D.i(model.getValue("batchscpt_size")) < 1)
            model.setValue("batchscpt_size", 300);
        //默认连接
        if ((EPDMETLTaskHelper.isMultiDsTarget(model) || EPDMETLTaskHelper.isEntriesTarget(model))
                && model.getValue("linktar") == null) {
            // A default connection is set only for multi-dimensional dataset targets or entries
            // targets, and only while linktar is still null, so a connection the user already
            // chose is never replaced.
            model.setValue("linktar", EPDMConstant.getSelfLink(true));
        }
        //分录目标或扩展目标未选应用时默认为CM
        if ((EPDMETLTaskHelper.isEntriesTarget(model) || EPDMETLTaskHelper.isBcmExtTarget(model))
                && StringUtils.isEmpty(D.s(model.getValue("apptar")))) {
            // Entries targets and BCM extension targets fall back to the CM application number
            // when no target application has been chosen yet.
            model.setValue("apptar", AppTypeEnum.CM.getAppNum());
        }
    }


    /**
     * => 校验目标与字段映射表
     *
     * @param obj
     * @return
     */

    public static String validityTarAndMaping(Object obj) {
        //目标字段表
        DynamicObjectCollection tarFields = null;
        // Mapping entry and column names depend on the chosen target, so both are looked up
        // through EtlMappingHelper rather than fixed here.
        DynamicObjectCollection mappingEntries = getMappingEntries(obj);
        // tarColumnName is the property inside each mapping row that holds the target column,
        // which may be a comma-joined list of several target fields.
        String tarColumnName = EtlMappingHelper.getTarMappingField(obj, "tar_column");
        if (obj instanceof IDataModel) {
            IDataModel model = (IDataModel) obj;
            tarFields = model.getEntryEntity("tar_fields");
        } else if (obj instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) obj;
            tarFields = dy.getDynamicObjectCollection("tar_fields");
        }
        StringBuilder validityMsg = new StringBuilder();
        // If either collection cannot be read, or the object is neither holder type, the method
        // returns an empty string, which is the same result as a passing check.
        if (null == tarFields || null == mappingEntries) {
            return validityMsg.toString();
        }
        List<String> tarFieldList = tarFields.stream().map(o -> o.getString("field_name_tar")).collect(Collectors.toList());
        // A mapping row's target column can name several fields separated by commas; the next line
        // flattens those into one list before any comparison.
        List<String> mappingList = mappingEntries.stream().map(o -> o.getString(tarColumnName)).collect(Collectors.toList());
        // 处理字段映射中的多值映射数据
        List<String> mappingListSplit = mappingList.stream().map(o -> o.split(",")).flatMap(o -> Lists.newArrayList(o).stream()).collect(Collectors.toList());
        // 存在目标字段未映射
        List<String> notMapping = new ArrayList<>(10);
        // Every target field must appear in the flattened mapping columns. With target fields [a,
        // b, c], mapping rows "a" and "b,c" flatten to [a, b, c] and pass, while a single row "a"
        // leaves b and c reported together in one message.
        for (String tarField : tarFieldList) {
            if (!mappingListSplit.contains(tarField)) {
                notMapping.add(tarField);
            }
        }
        // The method returns here, so the reverse check below runs only once every target field is
        // mapped, and the caller never sees both messages at once.
        if (!notMapping.isEmpty()) {
            validityMsg.append(String.format(ResManager.loadKDString("%s未做字段映射。", "EtlValidityUtil_1", "epm-epml-formplugin", new Object[]{}), String.join("、", notMapping)));
            return validityMsg.toString();
        }
        // 多维数据集发布时不校验
        if (!EPDMETLTaskHelper.isMultiDsTarget(obj)) {
            // 存在字段映射中的目标字段不存在在目标字段中
            List<String> notTar = new ArrayList<>(10);
            // The reverse direction is skipped for multi-dimensional dataset targets. Otherwise
            // every flattened mapping column must be a target field: a row "a,d" against target
            // fields [a] reports d.
            for (String tarField : mappingListSplit) {
                if (!tarFieldList.contains(tarField)) {
                    notTar.add(tarField);
                }
            }
            if (!notTar.isEmpty()) {
                validityMsg.append(String.format(ResManager.loadKDString("清洗加工-字段映射中配置的目标字段：%s在目标-目标字段中不存在。", "EtlValidityUtil_2", "epm-epml-formplugin", new Object[]{}), String.join("、", notTar)));
            }
        }
        return validityMsg.toString();
    }


    /**
     * 校验页签
     *
     * @param object
     * @param idx
     * @param stepValidity
     * @return
     */
    public static String validityTab(Object object, int idx, Boolean[] stepValidity) {
        // Starts empty so that an index outside 0 to 3 returns an empty message and leaves the
        // validity array untouched.
        String validityMsg = "";
        // Tab indexes 0 to 3 map to source, target, processing and launch plan. stepValidity must
        // have at least idx + 1 slots, because the chosen step writes stepValidity[idx].
        switch (idx) {
            //数据源页签
            case 0:
                validityMsg = validityStep1(object, idx, stepValidity, validityMsg);
                break;
            //目标页签
            case 1:
                validityMsg = validityStep2(object, idx, stepValidity, validityMsg);
                break;
            //数据加工
            case 2:
                validityMsg = validityStep3(object, idx, stepValidity, validityMsg);
                break;
            //启动方案页签
            case 3:
                validityMsg = validityStep4(object, idx, stepValidity, validityMsg);
                break;
            default:
                break;
        }
        return validityMsg;
    }

    /**
     * 数据源页签验证
     *
     * @param object
     * @param idx
     * @param stepValidity
     * @param validityMsg
     * @return
     */
    public static String validityStep1(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // 来源:连接配置
        stepValidity[idx] = modeValueValidity(object, "linksrc", "number");
        // linksrc must reference a record with a non-empty number. This first assignment resets
        // the slot for tab 0, so every later check in this step can only clear it, and the slot
        // stays true only when all of them pass.
        if (!stepValidity[idx]) {
            //来源：连接配置不能为空。
            validityMsg = validityMsg + ResManager.loadKDString("来源：连接配置不能为空。", "EtlValidityUtil_4", "epm-epml-formplugin", new Object[]{});
        }
        // The source kind picks exactly one of three branches: script query, multi-dimensional
        // dataset source, or an ordinary model source. The entity-source, business-object and
        // multi-dataset-target checks after the branch may each add to the same message.
        if (DataQueryUtil.isScriptQuery(object)) {
            // 来源 - 脚本查询校验
            validityMsg = scriptQueryValidityStep1(object, idx, stepValidity, validityMsg);
        } else if (EPDMETLTaskHelper.isMultiDsSrc(object)) {
            // 来源 - 多维数据集校验
            validityMsg = multiDsValidityStep1(object, idx, stepValidity, validityMsg);
        } else {
            // 普通业务模型等校验
            if (!EPDMETLTaskHelper.isNewEntitySrc(object) && !modeValueValidity(object, "datamodesrc", "number")) {
                //来源：模型编码不能为空。
                validityMsg = validityMsg + ResManager.loadKDString("来源：模型编码不能为空。", "EtlValidityUtil_8", "epm-epml-formplugin", new Object[]{});
                // New entity sources carry no datamodesrc reference, so only the other ordinary
                // sources must name a model code.
                stepValidity[idx] = false;
            }
            // 取数字段不能为空
            if (!entityValidity(object, "result_fields", "field_name")) {
                //来源：取数字段不能为空。
                validityMsg = validityMsg + ResManager.loadKDString("来源：取数字段不能为空。", "EtlValidityUtil_9", "epm-epml-formplugin", new Object[]{});
                // entityValidity fails both when result_fields has no rows and when any row has no
                // field_name.
                stepValidity[idx] = false;
            }

            // 取数字段存在性校验
            validityMsg = fieldExistValidityStep1(object, idx, stepValidity, validityMsg);

            // 多维数据集发布校验取数字段字段类型不能为空
            if (EPDMETLTaskHelper.isMultiDsTarget(object) && !entityValidity(object, "result_fields", "data_type")) {
                //来源：取数字段数据类型不能为空。
                validityMsg = validityMsg + ResManager.loadKDString("来源：取数字段数据类型不能为空。", "EtlValidityUtil_74", "epm-epml-formplugin", new Object[]{});
                // Each result field must carry a data_type, but only when publishing to a
                // multi-dimensional dataset target.
                stepValidity[idx] = false;
            }
        }
        // 实体类型加工任务校验
        if (EPDMETLTaskHelper.isEntitySrc(object)) {
            // Runs for entity sources whatever branch was taken above; it adds its own messages
            // only for multi-dataset targets.
            validityMsg = entitySrcValidityStep1(object, idx, stepValidity, validityMsg);
        }
        // 业务对象数据源结构化数据校验
        if (DataQueryUtil.isBizObjectSrcByValue(getObjectValue(object, "bizobject"))) {
            // The business object value decides whether the structured-data checks apply;
            // bizObjectSrcValidityStep1 returns early for kinds it does not handle.
            validityMsg = bizObjectSrcValidityStep1(object, idx, stepValidity, validityMsg);
        }
        // 多维数据集发布校验
        if (EPDMETLTaskHelper.isMultiDsTarget(object)) {
            // 多维数据集来源的动态参数只支持IN模式
            validityMsg = multiDsTargetValidityStep1(object, idx, stepValidity, validityMsg);
            // 校验字段字段重复
            validityMsg = duplicateSrcFieldValidityStep1(object, idx, stepValidity, validityMsg);
        }
        // Multi-dataset targets also get the dynamic-parameter comparison check and the duplicate
        // source field check above, in that order, both appending to the same message.
        return validityMsg;
    }

    /**
     * 目标页签验证
     *
     * @param object
     * @param idx
     * @param stepValidity
     * @param validityMsg
     * @return
     */
    public static String validityStep2(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        //目标:是否有数据操作
        stepValidity[idx] = modeValueValidity(object, "data_action");
        // data_action only has to be non-null here; which action was picked is examined further
        // down.
        if (!stepValidity[idx]) {
            //目标：请选择数据操作。
            validityMsg = validityMsg + ResManager.loadKDString("目标：请选择数据操作。", "EtlValidityUtil_12", "epm-epml-formplugin", new Object[]{});
        }
        // A batch size that compares below 1 is rejected. setDefValue raises such values to 1, so
        // this mostly fires for objects that never went through it.
        int batchSize = D.i(getObjectValue(object, "batch_size"));
        if (batchSize < 1) {
            //目标：批量大小应大于等于1。
            validityMsg = validityMsg + ResManager.loadKDString("目标：批量大小应大于等于1。", "EtlValidityUtil_13", "epm-epml-formplugin", new Object[]{});
            stepValidity[idx] = false;
        }

        //新增(不检查)时批量大小应大于1
        String dataAction = D.s(getObjectValue(object, "data_action"));
        // Insert-without-check needs a batch size above 1. A size of 1 is reported here, while a
        // size of 0 is already reported by the check above and not again here.
        if ("_INSERT_WITHOUT_CHECK".equals(dataAction) && batchSize == 1) {
            //目标：数据操作为“新增（不检查）”时，批量大小应配置大于1。
            validityMsg = validityMsg + ResManager.loadKDString("目标：数据操作为“新增（不检查）”时，批量大小应配置大于1。", "EtlValidityUtil_70", "epm-epml-formplugin", new Object[]{});
            stepValidity[idx] = false;
        }

        // 多维数据集发布任务校验
        if (EPDMETLTaskHelper.isMultiDsTarget(object)) {
            // Multi-dataset targets need target fields, an application and a system (modeltar).
            // They do not go through the connection, model, candidate-key or clear-range checks of
            // the other branch.
            if (!entityValidity(object, "tar_fields", "field_name_tar")) {
                //目标：目标字段不能为空。
                validityMsg = validityMsg + ResManager.loadKDString("目标：目标字段不能为空。", "EtlValidityUtil_14", "epm-epml-formplugin", new Object[]{});
                stepValidity[idx] = false;
            }
            // 应用不能为空
            if (!modeValueValidity(object, "apptar")) {
                // 目标：应用不能为空。
                validityMsg = validityMsg + ResManager.loadKDString("目标：应用不能为空。", "EtlValidityUtil_44", "epm-epml-formplugin", new Object[]{});
                stepValidity[idx] = false;
            }
            // 体系不能为空
            if (!modeValueValidity(object, "modeltar")) {
                // 目标：体系不能为空。
                validityMsg = validityMsg + ResManager.loadKDString("目标：体系不能为空。", "EtlValidityUtil_45", "epm-epml-formplugin", new Object[]{});
                stepValidity[idx] = false;
            }
        } else {
            if (!entityValidity(object, "tar_fields", "field_name_tar")) {
                //目标：目标字段不能为空。
                validityMsg = validityMsg + ResManager.loadKDString("目标：目标字段不能为空。", "EtlValidityUtil_14", "epm-epml-formplugin", new Object[]{});
                stepValidity[idx] = false;
            } else {
                //目标字段中至少指定一个候选键
                DynamicObjectCollection tarFields = getDynamicObjectCollection(object, "tar_fields");
                // The candidate-key rule is checked only when every target field row has a name,
                // and it passes as soon as one row has is_candidate_key set.
                boolean hasCandidateKey = tarFields.stream()
                        .anyMatch(field -> field.getBoolean("is_candidate_key"));
                if (!hasCandidateKey) {
                    //保存失败：目标配置页面必须指定一个/多个目标字段作为候选键。
                    validityMsg = validityMsg + ResManager.loadKDString("保存失败：目标配置页面必须指定一个/多个目标字段作为候选键。", "EtlValidityUtil_15", "epm-epml-formplugin", new Object[]{});
                    stepValidity[idx] = false;
                }
            }
            // 目标连接配置
            if (!modeValueValidity(object, "linktar", "number")) {
                //目标：连接配置不能为空。
                validityMsg = validityMsg + ResManager.loadKDString("目标：连接配置不能为空。", "EtlValidityUtil_10", "epm-epml-formplugin", new Object[]{});
                // The target connection must reference a record with a non-empty number.
                stepValidity[idx] = false;
            }
            // 分录目标没有模型
            if (!modeValueValidity(object, "datamodetar", "number") && !EPDMETLTaskHelper.isEntriesTarget(object)) {
                //目标：模型编码不能为空。
                validityMsg = validityMsg + ResManager.loadKDString("目标：模型编码不能为空。", "EtlValidityUtil_11", "epm-epml-formplugin", new Object[]{});
                // Entries targets have no model, so the model code is required only for the other
                // target kinds.
                stepValidity[idx] = false;
            }
            // Clear-range validation applies only in this branch, so multi-dataset targets never
            // reach it from step 2.
            validityMsg = tableDataClearValidityStep2(object, idx, stepValidity, validityMsg);
        }
        return validityMsg;
    }

    /**
     * 数据加工验证
     *
     * @param object
     * @param idx
     * @param stepValidity
     * @param validityMsg
     * @return
     */
    public static String validityStep3(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        //目标-字段映射是否存在
        stepValidity[idx] = entityValidity(object,
                "mapping_entries",
                "tar_column",
                "src_column,fixed_value");
        // Uses the fixed mapping_entries collection. Each row needs tar_column and at least one of
        // src_column or fixed_value, written as one comma-joined argument that entityValidity
        // reads as an either-or pair.
        if (!stepValidity[idx]) {
            //清洗加工：字段映射配置不完整。
            validityMsg = validityMsg + ResManager.loadKDString("清洗加工：字段映射配置不完整。", "EtlValidityUtil_16", "epm-epml-formplugin", new Object[]{});
        }
        //配置了默认脚本时超时不能为空
        if (modeValueValidity(object, "default_script") && !modeValueValidity(object, "timeout")) {
            //清洗加工：脚本执行超时配置错误。
            validityMsg = validityMsg + ResManager.loadKDString("清洗加工：脚本执行超时配置错误。", "EtlValidityUtil_17", "epm-epml-formplugin", new Object[]{});
            // When a default script is set, timeout must be non-null; its numeric range is not
            // checked here.
            stepValidity[idx] = false;
        }
        // 多维数据集发布校验
        if (EPDMETLTaskHelper.isMultiDsTarget(object)) {
            // Multi-dataset targets get their own processing checks, which include the
            // replace-range check at their end.
            validityMsg = multiDsTargetValidityStep3(object, idx, stepValidity, validityMsg);
        } else {
            // 聚合度量字段存在性
            validityMsg = tarTableAggrFieldsValidity(object, idx, stepValidity, validityMsg);

            // 发布方式为覆盖导入时候，替换维度必须输入替换范围
            String errorStr = null;
            // The replace-range check runs only while the step is still valid, so its message is
            // never stacked onto earlier failures of this step. The assignment inside the
            // condition keeps the returned message for the next line.
            if (stepValidity[idx] && (errorStr = validityCleanDimMustInput(object)) != null) {
                validityMsg = validityMsg + errorStr;
                stepValidity[idx] = false;
            }
        }
        //目标-来源字段存在性
        validityMsg = srcColumnExistValidityStep3(object, idx, stepValidity, validityMsg);
        //目标-目标字段存在性
        validityMsg = tarColumnExistValidityStep3(object, idx, stepValidity, validityMsg);

        // Both existence checks above run in either branch, so a failing step may carry their
        // messages as well.
        return validityMsg;
    }


    /**
     * 启动方案
     *
     * @param object
     * @param idx
     * @param stepValidity
     * @param validityMsg
     * @return
     */
    public static String validityStep4(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        //最大线程数范围
        stepValidity[idx] = modeValueValidity(object, "max_threads");
        // Only non-null is checked for max_threads, not a numeric range, even though the message
        // speaks of a configuration error.
        if (!stepValidity[idx]) {
            //启动方案：最大线程数配置错误。
            validityMsg = validityMsg + ResManager.loadKDString("启动方案：最大线程数配置错误。", "EtlValidityUtil_18", "epm-epml-formplugin", new Object[]{});
        }
        //工作区大小
        if (!modeValueValidity(object, "work_area_size")) {
            //启动方案：工作区大小配置错误。
            validityMsg = validityMsg + ResManager.loadKDString("启动方案：工作区大小配置错误。", "EtlValidityUtil_19", "epm-epml-formplugin", new Object[]{});
            // work_area_size is likewise only checked for non-null.
            stepValidity[idx] = false;
        }

        //调度方式为计划执行时执行计划不可为空
        String runType = D.s(getObjectValue(object, "run_type"));
        // An execution plan is required only when run_type is exactly "scheduled"; manual runs
        // skip this check.
        if ("scheduled".equals(runType)) {
            //计划列表
            if (!modeValueValidity(object, "schedule")) {
                validityMsg = validityMsg + ResManager.loadKDString("启动方案：执行计划配置错误。", "EtlValidityUtil_20", "epm-epml-formplugin", new Object[]{});
                stepValidity[idx] = false;
            }
        }

        //重试间隔（分钟）不能为0
        String retryInterval = D.s(getObjectValue(object, "retry_interval"));
        // Only a whole value of "0", after trimming, is rejected. Lists such as "5,15,30" or "0,5"
        // pass, because the text is compared as a whole and not element by element.
        if (!StringUtils.isEmpty(retryInterval) && "0".equals(retryInterval.trim())) {
            // 重试间隔（分钟）：不能为0，如果需要分别指定各次重试的延时，使用逗号分隔。例如：5，15，30。
            validityMsg = validityMsg + ResManager.loadKDString("重试间隔（分钟）：不能为0，如果需要分别指定各次重试的延时，使用逗号分隔。例如：5，15，30。", "EtlValidityUtil_22", "epm-epml-formplugin", new Object[]{});
            stepValidity[idx] = false;
        }

        // 参数绑定的校验
        validityMsg = paramValidityStep4(object, idx, stepValidity, validityMsg);
        // Parameter binding checks come last and can each return early, so at most one parameter
        // message is added.
        return validityMsg;
    }

    /**
     * 脚本查询
     *
     * @param object
     * @param idx
     * @param stepValidity
     * @param validityMsg
     * @return
     */
    public static String scriptQueryValidityStep1(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // 来源 -WebAPI
        if (!modeValueValidity(object, "webapi", "number")) {
            // Script queries need a WebAPI reference with a non-empty number and a non-null query
            // script. Unlike the step methods, this does not reset the slot; it only clears it.
            validityMsg = validityMsg + ResManager.loadKDString("来源：WebAPI不能为空。", "EtlValidityUtil_3", "epm-epml-formplugin", new Object[]{});
            stepValidity[idx] = false;
        }
        // 来源 - 数据查询脚本
        if (!modeValueValidity(object, "query_script")) {
            //来源：数据查询脚本不能为空。
            validityMsg = validityMsg + ResManager.loadKDString("来源：数据查询脚本不能为空。", "EtlValidityUtil_5", "epm-epml-formplugin", new Object[]{});
            stepValidity[idx] = false;
        }
        return validityMsg;
    }


    /**
     * 多维数据集来源
     *
     * @param object
     * @param idx
     * @param stepValidity
     * @param validityMsg
     * @return
     */
    public static String multiDsValidityStep1(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // 来源 - 查询参数
        if (!entityValidity(object, "api_param")) {
            // 来源：查询参数不能为空。
            validityMsg = validityMsg + ResManager.loadKDString("来源：查询参数不能为空。", "EtlValidityUtil_37", "epm-epml-formplugin", new Object[]{});
            // entityValidity called with no properties only checks that the entry has rows, so
            // both api_param and api_result need at least one row.
            stepValidity[idx] = false;
        }

        // 来源 - 维度信息
        if (!entityValidity(object, "api_result")) {
            // 来源：维度信息不能为空。
            validityMsg = validityMsg + ResManager.loadKDString("来源：维度信息不能为空。", "EtlValidityUtil_38", "epm-epml-formplugin", new Object[]{});
            stepValidity[idx] = false;
        }
        // 来源为其他数据中心时不校验体系
        boolean isOtherDataCenter = EPDMETLTaskHelper.srcIsOtherDataCenter(object);

        // 来源 - 应用
        if (!modeValueValidity(object, "appsrc")) {
            // 来源：应用不能为空。
            validityMsg = validityMsg + ResManager.loadKDString("来源：应用不能为空。", "EtlValidityUtil_41", "epm-epml-formplugin", new Object[]{});
            stepValidity[idx] = false;
        }

        // For a source in another data center, no system is needed but the multi-dimensional model
        // is always needed. Otherwise the system is needed, and the model only when appsrc equals
        // the EMR application number.
        if (!isOtherDataCenter) {
            // 来源 - 体系
            if (!modeValueValidity(object, "modelsrc")) {
                // 来源：体系不能为空。
                validityMsg = validityMsg + ResManager.loadKDString("来源：体系不能为空。", "EtlValidityUtil_40", "epm-epml-formplugin", new Object[]{});
                stepValidity[idx] = false;
            }
            if (AppTypeEnum.EMR.getAppNum().equals(D.s(getObjectValue(object, "appsrc"))) && !modeValueValidity(object, "bizmodelsrcid")) {
                // 来源：多维模型不能为空。
                validityMsg = validityMsg + ResManager.loadKDString("来源：多维模型不能为空。", "EtlValidityUtil_42", "epm-epml-formplugin", new Object[]{});
                stepValidity[idx] = false;
            }
        } else {
            // 来源 - 模型
            if (!modeValueValidity(object, "bizmodelsrcid")) {
                // 来源：多维模型不能为空。
                validityMsg = validityMsg + ResManager.loadKDString("来源：多维模型不能为空。", "EtlValidityUtil_42", "epm-epml-formplugin", new Object[]{});
                stepValidity[idx] = false;
            }
        }
        return validityMsg;
    }

    /**
     * 来源为业务对象数据源结构化数据发布要添加的校验
     *
     * @param object
     * @param idx
     * @param stepValidity
     * @param validityMsg
     * @return
     */
    public static String bizObjectSrcValidityStep1(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // The business object value is compared as a string with the enum values, so a null value
        // matches none of them and returns at the guard below.
        Object bizObjectValue = getObjectValue(object, "bizobject");
        String bizObjectStr = D.s(bizObjectValue);
        // Only these five business object kinds get further checks; any other kind returns the
        // message unchanged.
        boolean isGlEntity = BizObjectEnum.SUBJECT_BALANCE.getValue().equals(bizObjectStr)
                || BizObjectEnum.GENERAL_VOUCHER.getValue().equals(bizObjectStr)
                || BizObjectEnum.CASH_FLOW.getValue().equals(bizObjectStr)
                || BizObjectEnum.GENERAL_AGING.getValue().equals(bizObjectStr)
                || BizObjectEnum.FA_ASSET_VALUE_CHANGE.getValue().equals(bizObjectStr);
        if (!isGlEntity) {
            return validityMsg;
        }
        DynamicObjectCollection resultFields = getDynamicObjectCollection(object, "result_fields");
        DynamicObjectCollection filters = getDynamicObjectCollection(object, "filters");
        // 遍历过滤条件分录，未开启动态参数的行比较值不能为空
        StringBuilder msgBuilder = new StringBuilder(validityMsg);
        // Rows flagged isvar are skipped. Comparisons "is_null" and "is_not_null", matched
        // case-insensitively, need no value. The first remaining row with an empty fixed value
        // adds one message and stops the loop.
        for (DynamicObject filter : filters) {
            boolean isVar = filter.getBoolean("isvar");
            // 开启动态参数的行不校验比较值
            if (isVar) {
                continue;
            }
            String compareValue = D.s(filter.get("filter_value_fixed"));
            String compare = D.s(filter.get("filter_compare"));
            // 比较方式不是为空/不为空时，比较值不能为空
            if (!"is_null".equalsIgnoreCase(compare) && !"is_not_null".equalsIgnoreCase(compare) && StringUtils.isEmpty(compareValue)) {
                // 来源：过滤条件存在未开启动态参数的行，比较值不能为空
                msgBuilder.append(ResManager.loadKDString("来源：过滤条件存在未开启动态参数的行，比较值不能为空。", "EtlValidityUtil_88", "epm-epml-formplugin", new Object[]{}));
                stepValidity[idx] = false;
                break;
            }
        }

        // 账簿类型不能为空校验（资产价值变动不需要账簿类型）
        if (!BizObjectEnum.FA_ASSET_VALUE_CHANGE.getValue().equals(bizObjectStr)) {
            // Asset value change has no book type. Every other handled kind needs one.
            Object bookType = getObjectValue(object, "booktype_src");
            // A null booktype_src, or a DynamicObject whose id is 0 or below, counts as missing; a
            // non-null value of another type passes.
            if (bookType == null || (bookType instanceof DynamicObject && ((DynamicObject) bookType).getLong("id") <= 0)) {
                // 来源：账簿类型不能为空。
                msgBuilder.append(ResManager.loadKDString("来源：账簿类型不能为空。", "EtlValidityUtil_77", "epm-epml-formplugin", new Object[]{}));
                stepValidity[idx] = false;
            }
        }

        // 根据业务对象类型校验必填过滤条件字段
        List<String> requiredNames = getRequiredFieldNames(bizObjectStr);
        // 核算组织字段：兼容org.number和orgnumber
        boolean needsOrg = requiredNames.contains("org") || requiredNames.contains("orgnumber");
        // Either spelling of the organization column satisfies the rule, whichever one the kind
        // lists: code lists contain "org" for some kinds and "orgnumber" for another.
        if (needsOrg) {
            boolean hasOrg = filters.stream().anyMatch(f -> "org.number".equals(f.getString("filter_column"))
                    || "orgnumber".equals(f.getString("filter_column")));
            if (!hasOrg) {
                msgBuilder.append(ResManager.loadKDString("来源：业务对象模式下过滤条件必须包含核算组织字段。", "EtlValidityUtil_76", "epm-epml-formplugin", new Object[]{}));
                stepValidity[idx] = false;
            }
        }
        // Period needs exactly the column "period.number"; only the kinds whose name list contains
        // "period" are checked.
        boolean needsPeriod = requiredNames.contains("period");
        if (needsPeriod) {
            boolean hasPeriod = filters.stream().anyMatch(f -> "period.number".equals(f.getString("filter_column")));
            if (!hasPeriod) {
                // 来源：当前业务对象类型的过滤条件必须包含会计期间(period.number)字段。
                msgBuilder.append(ResManager.loadKDString("来源：当前业务对象类型的过滤条件必须包含会计期间(period.number)字段。", "EtlValidityUtil_78", "epm-epml-formplugin", new Object[]{}));
                stepValidity[idx] = false;
            }
        }
        // The builder is turned back into a string here because the per-kind checks below take and
        // return plain strings.
        validityMsg = msgBuilder.toString();

        // 科目余额表
        if (BizObjectEnum.SUBJECT_BALANCE.getValue().equals(bizObjectStr)) {
            // 过滤字段不能重复
            validityMsg = duplicateFilterColumnValidity(object, idx, stepValidity, validityMsg, filters);
            // 必填字段存在性校验
            validityMsg = subjectBalanceRequiredFieldsValidity(object, idx, stepValidity, validityMsg, filters);
        }

        // 总账凭证
        if (BizObjectEnum.GENERAL_VOUCHER.getValue().equals(bizObjectStr)) {
            // 必填字段存在性校验
            validityMsg = generalVoucherRequiredFieldsValidity(object, idx, stepValidity, validityMsg, filters);
            // 期间字段比较方式校验（只能为=）
            validityMsg = generalVoucherPeriodCompareValidity(object, idx, stepValidity, validityMsg, filters);
            // 核算维度字段比较方式校验（只能为=或in）
            validityMsg = generalVoucherAssgrpCompareValidity(object, idx, stepValidity, validityMsg, filters);
        }

        // 现金流量表：必填字段存在性校验
        if (BizObjectEnum.CASH_FLOW.getValue().equals(bizObjectStr)) {
            // 过滤字段不能重复
            validityMsg = duplicateFilterColumnValidity(object, idx, stepValidity, validityMsg, filters);
            // 必填字段存在性校验
            validityMsg = cashFlowRequiredFieldsValidity(object, idx, stepValidity, validityMsg, filters);
        }

        // 账龄表：必填字段存在性校验 + 账龄区间校验
        if (BizObjectEnum.GENERAL_AGING.getValue().equals(bizObjectStr)) {
            // 过滤字段不能重复
            validityMsg = duplicateFilterColumnValidity(object, idx, stepValidity, validityMsg, filters);
            // 必填字段存在性校验
            validityMsg = generalAgingRequiredFieldsValidity(object, idx, stepValidity, validityMsg, filters);
            // 单值字段必须唯一校验（bookedDate, expireDate, unDueRange, overDueRange, caculateRule, showByAmount, showAssgrpDetail）
            validityMsg = generalAgingFilterValidity(object, idx, stepValidity, validityMsg, filters);
            // 账龄区间校验（检查取数字段与过滤条件中账龄区间的匹配）
            validityMsg = agingRangeValidity(object, idx, stepValidity, validityMsg, resultFields, filters);
            // 核算维度取数字段和过滤字段的匹配校验
            validityMsg = agingAssgrpFilterValidity(object, idx, stepValidity, validityMsg, resultFields, filters);
        }

        // 资产价值变动：必填字段校验 + 比较方式校验
        if (BizObjectEnum.FA_ASSET_VALUE_CHANGE.getValue().equals(bizObjectStr)) {
            // Asset value change runs the required-field check first and then the equals-only
            // comparison check, both appending to the message.
            validityMsg = faAssetValueChangeRequiredFieldsValidity(object, idx, stepValidity, validityMsg, filters);
            validityMsg = faAssetValueChangeCompareValidity(object, idx, stepValidity, validityMsg, filters);
        }

        // When several per-kind checks fail, their messages are concatenated in the order of the
        // blocks above.
        return validityMsg;
    }

    /**
     * 科目余额表必填字段存在性校验
     */
    public static String subjectBalanceRequiredFieldsValidity(Object object, int idx, Boolean[] stepValidity,
                                                              String validityMsg, DynamicObjectCollection filters) {
        // Passes the subject balance enum value and its localized type name to the shared
        // required-field check, which puts the name into its message. The other thin wrappers
        // below follow the same pattern.
        return requiredFieldsValidity(BizObjectEnum.SUBJECT_BALANCE.getValue(),
                ResManager.loadKDString("科目余额表", "EtlValidityUtil_85", "epm-epml-formplugin", new Object[]{}),
                object, idx, stepValidity, validityMsg, filters);
    }

    /**
     * 总账凭证必填字段存在性校验
     */
    public static String generalVoucherRequiredFieldsValidity(Object object, int idx, Boolean[] stepValidity,
                                                              String validityMsg, DynamicObjectCollection filters) {
        // General voucher required columns come from the same shared table, keyed by the general
        // voucher enum value.
        return requiredFieldsValidity(BizObjectEnum.GENERAL_VOUCHER.getValue(),
                ResManager.loadKDString("总账凭证", "EtlValidityUtil_87", "epm-epml-formplugin", new Object[]{}),
                object, idx, stepValidity, validityMsg, filters);
    }

    /**
     * 总账凭证期间字段比较方式校验（只能为=）
     */
    public static String generalVoucherPeriodCompareValidity(Object object, int idx, Boolean[] stepValidity,
                                                             String validityMsg, DynamicObjectCollection filters) {
        // Scans the filter rows for the period column and returns at the first one whose
        // comparison is not exactly "=", so later period rows are not inspected.
        for (DynamicObject filter : filters) {
            String filterColumn = filter.getString("filter_column");
            // 检查期间字段
            if ("period.number".equals(filterColumn)) {
                String compare = filter.getString("filter_compare");
                if (!"=".equals(compare)) {
                    stepValidity[idx] = false;
                    // The accumulated message is handed to the resource lookup as its argument
                    // next to a %s placeholder, instead of being joined with + as in the other
                    // checks.
                    return ResManager.loadKDString("%s;来源：总账凭证的期间(period.number)字段比较方式只能为等于(=)。",
                            "EtlValidityUtil_112", "epm-epml-formplugin", new Object[]{validityMsg});
                }
            }
        }
        return validityMsg;
    }

    /**
     * 总账凭证核算维度字段比较方式校验（只能为=或in）
     */
    public static String generalVoucherAssgrpCompareValidity(Object object, int idx, Boolean[] stepValidity,
                                                             String validityMsg, DynamicObjectCollection filters) {
        // Unlike the period check, every offending dimension column is collected, and one message
        // then lists them all.
        List<String> invalidFields = new ArrayList<>();
        for (DynamicObject filter : filters) {
            String filterColumn = filter.getString("filter_column");
            if (filterColumn == null) {
                continue;
            }
            // 核算维度字段：以assgrp.开头或包含.assgrp.
            boolean isAssgrp = filterColumn.startsWith("assgrp.") || filterColumn.contains(".assgrp.");
            if (!isAssgrp) {
                continue;
            }
            String compare = filter.getString("filter_compare");
            if (!"=".equals(compare) && !"in".equalsIgnoreCase(compare)) {
                invalidFields.add(filterColumn);
            }
        }
        if (!invalidFields.isEmpty()) {
            stepValidity[idx] = false;
            validityMsg += String.format(ResManager.loadKDString(
                            "来源：总账凭证的核算维度字段 %s 比较方式只能为等于(=)或IN。",
                            "EtlValidityUtil_115", "epm-epml-formplugin", new Object[]{}),
                    String.join("、", invalidFields));
        }
        return validityMsg;
    }

    /**
     * 现金流量表必填字段存在性校验
     */
    public static String cashFlowRequiredFieldsValidity(Object object, int idx, Boolean[] stepValidity,
                                                        String validityMsg, DynamicObjectCollection filters) {
        // Cash flow required columns come from the shared table keyed by the cash flow enum value.
        return requiredFieldsValidity(BizObjectEnum.CASH_FLOW.getValue(),
                ResManager.loadKDString("现金流量表", "EtlValidityUtil_99", "epm-epml-formplugin", new Object[]{}),
                object, idx, stepValidity, validityMsg, filters);
    }

    /**
     * 账龄表必填字段存在性校验
     */
    public static String generalAgingRequiredFieldsValidity(Object object, int idx, Boolean[] stepValidity,
                                                            String validityMsg, DynamicObjectCollection filters) {
        // Aging table required columns come from the shared table keyed by the general aging enum
        // value.
        return requiredFieldsValidity(BizObjectEnum.GENERAL_AGING.getValue(),
                ResManager.loadKDString("账龄表", "EtlValidityUtil_100", "epm-epml-formplugin", new Object[]{}),
                object, idx, stepValidity, validityMsg, filters);
    }

    /**
     * 资产价值变动必填字段校验
     */
    public static String faAssetValueChangeRequiredFieldsValidity(Object object, int idx, Boolean[] stepValidity,
                                                                  String validityMsg, DynamicObjectCollection filters) {
        // Asset value change reuses the shared required-field check; its table lists flat column
        // names without dots.
        return requiredFieldsValidity(BizObjectEnum.FA_ASSET_VALUE_CHANGE.getValue(),
                ResManager.loadKDString("资产价値变动", "EtlValidityUtil_fa_93", "epm-epml-formplugin", new Object[]{}),
                object, idx, stepValidity, validityMsg, filters);
    }

    /**
     * 资产价值变动比较方式校验
     * 折旧用途只能=， 起始期间/结束期间只能=，期间类型=
     */
    public static String faAssetValueChangeCompareValidity(Object object, int idx, Boolean[] stepValidity,
                                                           String validityMsg, DynamicObjectCollection filters) {
        // 折旧用途/期间类型/起始期间/结束期间 → 只能=
        Set<String> eqOnlyFields = new HashSet<>(Arrays.asList(
                "depreusenumber",
                "periodtypenumber", "startperiodnumber", "endperiodnumber"
        ));
        // Every eligible row with a comparison other than "=" is listed. Columns outside the set,
        // including null ones, are ignored.
        List<String> invalidFields = new ArrayList<>();
        for (DynamicObject filter : filters) {
            String filterColumn = filter.getString("filter_column");
            // A row with filter column "startperiodnumber" and comparison ">=" would be listed.
            if (eqOnlyFields.contains(filterColumn)) {
                String compare = filter.getString("filter_compare");
                if (!"=".equals(compare)) {
                    invalidFields.add(filterColumn);
                }
            }
        }
        if (!invalidFields.isEmpty()) {
            stepValidity[idx] = false;
            validityMsg += String.format(ResManager.loadKDString("来源：资产价值变动的 %s 字段比较方式只能为等于(=)。",
                    "EtlValidityUtil_fa_97", "epm-epml-formplugin", new Object[]{}),
                    String.join("、", invalidFields));
        }
        return validityMsg;
    }

    /**
     * 通用必填字段存在性校验
     * 逻辑：过滤条件分录中必须含有该业务对象类型必须输入的字段
     */
    private static String requiredFieldsValidity(String bizObjectValue, String bizTypeName,
                                                 Object object, int idx, Boolean[] stepValidity,
                                                 String validityMsg, DynamicObjectCollection filters) {
        // 构建过滤条件中已配置的字段集合
        Set<String> configuredFields = filters.stream()
                .map(f -> f.getString("filter_column"))
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toSet());
        // Each entry of the table is {column code, short label, code label, data type}; element 0
        // is matched against the configured columns and element 1 is what the message shows.
        List<String[]> requiredFields = getRequiredFilterFields(bizObjectValue);
        // 检查是否缺失
        List<String> missingFieldNames = new ArrayList<>();
        for (String[] fieldDef : requiredFields) {
            if (!configuredFields.contains(fieldDef[0])) {
                // For a kind that needs org.number and period.number, filters containing only
                // org.number add just the period label to the missing list.
                missingFieldNames.add(fieldDef[1]);
            }
        }
        // 缺失则拼接提示
        if (!missingFieldNames.isEmpty()) {
            // Missing labels are joined with "、" into one message that also names the business
            // object type.
            validityMsg += String.format(ResManager.loadKDString(
                            "来源：%1$s类型的过滤条件必须包含以下必配字段：%2$s。",
                            "EtlValidityUtil_94", "epm-epml-formplugin", new Object[]{}),
                    bizTypeName, String.join("、", missingFieldNames));
            stepValidity[idx] = false;
        }
        return validityMsg;
    }

    /**
     * 获取业务对象类型的必填字段名
     *
     * @param bizObjectStr 业务对象类型
     * @return
     */
    public static List<String> getRequiredFieldNames(String bizObjectStr) {
        // Returns a fresh, mutable list every time, so a caller can change it without affecting
        // other calls.
        List<String> names = new ArrayList<>();
        // A null type code gives an empty list, which means no organization or period requirement
        // for the caller.
        if (bizObjectStr == null) {
            return names;
        }
        // Codes not listed fall through to the default and return an empty list. Codes "2" and "3"
        // share the same pair of names.
        switch (bizObjectStr) {
            case "1":
                // Names here are bare field names such as "period" or "org", not the dotted filter
                // codes used by getRequiredFilterFields.
                names.add("period");
                break;
            case "2":
                names.addAll(Arrays.asList("org", "period"));
                break;
            case "3":
                names.addAll(Arrays.asList("org", "period"));
                break;
            case "4":
                names.addAll(Arrays.asList("org", "account", "bookedDate", "expireDate", "caculateRule"));
                break;
            case "8":
                // Code "8" uses flat column names, which is why the organization check in
                // bizObjectSrcValidityStep1 also accepts "orgnumber".
                names.addAll(Arrays.asList("orgnumber", "periodtypenumber", "startperiodnumber",
                        "endperiodnumber", "depreusenumber"));
                break;
            default:
                break;
        }
        return names;
    }

    /**
     * 根据核算维度字段结构解析必填过滤字段，结果按必填字段名顺序排序
     * 每项为：{完整编码, 字段名称, 完整名称, 数据类型}
     *
     * @param bizObjectStr 业务对象类型
     * @return
     */
    public static List<String[]> resolveRequiredFilterFields(String bizObjectStr) {
        // The field tree is built from the calculation dimension records for the given type; an
        // empty or null tree yields an empty result.
        DynamicObjectCollection calDimensions = DataQueryUtil.getCalDimensions();
        JSONArray fieldJson = DataQueryUtil.convertCalDimsToFieldJson(calDimensions, bizObjectStr);
        List<String[]> result = new ArrayList<>();
        if (fieldJson == null || fieldJson.isEmpty()) {
            return result;
        }
        // A HashSet makes the membership tests in the recursion quick. The ordered list is fetched
        // again below because sorting needs positions.
        Set<String> requiredNames = new HashSet<>(getRequiredFieldNames(bizObjectStr));
        if (requiredNames.isEmpty()) {
            return result;
        }
        // The recursion starts with empty parent code and label, so top-level fields get no
        // leading dot.
        resolveRequiredFilterFieldsRecursive(fieldJson, requiredNames, "", "", result);
        List<String> nameOrder = getRequiredFieldNames(bizObjectStr);
        // Sorts by the position, in the required-name list, of the part before the first dot. For
        // code "2", names are [org, period], so "org.number" (position 0) comes before
        // "period.number" (position 1).
        result.sort((a, b) -> {
            String aKey = a[0].contains(".") ? a[0].substring(0, a[0].indexOf('.')) : a[0];
            String bKey = b[0].contains(".") ? b[0].substring(0, b[0].indexOf('.')) : b[0];
            // A code whose first segment is not a required name gets position -1 from indexOf and
            // sorts ahead of every matched name.
            return nameOrder.indexOf(aKey) - nameOrder.indexOf(bKey);
        });
        return result;
    }

    /**
     * 递归查找必填字段：引用类型取其编码子字段，叶子字段直接加入
     */
    private static void resolveRequiredFilterFieldsRecursive(JSONArray fields, Set<String> requiredNames,
                                                             String parentFullnumber, String parentLabel,
                                                             List<String[]> result) {
        // Walks one level of the field tree and appends a {full code, field label, full label,
        // data type} entry for each required field it finds.
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String fieldName = field.getString("field");
            String dataType = field.getString("data_type");
            String fieldLabel = field.getString("label");
            // Full codes and labels join the parent's with a dot, e.g. parent "a" and field "b"
            // give "a.b".
            String currentFullnumber = parentFullnumber.isEmpty() ? fieldName : parentFullnumber + "." + fieldName;
            String currentLabel = parentLabel.isEmpty() ? fieldLabel : parentLabel + "." + fieldLabel;
            // A reference-type required field is not added itself. Its first sub-field flagged
            // is_number supplies the entry, e.g. field "org" with number sub-field "number" gives
            // "org.number".
            if ("REF".equals(dataType) && requiredNames.contains(fieldName)) {
                JSONArray subFields = field.getJSONArray("fields");
                if (subFields != null) {
                    for (int j = 0; j < subFields.size(); j++) {
                        JSONObject subField = subFields.getJSONObject(j);
                        if (D.x(subField.getBoolean("is_number"))) {
                            String subFieldName = subField.getString("field");
                            String subLabel = subField.getString("label");
                            String subDataType = subField.getString("data_type");
                            result.add(new String[]{currentFullnumber + "." + subFieldName, fieldLabel,
                                    currentLabel + "." + subLabel, subDataType});
                            // Only the first number sub-field is taken; a reference without one
                            // adds nothing.
                            break;
                        }
                    }
                }
            } else if (D.x(field.getBoolean("isLeaf")) && requiredNames.contains(fieldName)) {
                result.add(new String[]{currentFullnumber, fieldLabel, currentLabel, dataType});
            } else {
                // Every other field, including reference fields that are not required, is
                // descended into when it has children, so required fields nested deeper are still
                // found.
                JSONArray children = field.getJSONArray("fields");
                if (children != null && !children.isEmpty()) {
                    resolveRequiredFilterFieldsRecursive(children, requiredNames, currentFullnumber, currentLabel, result);
                }
            }
        }
    }

    /**
     * 获取业务对象类型的必填过滤字段
     * 每项为：{字段编码, 字段名称, 编码名称, 数据类型}
     *
     * @param bizObjectStr 业务对象类型
     * @return
     */
    public static List<String[]> getRequiredFilterFields(String bizObjectStr) {
        // Returns a fixed table of required filter columns per type code, each as {column code,
        // short label, code label, data type}; a null code returns an empty list.
        List<String[]> fields = new ArrayList<>();
        if (bizObjectStr == null) {
            return fields;
        }
        switch (bizObjectStr) {
            case "1":
                fields.add(new String[]{"period.number",
                        ResManager.loadKDString("期间", "EtlValidityUtil_81", "epm-epml-formplugin", new Object[]{}),
                        ResManager.loadKDString("期间编码", "EtlValidityUtil_102", "epm-epml-formplugin", new Object[]{}), "string"});
                break;
            // Codes "2" and "3" fall through to the same organization and period entries.
            case "2":
            case "3":
                fields.add(new String[]{"org.number",
                        ResManager.loadKDString("核算组织", "EtlValidityUtil_80", "epm-epml-formplugin", new Object[]{}),
                        ResManager.loadKDString("组织编码", "EtlValidityUtil_101", "epm-epml-formplugin", new Object[]{}), "string"});
                fields.add(new String[]{"period.number",
                        ResManager.loadKDString("期间", "EtlValidityUtil_81", "epm-epml-formplugin", new Object[]{}),
                        ResManager.loadKDString("期间编码", "EtlValidityUtil_102", "epm-epml-formplugin", new Object[]{}), "string"});
                break;
            // Code "4" needs organization and account codes plus two date columns and an integer
            // column.
            case "4":
                fields.add(new String[]{"org.number",
                        ResManager.loadKDString("核算组织", "EtlValidityUtil_80", "epm-epml-formplugin", new Object[]{}),
                        ResManager.loadKDString("组织编码", "EtlValidityUtil_101", "epm-epml-formplugin", new Object[]{}), "string"});
                fields.add(new String[]{"account.number",
                        ResManager.loadKDString("科目", "EtlValidityUtil_83", "epm-epml-formplugin", new Object[]{}),
                        ResManager.loadKDString("科目编码", "EtlValidityUtil_104", "epm-epml-formplugin", new Object[]{}), "string"});
                fields.add(new String[]{"bookedDate",
                        ResManager.loadKDString("记账日期", "EtlValidityUtil_86", "epm-epml-formplugin", new Object[]{}),
                        ResManager.loadKDString("记账日期", "EtlValidityUtil_86", "epm-epml-formplugin", new Object[]{}), "date"});
                fields.add(new String[]{"expireDate",
                        ResManager.loadKDString("截止日期", "EtlValidityUtil_96", "epm-epml-formplugin", new Object[]{}),
                        ResManager.loadKDString("截止日期", "EtlValidityUtil_96", "epm-epml-formplugin", new Object[]{}), "date"});
                fields.add(new String[]{"caculateRule",
                        ResManager.loadKDString("账龄规则", "EtlValidityUtil_97", "epm-epml-formplugin", new Object[]{}),
                        ResManager.loadKDString("账龄规则", "EtlValidityUtil_97", "epm-epml-formplugin", new Object[]{}), "integer"});
                break;
            // Code "8" needs five flat column names, all string typed.
            case "8":
                fields.add(new String[]{"orgnumber",
                        ResManager.loadKDString("核算组织", "EtlValidityUtil_80", "epm-epml-formplugin", new Object[]{}),
                        ResManager.loadKDString("核算组织编码", "EtlValidityUtil_107", "epm-epml-formplugin", new Object[]{}), "string"});
                fields.add(new String[]{"periodtypenumber",
                        ResManager.loadKDString("会计期间类型", "EtlValidityUtil_fa_94", "epm-epml-formplugin", new Object[]{}),
                        ResManager.loadKDString("会计期间类型编码", "EtlValidityUtil_108", "epm-epml-formplugin", new Object[]{}), "string"});
                fields.add(new String[]{"startperiodnumber",
                        ResManager.loadKDString("起始期间", "EtlValidityUtil_fa_91", "epm-epml-formplugin", new Object[]{}),
                        ResManager.loadKDString("起始期间编码", "EtlValidityUtil_109", "epm-epml-formplugin", new Object[]{}), "string"});
                fields.add(new String[]{"endperiodnumber",
                        ResManager.loadKDString("结束期间", "EtlValidityUtil_fa_92", "epm-epml-formplugin", new Object[]{}),
                        ResManager.loadKDString("结束期间编码", "EtlValidityUtil_110", "epm-epml-formplugin", new Object[]{}), "string"});
                fields.add(new String[]{"depreusenumber",
                        ResManager.loadKDString("折旧用途", "EtlValidityUtil_fa_95", "epm-epml-formplugin", new Object[]{}),
                        ResManager.loadKDString("折旧用途编码", "EtlValidityUtil_fa_96", "epm-epml-formplugin", new Object[]{}), "string"});
                break;
            default:
                // Unknown codes produce an empty list, so requiredFieldsValidity reports nothing
                // for them.
                break;
        }
        return fields;
    }

    /**
     * 账龄表单值字段列表（必须唯一的字段）
     * bookedDate, expireDate, unDueRange, overDueRange, caculateRule, showByAmount, showAssgrpDetail
     */
    private static final Set<String> AGING_SINGLE_VALUE_FIELDS = new HashSet<>(Arrays.asList(
            "bookedDate",
            "expireDate",
            "unDueRange",
            "overDueRange",
            "caculateRule",
            "showByAmount",
            "showAssgrpDetail"
    ));

    /**
     * 账龄表单值字段校验
     * 规则：bookedDate, expireDate, unDueRange, overDueRange, caculateRule, showByAmount, showAssgrpDetail
     * 除非开启动态参数，否则每个字段的值只能是一个（比较值中只能设置一个值）
     */
    public static String generalAgingFilterValidity(Object object, int idx, Boolean[] stepValidity,
                                                    String validityMsg, DynamicObjectCollection filters) {
        // Only non-dynamic rows whose column is in the single-value set are checked, and the first
        // offending row ends the scan with one message.
        StringBuilder msgBuilder = new StringBuilder(validityMsg);
        for (DynamicObject filter : filters) {
            boolean isVar = filter.getBoolean("isvar");
            String filterColumn = D.s(filter.get("filter_column"));
            // 只校验单值字段列表中的字段
            if (isVar || !AGING_SINGLE_VALUE_FIELDS.contains(filterColumn)) {
                continue;
            }
            String compareValue = D.s(filter.get("filter_value_fixed"));
            // Rows with an empty value are skipped here.
            if (!StringUtils.isNotEmpty(compareValue)) {
                continue;
            }
            // The value is split on commas: "30" passes, while "30,60" gives two values and is
            // reported.
            String[] values = compareValue.split(",");
            if (values.length > 1) {
                msgBuilder.append(String.format(ResManager.loadKDString(
                                "来源：账龄表过滤条件中字段 %s 为单值字段且未开启动态参数，值只能是一个。",
                                "EtlValidityUtil_89", "epm-epml-formplugin", new Object[]{}),
                        filterColumn));
                stepValidity[idx] = false;
                break;
            }
        }
        return msgBuilder.toString();
    }

    /**
     * 账龄区间取数字段
     */
    private static final Set<String> AGING_OVERDUE_RESULT_FIELDS = new HashSet<>(Arrays.asList(
            "overdue",
            "overduelocal"
    ));
    /**
     * Result field names in these two sets need a matching range filter: overdue fields need
     * overDueRange and undue fields need unDueRange.
     */
    private static final Set<String> AGING_UNDUE_RESULT_FIELDS = new HashSet<>(Arrays.asList(
            "undue",
            "unduelocal"
    ));

    /**
     * 账龄区间校验（取数字段和过滤条件中的对应性校验）
     * 逻辑：
     * - 取数字段包含超期账龄字段(overdue/overduelocal) → 必须设置overDueRange
     * - 取数字段包含未到期账龄字段(undue/unduelocal) → 必须设置unDueRange
     * - 取数字段两者都不包含 → unDueRange和overDueRange不能同时为空
     */
    public static String agingRangeValidity(Object object, int idx, Boolean[] stepValidity,
                                            String validityMsg, DynamicObjectCollection resultFields,
                                            DynamicObjectCollection filters) {
        // Blank result field names are dropped so that they cannot match either set.
        Set<String> resultFieldNames = new HashSet<>();
        for (DynamicObject rf : resultFields) {
            String fn = D.s(rf.getString("field_name"));
            if (StringUtils.isNotEmpty(fn)) {
                resultFieldNames.add(fn);
            }
        }
        // Presence of any single name from a set is enough, e.g. only "overduelocal" still sets
        // needsOverDue.
        boolean needsOverDue = resultFieldNames.stream().anyMatch(AGING_OVERDUE_RESULT_FIELDS::contains);
        boolean needsUnDue = resultFieldNames.stream().anyMatch(AGING_UNDUE_RESULT_FIELDS::contains);
        // 检查过滤条件中的unDueRange和overDueRange
        boolean hasUnDueRange = false;
        boolean hasOverDueRange = false;
        // Filter presence is tested by column name only; the row's value and isvar flag are not
        // considered.
        for (DynamicObject filter : filters) {
            String filterColumn = D.s(filter.getString("filter_column"));
            if ("unDueRange".equals(filterColumn)) {
                hasUnDueRange = true;
            }
            if ("overDueRange".equals(filterColumn)) {
                hasOverDueRange = true;
            }
        }
        // With neither kind of result field, at least one range filter is required. With results
        // [amount] and no range filter, the combined message is added.
        if (!needsOverDue && !needsUnDue) {
            if (!hasUnDueRange && !hasOverDueRange) {
                validityMsg += ResManager.loadKDString(
                        "来源：账龄表过滤条件中未到期账龄段(unDueRange)和到期账龄段(overDueRange)不能同时为空。",
                        "EtlValidityUtil_111", "epm-epml-formplugin", new Object[]{});
                stepValidity[idx] = false;
            }
        } else {
            // 取数字段包含超期账龄，过滤条件必须配置超期账龄段
            if (needsOverDue && !hasOverDueRange) {
                validityMsg += ResManager.loadKDString(
                        "来源：取数字段包含超期账龄字段，过滤条件中必须配置超期账龄段(overDueRange)。",
                        "EtlValidityUtil_113", "epm-epml-formplugin", new Object[]{});
                stepValidity[idx] = false;
            }
            // 取数字段包含未到期账龄，过滤条件必须配置未到期账龄段
            if (needsUnDue && !hasUnDueRange) {
                validityMsg += ResManager.loadKDString(
                        "来源：取数字段包含未到期账龄字段，过滤条件中必须配置未到期账龄段(unDueRange)。",
                        "EtlValidityUtil_114", "epm-epml-formplugin", new Object[]{});
                stepValidity[idx] = false;
            }
        }
        return validityMsg;
    }

    /**
     * 账龄表核算维度取数字段和过滤字段的匹配校验
     * 逻辑：取数字段中配置了assgrp.N.number，过滤条件中必须配置相同字段，否则发布不通过
     */
    public static String agingAssgrpFilterValidity(Object object, int idx, Boolean[] stepValidity,
                                                   String validityMsg, DynamicObjectCollection resultFields,
                                                   DynamicObjectCollection filters) {
        // 收集取数字段中的核算维度编码字段（assgrp.N.number）
        Set<String> assgrpNumberFields = new HashSet<>();
        // Collects result fields of the form "assgrp.<x>.number"; "assgrp.a.name" is ignored,
        // since it does not end with ".number".
        for (DynamicObject resultField : resultFields) {
            String fieldName = resultField.getString("field_name");
            if (StringUtils.isNotEmpty(fieldName) && fieldName.startsWith("assgrp.") && fieldName.endsWith(".number")) {
                assgrpNumberFields.add(fieldName);
            }
        }
        // With no such result fields there is nothing to match, and the message is returned
        // unchanged.
        if (assgrpNumberFields.isEmpty()) {
            return validityMsg;
        }
        // 收集过滤条件中的字段
        Set<String> filterColumns = filters.stream()
                .map(f -> f.getString("filter_column"))
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toSet());
        // 检查取数字段中每个assgrp.number是否在过滤条件中有对应设置
        List<String> missingFields = new ArrayList<>();
        // Each collected field needs a filter row with exactly the same column, e.g.
        // "assgrp.a.number". All misses are listed in one message.
        for (String assgrpField : assgrpNumberFields) {
            if (!filterColumns.contains(assgrpField)) {
                missingFields.add(assgrpField);
            }
        }
        if (!missingFields.isEmpty()) {
            validityMsg += String.format(ResManager.loadKDString(
                            "来源：账龄表取数字段中配置了核算维度 %s，过滤条件中必须配置对应的编码过滤。",
                            "EtlValidityUtil_93", "epm-epml-formplugin", new Object[]{}),
                    String.join("、", missingFields));
            stepValidity[idx] = false;
        }
        return validityMsg;
    }

    /**
     * 过滤字段不能重复校验
     *
     * @param object
     * @param idx
     * @param stepValidity
     * @param validityMsg
     * @param filters      过滤条件分录
     * @return
     */
    public static String duplicateFilterColumnValidity(Object object, int idx, Boolean[] stepValidity, String validityMsg, DynamicObjectCollection filters) {
        // Blank columns are skipped, so several empty rows never count as duplicates.
        Set<String> seen = new HashSet<>();
        StringBuilder msgBuilder = new StringBuilder(validityMsg);
        for (DynamicObject filter : filters) {
            String filterColumn = D.s(filter.getString("filter_column"));
            if (StringUtils.isEmpty(filterColumn)) {
                continue;
            }
            // Set.add returns false on a repeat; only the first repeated column is reported, then
            // the loop stops.
            if (!seen.add(filterColumn)) {
                // 来源：过滤条件分录中字段 %s 不能重复配置。
                msgBuilder.append(String.format(ResManager.loadKDString("来源：过滤条件分录中字段 %s 不能重复配置。", "EtlValidityUtil_90", "epm-epml-formplugin", new Object[]{}),
                        filterColumn));
                stepValidity[idx] = false;
                break;
            }
        }
        return msgBuilder.toString();
    }

    /**
     * 实体类型数据加工作业校验
     *
     * @param object
     * @param idx
     * @param stepValidity
     * @param validityMsg
     * @return
     */
    public static String entitySrcValidityStep1(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // 维度发布不支持多语言文本字段、对象类型字段取数
        if (EPDMETLTaskHelper.isMultiDsTarget(object)) {
            // Types are compared as exact strings, including the literal "REF(?)". Each offending
            // row appends its own message, so two rows of the same type report it twice.
            List<String> unableSelectList = Lists.newArrayList("ml_string", "REF",
                    "ENTRIES", "REF(?)",
                    "STRUCT");
            DynamicObjectCollection resultFields = getDynamicObjectCollection(object, "result_fields");
            StringBuilder msgBuilder = new StringBuilder();
            for (DynamicObject resultField : resultFields) {
                String dataType = D.s(resultField.get("data_type"));
                if (unableSelectList.contains(dataType)) {
                    // 来源：取数字段不支持选择类型为 %s 的数据。
                    msgBuilder.append(String.format(ResManager.loadKDString("来源：取数字段不支持选择类型为 %s 的数据。", "EtlValidityUtil_57", "epm-epml-formplugin", new Object[]{}), dataType));
                }
            }
            // The slot is cleared once after the loop, and only when at least one row was
            // reported.
            if (msgBuilder.length() > 0) {
                String msg = msgBuilder.toString();
                validityMsg = validityMsg + msg;
                stepValidity[idx] = false;
            }
        }
        return validityMsg;
    }

    /**
     * 多维数据集发布校验
     *
     * @param object
     * @param idx
     * @param stepValidity
     * @param validityMsg
     * @return
     */
    public static String multiDsTargetValidityStep1(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // 动态参数的比较方式只支持IN
        DynamicObjectCollection filters = getDynamicObjectCollection(object, "filters");
        // Every dynamic-parameter row must compare with "in", in any letter case; all rows are
        // scanned but only one message is added.
        boolean compareTypeCheck = true;
        for (DynamicObject filter : filters) {
            if (filter.getBoolean("isvar")) {
                String compare = filter.getString("filter_compare");
                if (!"in".equalsIgnoreCase(compare)) {
                    compareTypeCheck = false;
                    stepValidity[idx] = false;
                }
            }
        }
        if (!compareTypeCheck) {
            // 来源：动态参数的比较方式请选择“IN”。
            validityMsg = validityMsg + ResManager.loadKDString("来源：动态参数的比较方式请选择“IN”。", "EtlValidityUtil_59", "epm-epml-formplugin", new Object[]{});
        }
        return validityMsg;
    }

    /**
     * 来源字段不能重复校验
     *
     * @param object
     * @param idx
     * @param stepValidity
     * @param validityMsg
     * @return
     */
    public static String duplicateSrcFieldValidityStep1(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // Multi-dataset and WebAPI sources list their result fields in api_result under
        // result_field_name instead of result_fields.
        String srcEntryName = "result_fields";
        String srcPropertyName = "field_name";
        if (EPDMETLTaskHelper.isMultiDsSrc(object) || EPDMETLTaskHelper.isWebAPISrc(object)) {
            srcEntryName = "api_result";
            srcPropertyName = "result_field_name";
        }
        // Uses the same blank-skipping, first-repeat rule as duplicateFilterColumnValidity,
        // applied to source fields.
        DynamicObjectCollection srcFields = getDynamicObjectCollection(object, srcEntryName);
        Set<String> seen = new HashSet<>();
        StringBuilder msgBuilder = new StringBuilder(validityMsg);
        for (DynamicObject srcField : srcFields) {
            String fieldName = D.s(srcField.getString(srcPropertyName));
            if (StringUtils.isEmpty(fieldName)) {
                continue;
            }
            if (!seen.add(fieldName)) {
                // 来源：取数字段 %s 不能重复配置。
                msgBuilder.append(String.format(ResManager.loadKDString("来源：取数字段 %s 不能重复配置。", "EtlValidityUtil_94a", "epm-epml-formplugin", new Object[]{}),
                        fieldName));
                stepValidity[idx] = false;
                break;
            }
        }
        return msgBuilder.toString();
    }

    /**
     * 来源取数字段、过滤条件字段、排序字段存在性校验
     *
     * @param object
     * @param idx
     * @param stepValidity
     * @return
     */
    public static String fieldExistValidityStep1(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // 获取模型
        DynamicObject modelSrc = (DynamicObject) getObjectValue(object, "datamodesrc");
        // 未选择模型时不校验
        if (modelSrc == null) {
            return validityMsg;
        }

        // The model's fields are collected by their fullnumber into a set, and every configured
        // name is looked up there exactly.
        List<Map<String, Object>> fields = EtlFieldSelectFormPluginHelper.getFieldsByDataModel(modelSrc.getLong("id"), null, null);
        Set<String> fieldSet = fields.stream().map(k -> D.s(k.get("fullnumber"))).collect(Collectors.toSet());
        StringBuilder msgBuilder = new StringBuilder();
        // 来源：“取数字段”中配置的“%1$s”字段在“%2$s”模型中不存在。
        String resultFieldMsg = ResManager.loadKDString("来源：“取数字段”中配置的“%1$s”字段在“%2$s”模型中不存在。", "EtlValidityUtil_64", "epm-epml-formplugin", new Object[]{});
        // 来源：“过滤条件”中配置的“%1$s”字段在“%2$s”模型中不存在。
        String filterFieldMsg = ResManager.loadKDString("来源：“过滤条件”中配置的“%1$s”字段在“%2$s”模型中不存在。", "EtlValidityUtil_65", "epm-epml-formplugin", new Object[]{});
        // 来源：“排序字段”中配置的“%1$s”字段在“%2$s”模型中不存在。
        String sortFieldMsg = ResManager.loadKDString("来源：“排序字段”中配置的“%1$s”字段在“%2$s”模型中不存在。", "EtlValidityUtil_66", "epm-epml-formplugin", new Object[]{});

        // 取数字段
        DynamicObjectCollection resultFields = getDynamicObjectCollection(object, "result_fields");
        // Each missing result, filter or sort field appends its own message naming the field and
        // the model number, so several misses produce several sentences.
        for (DynamicObject resultField : resultFields) {
            String fieldName = resultField.getString("field_name");
            if (!fieldSet.contains(fieldName)) {
                msgBuilder.append(String.format(resultFieldMsg, fieldName, modelSrc.getString("number")));
            }
        }

        // 过滤条件
        DynamicObjectCollection filters = getDynamicObjectCollection(object, "filters");
        for (DynamicObject filter : filters) {
            String fieldName = filter.getString("filter_column");
            if (!fieldSet.contains(fieldName)) {
                msgBuilder.append(String.format(filterFieldMsg, fieldName, modelSrc.getString("number")));
            }
        }

        // 排序字段
        DynamicObjectCollection sortFields = getDynamicObjectCollection(object, "order_by_fields");
        for (DynamicObject sortField : sortFields) {
            String fieldName = sortField.getString("sort_field");
            if (!fieldSet.contains(fieldName)) {
                msgBuilder.append(String.format(sortFieldMsg, fieldName, modelSrc.getString("number")));
            }
        }

        // The slot is cleared only when at least one field was reported.
        if (msgBuilder.length() > 0) {
            String msg = msgBuilder.toString();
            validityMsg = validityMsg + msg;
            stepValidity[idx] = false;
        }
        return validityMsg;
    }

    /**
     * 开启前置清数时清数范围不能为空
     *
     * @param object
     * @param idx
     * @param stepValidity
     * @param validityMsg
     * @return
     */
    public static String tableDataClearValidityStep2(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // A clear range is required only while preclear is on; when preclear is off the range
        // value is ignored.
        if (D.x(getObjectValue(object, "preclear"))
                && StringUtils.isEmpty(D.s(getObjectValue(object, "clearrangevalue")))) {
            // 目标：清数范围不能为空。
            validityMsg = validityMsg + ResManager.loadKDString("目标：清数范围不能为空。", "EtlValidityUtil_72", "epm-epml-formplugin", new Object[]{});
            stepValidity[idx] = false;
        }
        return validityMsg;
    }


    /**
     * 选择覆盖导入模式时要校验是否设置替换维度的替换范围
     *
     * @param object
     * @return
     */
    public static String validityCleanDimMustInput(Object object) {
        // Returns null when nothing is missing, when neither replace import nor preclear applies,
        // or when the target model, its cache entry or its business model cannot be found. A
        // non-null result is a ready message.
        String errorMessage = null;
        //获取发布方式信息（覆盖/追加模式）
        boolean replaceModel = ISImpModeEnum.REPLACEIMPORT.getCode().equals(getObjectValue(object, "importmode"));
        // 是否前置清数
        boolean preClean = D.x(EtlValidityUtil.getObjectValue(object, "preclear"));
        // 覆盖导入或前置清数时按替换范围的维度替换数据，要求替换范围输入相关维度的范围
        if (replaceModel || preClean) {
            // Each lookup in this chain may come back null; the check then quietly yields null
            // instead of an error.
            MDModel tarMDModel = EPDMETLTaskHelper.getTarMDModelOnTaskObj(object);
            if (tarMDModel != null) {
                ModelCache modelCache = ModelCacheHelper.get(tarMDModel.getModelId());
                if (modelCache != null) {
                    AbstractBizModelBean bizModel = modelCache.getBizModelById(tarMDModel.getBusModelId());
                    if (bizModel != null) {
                        // The raw clear-range value is later parsed into items keyed by dimension
                        // number.
                        String cacheStr = (String) getObjectValue(object, "clearrangevalue");
                        // 动态参数字段
                        Set<String> paramFilterCols = getDynamicFilterColumn(object);
                        // 普通维度编码和名称映射
                        Map<String, String> normalDimNameMap = getTargetFieldMap(bizModel);
                        Map<String, String> fieldDimMap = new HashMap<>(normalDimNameMap.size());
                        // 前置清数时字段key为"f"+小写维度编码，转换为字段key与名称映射
                        if (preClean) {
                            // For preclear, mapping targets use field keys: dimension "Entity"
                            // becomes "fentity". fieldDimMap keeps "fentity" → "Entity" to find
                            // range items later, and the name map is rekeyed so names can still be
                            // looked up.
                            Map<String, String> _normalDimNameMap = new HashMap<>(normalDimNameMap.size());
                            normalDimNameMap.forEach((k, v) -> {
                                String fieldKey = "f" + k.toLowerCase(Locale.ROOT);
                                fieldDimMap.put(fieldKey, k);
                                _normalDimNameMap.put(fieldKey, v);
                            });
                            normalDimNameMap = _normalDimNameMap;
                        }
                        // 根据动态参数和字段映射获取必须要输入的维度
                        List<Pair<String, String>> mustInputDims = getMustInputDimByMapping(object, paramFilterCols, normalDimNameMap);
                        // 解析范围字段
                        List<Item> items = EPDMETLTaskHelper.parseRangeItemList(cacheStr, bizModel, tarMDModel.getApp());
                        // Range items are keyed by number; when two items share a number, the
                        // first one is kept.
                        Map<String, Item> itemMap = items.stream().collect(Collectors.toMap(Item::getNumber, e2 -> e2, (e1, e2) -> e1));
                        // 建立数据结构，给集合设置初始长度分配内存
                        Set<String> noInputDims = new LinkedHashSet<>(16);
                        // A dimension is missing when its range item is absent or has an empty
                        // value list. A must-input pair ("fentity", name) resolves to "Entity"
                        // before the item lookup.
                        for (Pair<String, String> dim : mustInputDims) {
                            // 范围项按维度编码匹配，字段key先转换为维度编码
                            String dimKey = fieldDimMap.getOrDefault(dim.p1, dim.p1);
                            Item item = itemMap.get(dimKey);
                            if (item == null || CollectionUtils.isEmpty(item.getValList())) {
                                // The LinkedHashSet keeps the first-seen order and drops repeated
                                // names; each name is wrapped in Chinese quotation marks for the
                                // message.
                                noInputDims.add("“" + dim.p2 + "”");
                            }
                        }
                        if (CollectionUtils.isNotEmpty(noInputDims)) {
                            // When replace import and preclear are both on, the clear-range
                            // wording wins over the other-replace-dimension wording.
                            if (preClean) {
                                // 请在清数范围中指定维度的替换范围
                                errorMessage = ResManager.loadKDString("请在当前采集任务“目标”步骤中“清数范围”指定%1$s维度的替换范围。",
                                        "EtlValidityUtil_71", "epm-epml-formplugin", new Object[]{String.join("、", noInputDims)});
                            } else {
                                // 请在其他替换维度中指定维度的替换范围
                                errorMessage = ResManager.loadKDString("请在当前采集任务“目标”步骤中“其他替换维度”指定%1$s维度的替换范围。",
                                        "EtlValidityUtil_62", "epm-epml-formplugin", new Object[]{String.join("、", noInputDims)});
                            }
                        }
                    }
                }
            }
        }
        return errorMessage;
    }

    /**
     * 获取采集任务动态参数维度
     *
     * @param object
     * @return
     */
    public static Set<String> getDynamicFilterColumn(Object object) {
        //判断过滤条件中的维度是否通过为传入的动态参数
        Set<String> paramFilterCols = new HashSet<>(16);
        // Collects the filter columns of rows flagged isvar; these are treated as supplied at run
        // time.
        DynamicObjectCollection filters = getDynamicObjectCollection(object, "filters");
        for (DynamicObject filter : filters) {
            // 过滤条件中动态参数维度
            if (filter.getBoolean("isvar")) {
                paramFilterCols.add(filter.getString("filter_column"));
            }
        }
        // Query parameter field names are added to the same set, so both sources count as dynamic.
        DynamicObjectCollection apiParams = getDynamicObjectCollection(object, "api_param");
        for (DynamicObject apiParam : apiParams) {
            // 查询参数字段
            paramFilterCols.add(apiParam.getString("param_field_name"));
        }
        return paramFilterCols;
    }


    /**
     * 获取普通维度编码与名称映射
     *
     * @param bizModel
     * @return
     */
    public static Map<String, String> getTargetFieldMap(AbstractBizModelBean bizModel) {
        // Only dimensions of the NORMAL type are included, keyed by number with their display
        // name; a null model gives an empty map.
        Map<String, String> dimNameMap = new HashMap<>(16);
        if (bizModel != null) {
            Collection<IBaseBizModelDim> dimCollection = bizModel.getBizModelDimCollection();
            for (IBaseBizModelDim dim : dimCollection) {
                if (dim.getMdDimType() == MDDimTypeEnum.NORMAL) {
                    dimNameMap.put(dim.getNumber(), dim.getNameString());
                }
            }
        }
        return dimNameMap;
    }


    /**
     * 根据动态参数和字段映射获取必须要输入的维度
     *
     * @param object
     * @param paramFilterCols
     * @param dimNameMap
     * @return
     */
    public static List<Pair<String, String>> getMustInputDimByMapping(Object object, Set<String> paramFilterCols, Map<String, String> dimNameMap) {

        // Entry and column names depend on the target, as in the other mapping checks.
        String mappingEntriesName = EtlMappingHelper.getTarMappingEntriesName(object); //根据选择的目标获取映射分录标识
        //根据映射分录标识获取指定的列标识
        String srcColumnName = EtlMappingHelper.getTarMappingField(object, "src_column");
        String tarColumnName = EtlMappingHelper.getTarMappingField(object, "tar_column");

        // 建立数据结构，给集合设置初始长度分配内存
        List<Pair<String, String>> mustInputDims = new ArrayList<>(16);
        DynamicObjectCollection mappings = getDynamicObjectCollection(object, mappingEntriesName);

        // Walks each mapping row and decides, by the shape of its source and target columns,
        // whether its target dimension needs a replace range.
        for (DynamicObject mapping : mappings) {
            String srcCol = mapping.getString(srcColumnName);
            String tarCol = mapping.getString(tarColumnName);
            // Rows without a target column play no part.
            if (StringUtils.isEmpty(tarCol)) {
                continue;
            }
            // 来源字段为空时，目标字段存在多值映射则必须输入值
            if (StringUtils.isEmpty(srcCol)) {
                if (tarColumnHasMultiMapping(tarCol, mappings, tarColumnName)) {
                    String dimName = dimNameMap.get(tarCol);
                    mustInputDims.add(new Pair<>(tarCol, dimName));
                }
                continue;
            }
            String[] tarCols = tarCol.split(",");
            String[] srcCols = srcCol.split(",");
            // 目标字段为多值时无法确定匹配关系，这里不处理
            if ((tarCols.length > 1 && srcCols.length > 1) || (tarCols.length > 1 && srcCols.length == 1)) {
                continue;
            } else if (tarCols.length == 1 && srcCols.length > 1) {
                //如果一个目标字段配置了多个来源字段，该目标字段为必输项
                String dimName = dimNameMap.get(tarCols[0]);
                mustInputDims.add(new Pair<>(tarCols[0], dimName));
                continue;
            }
            // 非动态过滤字段即为必输字段
            boolean mustInput = !paramFilterCols.contains(srcCols[0]) && !paramFilterCols.contains(srcCols[0].toLowerCase(Locale.ROOT));
            if (mustInput) {
                String dimName = dimNameMap.get(tarCols[0]);
                // Only targets found in the name map are added, so targets that are not normal
                // dimensions never become required here.
                if (dimName != null) {
                    mustInputDims.add(new Pair<>(tarCols[0], dimName));
                }
            }
        }
        return mustInputDims;
    }


    /**
     * 判断目标字段是否存在多值映射
     *
     * @param checkColumn
     * @param mappings
     * @param tarColumnName
     * @return
     */
    public static boolean tarColumnHasMultiMapping(String checkColumn, DynamicObjectCollection mappings, String tarColumnName) {
        // Returns true when checkColumn is one element of any comma-joined target list. Rows with
        // a single target are skipped, even if equal to checkColumn.
        for (DynamicObject mapping : mappings) {
            String tarCol = mapping.getString(tarColumnName);
            if (!tarCol.contains(",")) {
                continue;
            }

            // Elements are matched exactly, so "a" matches "a,b" but not "ab,c".
            List<String> columnList = Arrays.asList(tarCol.split(","));
            if (columnList.contains(checkColumn)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 目标-来源字段存在性
     *
     * @param object
     * @param idx
     * @param stepValidity
     * @param validityMsg
     * @return
     */
    public static String srcColumnExistValidityStep3(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // Builds the list of valid source names from the result field entry used for this source
        // kind.
        List<String> srcFieldList = new ArrayList<>(20);
        String srcEntryName = "result_fields";
        String srcProperTyName = "field_name";
        if (EPDMETLTaskHelper.isMultiDsSrc(object) || EPDMETLTaskHelper.isWebAPISrc(object)) {
            srcEntryName = "api_result";
            srcProperTyName = "result_field_name";
        }
        DynamicObjectCollection srcFields = getDynamicObjectCollection(object, srcEntryName);
        for (DynamicObject srcField : srcFields) {
            srcFieldList.add(srcField.getString(srcProperTyName));
        }
        String noticeMsg = ResManager.loadKDString("清洗加工：源字段中配置的 %1$s 字段在来源取数字段列表中不存在，请重新选择。", "EtlValidityUtil_58", "epm-epml-formplugin", new Object[]{});
        StringBuilder msgBuilder = new StringBuilder();
        DynamicObjectCollection mappingEntries = getDynamicObjectCollection(object, "mapping_entries");
        // Each source column of the fixed mapping_entries collection, or each element of a comma
        // list, must be a configured source field; blank ones are skipped.
        for (DynamicObject mapping : mappingEntries) {
            String srcColumn = mapping.getString("src_column");
            if (StringUtils.isEmpty(srcColumn)) {continue;}
            //来源字段多值时循环校验
            if (srcColumn.contains(",")) {
                String[] srcColumns = srcColumn.split(",");
                for (String srcColumnItem : srcColumns) {
                    if (!srcFieldList.contains(srcColumnItem)) {
                        msgBuilder.append(String.format(noticeMsg, srcColumnItem));
                    }
                }
            } else {
                if (!srcFieldList.contains(srcColumn)) {
                    msgBuilder.append(String.format(noticeMsg, srcColumn));
                }
            }
        }
        if (msgBuilder.length() > 0) {
            String msg = msgBuilder.toString();
            validityMsg = validityMsg + msg;
            stepValidity[idx] = false;
        }
        return validityMsg;
    }

    /**
     * 目标-目标字段存在性
     *
     * @param object
     * @param idx
     * @param stepValidity
     * @param validityMsg
     * @return
     */
    public static String tarColumnExistValidityStep3(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // The valid target names are the field_name_tar values of tar_fields.
        List<String> tarFieldList = new ArrayList<>(20);
        DynamicObjectCollection tarFields = getDynamicObjectCollection(object, "tar_fields");
        for (DynamicObject tarField : tarFields) {
            tarFieldList.add(tarField.getString("field_name_tar"));
        }
        String noticeMsg = ResManager.loadKDString("清洗加工：目标字段中配置的 %1$s 字段在目标取数字段列表中不存在，请重新选择。", "EtlValidityUtil_67", "epm-epml-formplugin", new Object[]{});
        StringBuilder msgBuilder = new StringBuilder();
        // Unlike the source check, the mapping rows here come from the target-dependent entry and
        // column names.
        DynamicObjectCollection mappingEntries = getMappingEntries(object);
        String tarColumnName = EtlMappingHelper.getTarMappingField(object, "tar_column");
        for (DynamicObject mapping : mappingEntries) {
            String tarColumn = mapping.getString(tarColumnName);
            if (StringUtils.isEmpty(tarColumn)) {continue;}
            // Comma lists are checked element by element, so target "a,b" with only a configured
            // reports b.
            if (tarColumn.contains(",")) {
                String[] tarColumns = tarColumn.split(",");
                for (String tarColumnItem : tarColumns) {
                    if (!tarFieldList.contains(tarColumnItem)) {
                        msgBuilder.append(String.format(noticeMsg, tarColumnItem));
                    }
                }
            } else {
                if (!tarFieldList.contains(tarColumn)) {
                    msgBuilder.append(String.format(noticeMsg, tarColumn));
                }
            }
        }
        if (msgBuilder.length() > 0) {
            String msg = msgBuilder.toString();
            validityMsg = validityMsg + msg;
            stepValidity[idx] = false;
        }
        return validityMsg;
    }

    /**
     * 多维数据集发布的清洗加工校验
     *
     * @param object
     * @param idx
     * @param stepValidity
     * @param validityMsg
     * @return
     */
    public static String multiDsTargetValidityStep3(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // 字段映射中每行都要配置映射类型
        String mappingEntriesName = EtlMappingHelper.getTarMappingEntriesName(object);
        // Reads the mapping type column name for this target; every mapping row must have a value
        // in it.
        String mappedTypeFieldName = EtlMappingHelper.getTarMappingField(object, "mappedtype");
        boolean mappedTypeCheck = entityValidity(object, mappingEntriesName, mappedTypeFieldName);
        if (!mappedTypeCheck) {
            // 清洗加工：映射类型配置不完整，请重新选择维度编码。
            validityMsg = validityMsg + ResManager.loadKDString("清洗加工：映射类型配置不完整，请重新选择维度编码。", "EtlValidityUtil_68", "epm-epml-formplugin", new Object[]{});
            stepValidity[idx] = false;
            // An incomplete mapping type stops the step here, because every later check groups
            // rows by that type.
            return validityMsg;
        }

        // 校验组合映射只能有一个
        List<DynamicObject> comboMappings = getMappingsByType(object, DimMappTypeEnum.COMBO.getCode());
        // More than one combination mapping is reported; the member-map and priority checks below
        // run only when there is exactly one.
        if (comboMappings.size() > 1) {
            // 清洗加工：存在多个组合映射。
            validityMsg = validityMsg + ResManager.loadKDString("清洗加工：存在多个组合映射。", "EtlValidityUtil_34", "epm-epml-formplugin", new Object[]{});
            stepValidity[idx] = false;
        }

        // 组合映射必须配置成员映射
        String memberMapFieldName = EtlMappingHelper.getTarMappingField(object, "membermap");
        if (comboMappings.size() == 1 && comboMappings.get(0).get(memberMapFieldName) == null) {
            // 清洗加工：组合映射需配置成员映射。
            validityMsg = validityMsg + ResManager.loadKDString("清洗加工：组合映射需配置成员映射。", "EtlValidityUtil_46", "epm-epml-formplugin", new Object[]{});
            stepValidity[idx] = false;
        }
        // 组合映射不支持配置优先级
        String priorityFieldName = EtlMappingHelper.getTarMappingField(object, "priority");
        // The single combination mapping must keep priority 0.
        if (comboMappings.size() == 1 && D.i(comboMappings.get(0).get(priorityFieldName)) != 0) {
            // 清洗加工：组合映射不允许配置优先级
            validityMsg = validityMsg + ResManager.loadKDString("清洗加工：组合映射不支持配置优先级。", "EtlValidityUtil_48", "epm-epml-formplugin", new Object[]{});
            stepValidity[idx] = false;
        }
        // 特殊映射不支持配置优先级
        List<DynamicObject> specialMappings = getMappingsByType(object, DimMappTypeEnum.SPECIAL.getCode());
        // Only the first special mapping row's priority is checked.
        if (!specialMappings.isEmpty() && D.i(specialMappings.get(0).get(priorityFieldName)) != 0) {
            // 清洗加工：特殊映射不允许配置优先级。
            validityMsg = validityMsg + ResManager.loadKDString("清洗加工：特殊映射不支持配置优先级。", "EtlValidityUtil_49", "epm-epml-formplugin", new Object[]{});
            stepValidity[idx] = false;
        }
        // 简单映射的优先级
        String priorityCheckField = SimpleMappPriorityCheck(object);
        if (StringUtils.isNotEmpty(priorityCheckField)) {
            // 清洗加工：字段%1$s需配置优先级，且同一个字段优先级不能重复。
            validityMsg = validityMsg + String.format(ResManager.loadKDString("清洗加工：字段%1$s需配置优先级，且同一个字段优先级不能重复。", "EtlValidityUtil_50", "epm-epml-formplugin", new Object[]{}), priorityCheckField);
            stepValidity[idx] = false;
        }
        //缺省度量字段不能出现在字段映射的源字段中
        String defaultMeasure = D.s(getObjectValue(object, "defaultmeasure"));
        // 缺省度量字段 %1$s 已在字段映射源字段列表中存在，请重新选择。
        if (!defaultMeasureValidity(object, defaultMeasure)) {
            // The default measure must not also be used as a mapping source column; an empty
            // default measure passes.
            validityMsg = validityMsg + String.format(ResManager.loadKDString("缺省度量字段 %1$s 已在字段映射源字段列表中存在，请重新选择。", "EtlValidityUtil_35", "epm-epml-formplugin", new Object[]{}), defaultMeasure);
            stepValidity[idx] = false;
        }
        // 缺省文本度量 %1$s 已在字段映射源字段列表中存在，请重新选择。
        String testMeasure = D.s(getObjectValue(object, "defaultmeatext"));
        // The default text measure follows the same rule as the default measure.
        if (!defaultMeasureValidity(object, testMeasure)) {
            validityMsg = validityMsg + String.format(ResManager.loadKDString("缺省文本度量 %1$s 已在字段映射源字段列表中存在，请重新选择。", "EtlValidityUtil_36", "epm-epml-formplugin", new Object[]{}), testMeasure);
            stepValidity[idx] = false;
        }
        // 缺省度量字段+缺省文本度量字段不能同时为空
        if (StringUtils.isEmpty(defaultMeasure) && StringUtils.isEmpty(testMeasure)) {
            // Both defaults may be empty unless the target type is the multi-dimensional dataset
            // and the target application is CM or BGMD.
            String appTar = D.s(getObjectValue(object, "apptar"));
            // The target type is read through EPDMETLTaskHelper.getTarget and compared with the
            // MULTIDS number.
            if (ETLTargetTypeEnum.MULTIDS.getNumber().equals(EPDMETLTaskHelper.getTarget(object))
                    && (AppTypeEnum.CM.getAppNum().equals(appTar) || AppTypeEnum.BGMD.getAppNum().equals(appTar))) {
                // 清洗加工：缺省度量字段、文本度量字段不能同时为空。
                validityMsg = validityMsg + ResManager.loadKDString("清洗加工：缺省度量字段、文本度量字段不能同时为空。", "EtlValidityUtil_47", "epm-epml-formplugin", new Object[]{});
                stepValidity[idx] = false;
            }
        }
        // 验证字段映射中默认取值配置
        validityMsg = mappingDefaultValueValidityStep3(object, idx, stepValidity, validityMsg);
        // 发布方式为覆盖导入时候，替换维度必须输入替换范围
        String errorStr = null;
        // As in validityStep3, the replace-range check runs only while the step is still valid.
        if (stepValidity[idx] && (errorStr = validityCleanDimMustInput(object)) != null) {
            validityMsg = validityMsg + errorStr;
            stepValidity[idx] = false;
        }
        return validityMsg;
    }

    /**
     * 验证字段映射中默认取值配置：只可以简单映射和度量映射配置默认值
     *
     * @param object
     * @param idx
     * @param stepValidity
     * @param validityMsg
     * @return
     */
    public static String mappingDefaultValueValidityStep3(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // An empty mapping entry adds nothing here.
        DynamicObjectCollection mappingEntries = getDynamicObjectCollection(object, "mapping_entries");
        if (null == mappingEntries || mappingEntries.isEmpty()) {
            return validityMsg;
        }
        StringBuilder msgBuilder = new StringBuilder();
        for (DynamicObject mapping : mappingEntries) {
            String defaultValue = mapping.getString("defaultvalue");
            if (StringUtils.isEmpty(defaultValue)) {continue;}

            String tarColumn = mapping.getString("tar_column");
            // Default values are allowed only on simple and measure mappings; a row of any other
            // type with a default value is reported.
            List<String> simpleMappTypeList = Lists.newArrayList(DimMappTypeEnum.SIMPLE.getCode(), DimMappTypeEnum.MEASURE.getCode());
            String mappedType = mapping.getString("mappedtype");
            if (!simpleMappTypeList.contains(mappedType)) {
                // 清洗加工：字段 %1$s 不支持配置默认值。
                msgBuilder.append(String.format(ResManager.loadKDString("清洗加工：字段 %1$s 不支持配置默认值。", "EtlValidityUtil_75", "epm-epml-formplugin", new Object[]{}), tarColumn));
                // Only the first offending row is reported.
                break;
            }
        }
        if (msgBuilder.length() > 0) {
            String msg = msgBuilder.toString();
            validityMsg = validityMsg + msg;
            stepValidity[idx] = false;
        }
        return validityMsg;
    }

    /**
     * 校验参数绑定
     *
     * @param object
     * @param idx
     * @param stepValidity
     * @param validityMsg
     * @return
     */
    public static String paramValidityStep4(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        //前置清数需要配置过滤条件参数绑定
        if (D.x(EtlValidityUtil.getObjectValue(object, "preclear"))) {
            // Preclear needs at least one parameter binding row. When there is none, the method
            // returns so the later binding checks are skipped.
            if (!entityValidity(object, "params")) {
                validityMsg = validityMsg + ResManager.loadKDString("开启前置清数需配置过滤条件动态参数。", "EtlValidityUtil_51", "epm-epml-formplugin", new Object[]{});
                stepValidity[idx] = false;
                return validityMsg;
            }
        }
        // 参数绑定存在时必须配置完整
        if (entityValidity(object, "params") &&
                !entityValidity(object, "params", "param_number", "param_name", "param_value")
        ) {
            // 启动方案：参数绑定配置不完整。
            validityMsg = validityMsg + ResManager.loadKDString("启动方案：参数绑定配置不完整。", "EtlValidityUtil_21", "epm-epml-formplugin", new Object[]{});
            // Parameter rows are optional, but when present every row needs a number, a name and a
            // value.
            stepValidity[idx] = false;
            return validityMsg;
        }
        // 参数存在非法字符
        StringBuilder sbd = new StringBuilder();
        // The rule message comes from NumberRuleUtils and is appended after the localized prefix
        // when a code breaks the rule.
        String checkMsg = NumberRuleUtils.getMessage();
        DynamicObjectCollection params = getDynamicObjectCollection(object, "params");
        for (DynamicObject param : params) {
            String paramNumber = param.getString("param_number");
            // The first code that fails the number rule ends the scan; the duplicate check below
            // then does not run.
            if (!NumberRuleUtils.checkNumber(paramNumber)) {
                sbd.append(ResManager.loadKDString("启动方案：参数绑定中", "EtlValidityUtil_60", "epm-epml-formplugin", new Object[]{})).append(checkMsg);
                break;
            }
        }
        if (sbd.length() > 0) {
            String tempMsg = sbd.toString();
            validityMsg = validityMsg + tempMsg;
            stepValidity[idx] = false;
            return validityMsg;
        }
        // Codes must be unique across rows: codes [p1, p2, p1] report p1 once at the third row.
        Set<String> paramNumbers = new HashSet<>();
        for (DynamicObject param : params) {
            String paramNumber = param.getString("param_number");
            if (paramNumbers.contains(paramNumber)) {
                sbd.append(String.format(ResManager.loadKDString("启动方案：参数绑定中参数编码%1$s不能重复。", "EtlValidityUtil_61", "epm-epml-formplugin", new Object[]{}), paramNumber));
                break;
            }
            paramNumbers.add(paramNumber);
        }
        if (sbd.length() > 0) {
            String tempMsg = sbd.toString();
            validityMsg = validityMsg + tempMsg;
            stepValidity[idx] = false;
            return validityMsg;
        }
        return validityMsg;
    }


    /**
     * 字段映射中来源字段与目标字段的数据类型一致性校验
     *
     * @param object
     * @return
     */
    public static String fieldTypeMapValidity(Object object) {
        // Returns null when types agree or the check does not apply; otherwise a message naming
        // every mismatched target.
        String message = null;
        // 多维数据集发布、多维数据集或扩展来源、切换中间视图时不校验
        if (EPDMETLTaskHelper.isMultiDsTarget(object) || EPDMETLTaskHelper.isMultiDsOrExtSrc(object) || EtlMappingHelper.isChangeMidView(object)) {
            // Multi-dataset targets, multi-dataset or extension sources, and mid-view switching
            // all skip the type comparison.
            return message;
        }
        DynamicObjectCollection resultFields = getDynamicObjectCollection(object, "result_fields");
        // Source names map to the entity field type derived from their data_type; for repeated
        // names the first row's type is kept.
        Map<String, String> srcFieldTypeMap = resultFields.stream()
                .collect(Collectors.toMap(
                        o1 -> o1.getString("field_name"),
                        o2 -> ImportMetaToIscxResourceUtil.getEntityFieldType(o2.getString("data_type")),
                        (o1, o2) -> o1));
        DynamicObjectCollection tarFieldEntry = getDynamicObjectCollection(object, "tar_fields");
        Map<String, String> tarFieldTypeMap = tarFieldEntry.stream().collect(Collectors.toMap(
                o1 -> o1.getString("field_name_tar"),
                o2 -> ImportMetaToIscxResourceUtil.getEntityFieldType(o2.getString("data_type_tar")),
                (o1, o2) -> o1));
        DynamicObjectCollection mappingEntries = getMappingEntries(object);
        List<String> errorColNames = new ArrayList<>(16);
        // Only rows without an aggregate function and without a member map are compared, since
        // those rows can change the value's type.
        for (DynamicObject mapping : mappingEntries) {
            // 未配置运行函数且非值映射时才校验数据类型
            if (StringUtils.isEmpty(D.s(getObjectValue(mapping, "aggr_fn")))
                    && getObjectValue(mapping, "membermap") == null) {
                String sourceField = mapping.getString("src_column");
                String targetField = mapping.getString("tar_column");
                // Both columns must be present; an unknown type on either side counts as a
                // mismatch, because checkFieldTypeSame rejects empty types.
                if (StringUtils.isNotEmpty(sourceField) && StringUtils.isNotEmpty(targetField) && !checkFieldTypeSame(srcFieldTypeMap.get(sourceField), tarFieldTypeMap.get(targetField))) {
                    String targetFieldName = mapping.getString("tar_desc");
                    errorColNames.add("“" + targetFieldName + "”");
                }
            }
        }
        // Mismatched targets are shown by their tar_desc label in quotes, joined with commas.
        if (!errorColNames.isEmpty()) {
            message = ResManager.loadKDString("字段映射中目标字段%s与来源字段的数据类型不一致，可在“运行函数”列配置数据类型转换。", "EtlValidityUtil_69", "epm-epml-formplugin", new Object[]{String.join(",", errorColNames)});
        }
        return message;
    }

    /**
     * Types match only when both are non-empty and equal, so a missing type on either side counts
     * as a mismatch.
     */
    public static boolean checkFieldTypeSame(String srcFieldType, String tarFieldType) {
        if (StringUtils.isEmpty(srcFieldType) || StringUtils.isEmpty(tarFieldType)) {
            return false;
        }
        return srcFieldType.equals(tarFieldType);
    }


    /**
     * 目标表聚合度量字段校验
     *
     * @param object
     * @param idx
     * @param stepValidity
     * @param validityMsg
     * @return
     */
    public static String tarTableAggrFieldsValidity(Object object, int idx, Boolean[] stepValidity, String validityMsg) {
        // Aggregation settings are checked only while isaggr is on.
        if (!D.x(getObjectValue(object, "isaggr"))) {
            return validityMsg;
        }
        //目标聚合度量分组维度
        if (!modeValueValidity(object, "groupfield")) {
            // 清洗加工：目标聚合度量不能为空。
            validityMsg = validityMsg + ResManager.loadKDString("清洗加工：目标聚合度量不能为空。", "EtlValidityUtil_53", "epm-epml-formplugin", new Object[]{});
            stepValidity[idx] = false;
            return validityMsg;
        }
        DynamicObjectCollection mappingEntries = getMappingEntries(object);
        // Target columns are compared as whole strings, so a group field "a" does not match a
        // mapping row whose target is "a,b".
        List<String> tarFieldsList = mappingEntries.stream().map(mapping -> mapping.getString("tar_column"))
                .collect(Collectors.toList());

        String groupFields = D.s(getObjectValue(object, "groupfield"));
        // The group field value is split on commas; each part must be a mapping target, and each
        // missing part adds its own message.
        List<String> groupFieldsList = Arrays.asList(groupFields.split(","));
        StringBuilder groupMsgBuilder = new StringBuilder();
        for (String groupField : groupFieldsList) {
            if (!tarFieldsList.contains(groupField)) {
                // 清洗加工：目标聚合度量字段 %s 不在目标字段中，请重新选择。
                String msg = ResManager.loadKDString("清洗加工：目标聚合度量字段 %s 不在目标字段中，请重新选择。", "EtlValidityUtil_54", "epm-epml-formplugin", new Object[]{});
                groupMsgBuilder.append(String.format(msg, groupField));
            }
        }

        if (groupMsgBuilder.length() > 0) {
            String tempMsg = groupMsgBuilder.toString();
            validityMsg = validityMsg + tempMsg;
            stepValidity[idx] = false;
            return validityMsg;
        }
        return validityMsg;
    }

    /**
     * Collects the mapping rows whose type column equals mappingType exactly; a null entry gives
     * an empty list.
     */
    public static List<DynamicObject> getMappingsByType(Object object, String mappingType) {
        List<DynamicObject> mappingList = new ArrayList<>();
        DynamicObjectCollection entries = getMappingEntries(object);
        if (null == entries) {
            return mappingList;
        }
        for (DynamicObject mapping : entries) {
            // The type column name depends on the target and is looked up again for each row.
            String mappedTypeName = EtlMappingHelper.getTarMappingField(object, "mappedtype");
            String mappedType = mapping.getString(mappedTypeName);
            if (mappingType.equals(mappedType)) {
                mappingList.add(mapping);
            }
        }
        return mappingList;
    }

    /**
     * 简单映射字段的映射优先级校验
     *
     * @param object
     * @return
     */
    public static String SimpleMappPriorityCheck(Object object) {
        // Returns the first target column with a priority clash, or "" when none. Rows with
        // comma-joined targets are skipped.
        Map<String, Integer> priorityMap = new HashMap<>(8);
        DynamicObjectCollection mappingEntries = getMappingEntries(object);
        String tarColumnName = EtlMappingHelper.getTarMappingField(object, "tar_column");
        String priorityColumnName = EtlMappingHelper.getTarMappingField(object, "priority");

        for (DynamicObject mapping : mappingEntries) {
            String tarColumn = mapping.getString(tarColumnName);
            if (tarColumn.contains(",")) {continue;}
            // The first row seen for a target stores its priority; each later row is compared only
            // with that stored value.
            if (!priorityMap.containsKey(tarColumn)) {
                priorityMap.put(tarColumn, D.i(mapping.get(priorityColumnName)));
            } else {
                // A clash is a 0 on either side or an equal value: rows (A,1),(A,2) pass,
                // (A,1),(A,1) return A, and (A,0),(A,3) return A.
                if (priorityMap.get(tarColumn) == 0 || D.i(mapping.get(priorityColumnName)) == 0) {
                    return tarColumn;
                } else {
                    if (priorityMap.get(tarColumn) == D.i(mapping.get(priorityColumnName))) {
                        return tarColumn;
                    }
                }
            }
        }
        return "";
    }

    /**
     * 获取映射分录
     *
     * @param object
     * @return
     */
    private static DynamicObjectCollection getMappingEntries(Object object) {
        // The entry name comes from the selected target, so callers read the right mapping table
        // without knowing which target is set.
        String mappingEntriesName = EtlMappingHelper.getTarMappingEntriesName(object);
        return getDynamicObjectCollection(object, mappingEntriesName);
    }


    /**
     * 获取分录集合，对象类型不支持时返回空集合
     *
     * @param object
     * @param collectionName
     * @return
     */
    private static DynamicObjectCollection getDynamicObjectCollection(Object object, String collectionName) {
        // Starts with an empty collection so that an object of any other type returns no rows
        // instead of null; for the two holder types, whatever the holder returns is passed on.
        DynamicObjectCollection collection = new DynamicObjectCollection();
        if (object instanceof IDataModel) {
            IDataModel model = (IDataModel) object;
            collection = model.getEntryEntity(collectionName);
        } else if (object instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) object;
            collection = dy.getDynamicObjectCollection(collectionName);
        }
        return collection;

    }

    /**
     * 缺省度量字段校验：缺省度量字段不能出现在字段映射的来源字段中
     *
     * @param object
     * @param measureField 该字段是缺省度量或缺省文本度量
     * @return
     */
    public static boolean defaultMeasureValidity(Object object, String measureField) {
        // An empty measure field passes, because there is nothing to conflict with.
        if (StringUtils.isEmpty(measureField)) {
            return true;
        }
        DynamicObjectCollection entries = getMappingEntries(object);
        // A null mapping entry makes the check fail rather than pass.
        if (entries == null) {
            return false;
        }
        String srcColumnName = EtlMappingHelper.getTarMappingField(object, "src_column");
        for (DynamicObject mapping : entries) {
            String srcColumn = mapping.getString(srcColumnName);
            // Source columns are split on commas and matched exactly: measure "amt" is rejected by
            // a source "qty,amt" but not by "amount".
            if (StringUtils.isNotEmpty(srcColumn) && Lists.newArrayList(srcColumn.split(",")).contains(measureField)) {
                return false;
            }
        }
        return true;
    }


    /**
     * 数据转换验证公共方法
     *
     * @param model
     * @param id
     * @param messageBuffer 消息提醒
     * @param insert        模型是否新增
     * @return
     */
    public static boolean valueConvertValidity(IDataModel model, String id, StringBuffer messageBuffer, boolean insert) {
        // On insert, any saved record with the same number, whose number is non-empty, is a
        // duplicate; the check then stops before the per-id checks.
        if (insert) {
            QFilter filter = new QFilter("number", "=", model.getValue("number"));
            DynamicObject update = QueryServiceHelper.queryOne("epdm_etl_vc_form", "id,number", new QFilter[]{filter});
            if (null != update && !StringUtils.isEmpty(D.s(update.get("number")))) {
                // 基础资料编码%s重复。
                messageBuffer.append(String.format(ResManager.loadKDString("基础资料编码%s重复。", "EtlValidityUtil_23", "epm-epml-formplugin", new Object[]{}), update.getString("number")));
                return false;
            }
        }
        // The id names the part being edited: constant tables need src and tar in every row, the
        // text configurations must be non-null, and the mapping and rule tables need their columns
        // filled.
        if ("constant_entity".equals(id)) {
            if (!entityValidity(model, id, "src", "tar")) {
                // 常量转换表配置错误。
                messageBuffer.append(ResManager.loadKDString("常量转换表配置错误。", "EtlValidityUtil_24", "epm-epml-formplugin", new Object[]{}));
                return false;
            }
        } else if ("sql_tag".equals(id)) {
            if (!modeValueValidity(model, id)) {
                // SQL配置不能为空。
                messageBuffer.append(ResManager.loadKDString("SQL配置不能为空。", "EtlValidityUtil_25", "epm-epml-formplugin", new Object[]{}));
                return false;
            }
        } else if ("script_tag".equals(id)) {
            if (!modeValueValidity(model, id)) {
                // 脚本配置不能为空。
                messageBuffer.append(ResManager.loadKDString("脚本配置不能为空。", "EtlValidityUtil_26", "epm-epml-formplugin", new Object[]{}));
                return false;
            }
        } else if ("class_name".equals(id)) {
            if (!modeValueValidity(model, id)) {
                // Java配置不能为空。
                messageBuffer.append(ResManager.loadKDString("Java配置不能为空。", "EtlValidityUtil_27", "epm-epml-formplugin", new Object[]{}));
                return false;
            }
        } else if ("fields_mapping".equals(id)) {
            if (!entityValidity(model, id, "tar_column", "src_column")) {
                // 候选键映射表配置错误。
                messageBuffer.append(ResManager.loadKDString("候选键映射表配置错误。", "EtlValidityUtil_28", "epm-epml-formplugin", new Object[]{}));
                return false;
            }
        } else if ("sub_rules".equals(id)) {
            if (!entityValidity(model, id, "vc_rule")) {
                // 组合规则表配置错误。
                messageBuffer.append(ResManager.loadKDString("组合规则表配置错误。", "EtlValidityUtil_29", "epm-epml-formplugin", new Object[]{}));
                return false;
            }
        }
        // An id that matches none of the branches passes.
        return true;
    }

    /**
     * 判断非空值
     *
     * @param object
     * @param id     对象id
     * @return
     */
    public static boolean modeValueValidity(Object object, String id) {
        // A String argument is judged by its own emptiness and id is ignored; for the holder types
        // only null-ness of the value counts, so an empty string stored in a model field passes.
        if (object instanceof String) {
            return StringUtils.isNotEmpty((String) object);
        } else if (object instanceof IDataModel) {
            IDataModel model = (IDataModel) object;
            Object obj = model.getValue(id);
            return null != obj;
        } else if (object instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) object;
            Object obj = dy.get(id);
            return null != obj;
        }
        // Any other object type fails.
        return false;
    }


    /**
     * 判断基础资料字段属性值是不为空
     *
     * @param object
     * @param id     基础资料字段标识
     * @param name   属性标识
     * @return
     */
    public static boolean modeValueValidity(Object object, String id, String name) {
        // The field must hold a reference record whose named property is non-null and non-empty.
        // Casting assumes the model field holds a DynamicObject or null.
        if (object instanceof IDataModel) {
            IDataModel model = (IDataModel) object;
            DynamicObject dy = (DynamicObject) model.getValue(id);
            // For example, linksrc with a record whose number is "" fails, as does a null linksrc.
            return null != dy && null != dy.get(name) && !StringUtils.isEmpty(dy.getString(name));
        } else if (object instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) object;
            DynamicObject obj = dy.getDynamicObject(id);
            return null != obj && null != obj.get(name) && !StringUtils.isEmpty(obj.getString(name));
        }
        return false;
    }

    /**
     * 验证分录中必填项是否存在值
     *
     * @param object     对象
     * @param id         分录标识
     * @param properties 需要验证的属性，每个参数表示一个必填项；
     *                   某个参数为以,号隔开的两个属性时，表示二者任意一个填了就行了
     * @return
     */
    public static boolean entityValidity(Object object, String id, String... properties) {
        // Fails on an empty or unreadable entry. Otherwise every listed property must be filled in
        // every row counted, where "x,y" means either x or y is enough.
        boolean validity = true;
        DynamicObjectCollection entries = null;
        if (object instanceof IDataModel) {
            IDataModel model = (IDataModel) object;
            entries = model.getEntryEntity(id);
        } else if (object instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) object;
            entries = dy.getDynamicObjectCollection(id);
        }
        // With rows present and only empty property names, as when called with "", the result is
        // true, so the check reduces to "has rows".
        if (null != entries && !entries.isEmpty()) {
            if (null != properties) {
                String seqKey = "seq";
                // The label lets the either-or branch leave both loops at once; once validity is
                // false it stays false.
                für:
                for (String property : properties) {
                    // Empty property names are skipped, which is how the two-argument overload
                    // reduces to a row-count check.
                    if (StringUtils.isEmpty(property)) continue;
                    // pos > 0 means the name is an either-or pair, e.g. "src_column,fixed_value"
                    // passes a row with only a fixed value.
                    int pos = property.indexOf(",");
                    for (DynamicObject obj : entries) {
                        // 兼容单行数据格式化错误，会返回null
                        if (null == obj) {return false;}
                        // 序号小于1的行不校验
                        if (obj.containsProperty(seqKey) && D.i(obj.get(seqKey)) < 1) continue;
                        // Rows that carry a seq property with a value below 1 are skipped above,
                        // so they never fail the check.
                        if (pos > 0) {
                            if (StringUtils.isEmpty(D.s(obj.get(property.substring(0, pos)))) && StringUtils.isEmpty(D.s(obj.get(property.substring(pos + 1))))) {
                                validity = false;
                                break für;
                            }
                        } else {
                            // A single property empty in any counted row makes the whole check
                            // fail.
                            if (StringUtils.isEmpty(D.s(obj.get(property)))) {
                                validity = false;
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            // No rows, or an object of any other type, makes the entry invalid.
            validity = false;
        }
        return validity;
    }

    /**
     * 验证分录至少有一行
     *
     * @param object
     * @param id
     * @return
     */
    public static boolean entityValidity(Object object, String id) {
        // The empty property is skipped inside, so this overload only asks whether the entry has
        // at least one row.
        return entityValidity(object, id, "");
    }

    /**
     * 检查模型字段值是否存在于分录的指定列中
     *
     * @param object
     * @param valueKey
     * @param entityId
     * @param entityField
     * @return
     */
    public static boolean modelValueInEntityValidity(Object object, String valueKey, String entityId, String entityField) {

        // Works only on a form model; a saved DynamicObject always returns false.
        if (!(object instanceof IDataModel))
            return false;

        IDataModel model = (IDataModel) object;
        Object value = model.getValue(valueKey);
        if (value == null) return false;

        DynamicObjectCollection entity = model.getEntryEntity(entityId);
        if (entity == null || entity.isEmpty()) return false;

        // 列表中是否存在与value相同的值
        for (DynamicObject row : entity) {
            // Returns true on the first row whose column equals the model value under
            // nullSafeEquals; a null model value already returned false.
            if (ObjectUtils.nullSafeEquals(value, row.get(entityField))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a field from either holder type and returns null for anything else, which lets the
     * validation methods accept both without casting.
     */
    public static Object getObjectValue(Object object, String key) {

        if (object instanceof IDataModel) {
            IDataModel model = (IDataModel) object;
            return model.getValue(key);
        } else if (object instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) object;
            return dy.get(key);
        }
        return null;
    }


    /**
     * 删除映射行前的检测
     *
     * @param formPlugin : 原视图
     * @param view       ： 目标视图
     * @param model :    目标模型 ps: 模型 != 视图
     * @return boolean
     */
    public static boolean deleteMappingCheck(AbstractFormPlugin formPlugin, IFormView view, IDataModel model) {
        // Entry and column names depend on the target, so the grid control is fetched by the same
        // entry name.
        String mappingEntryName = EtlMappingHelper.getTarMappingEntriesName(model);
        String tarColumnName = EtlMappingHelper.getTarMappingField(model, "tar_column");
        String mappedTypeName = EtlMappingHelper.getTarMappingField(model, "mappedtype");
        EntryGrid entryGrid = (EntryGrid) formPlugin.getControl(mappingEntryName);
        int[] selectRows = entryGrid.getSelectRows();
        // With no selected rows, deletion is refused without any notification.
        if (selectRows == null || selectRows.length == 0) {
            return false;
        }

        // The current target field names decide which mapping rows count as a target field's
        // defining row.
        List<String> tarFields = IDataModelUtils.getEntryColValueList(model, "tar_fields", "field_name_tar");
        DynamicObjectCollection mappingEntries = model.getEntryEntity(mappingEntryName);
        for (int i = 0; i < selectRows.length; i++) {
            // Selected indexes are used directly as positions in the mapping entry; rows without a
            // target column are not checked.
            DynamicObject mapping = (DynamicObject) mappingEntries.get(selectRows[i]);
            String tarCol = mapping.getString(tarColumnName);
            if (StringUtils.isEmpty(tarCol)) {continue;}
            // The first blocked row shows a notification and refuses the whole deletion, even when
            // other selected rows could be removed.
            String mappedType = mapping.getString(mappedTypeName);

            // 启用特殊映射时特殊映射不支持删除
            if (DimMappTypeEnum.SPECIAL.getCode().equals(mappedType) && D.x(model.getValue("specialmapping"))) {
                // 已启用特殊映射，不允许删除特殊映射记录。
                view.showTipNotification(ResManager.loadKDString("已启用特殊映射，不允许删除特殊映射记录。", "EtlValidityUtil_32", "epm-epml-formplugin", new Object[]{}));
                return false;
            }

            // 目标字段的首条映射不允许删除
            if ((DimMappTypeEnum.SIMPLE.getCode().equals(mappedType) || DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(mappedType) || DimMappTypeEnum.MEASURE.getCode().equals(mappedType)) && isDefindMapping(tarFields, mappingEntries, selectRows[i], tarColumnName)) {
                // 第%1$s行，目标字段为%2$s的记录不允许删除。
                view.showTipNotification(String.format(ResManager.loadKDString("第%1$s行，目标字段为%2$s的记录不允许删除。", "EtlValidityUtil_33", "epm-epml-formplugin", new Object[]{}), selectRows[i] + 1, tarCol));
                // Row numbers in the message are shown 1-based, e.g. index 0 appears as row 1.
                return false;
            }
        }
        return true;
    }

    /**
     * A row is a target's defining mapping when its target is a current target field and no
     * earlier row has the same target string.
     */
    private static boolean isDefindMapping(List<String> tarFields, DynamicObjectCollection mappingEntries, int row, String tarColumnName) {
        DynamicObject mapping = (DynamicObject) mappingEntries.get(row);
        String tarCol = mapping.getString(tarColumnName);
        if (!tarFields.contains(tarCol)) {
            return false;
        }

        // With rows 0 and 3 both targeting "A", row 0 returns true and row 3 returns false;
        // comparison is on the whole string, so "A,B" does not match "A".
        for (int i = 0; i < row; i++) {
            DynamicObject mappingTemp = (DynamicObject) mappingEntries.get(i);
            if (tarCol.equals(mappingTemp.getString(tarColumnName))) {
                return false;
            }
        }
        return true;
    }
}
