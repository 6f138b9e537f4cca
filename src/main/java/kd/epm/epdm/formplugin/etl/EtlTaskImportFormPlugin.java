/*
 * Imports data integration tasks of entity epdm_etl_task in two operations that share state
 * through the page cache. The "parse" operation reads each compressed task in main_resources,
 * checks that the systems and data models it references exist locally through the ref_resources
 * rows, marks some reference rows for INSERT, and caches both replacement local ids and each
 * task's current database status. The "btn_import" operation runs after the save and reads those
 * cached values to set each saved task's status and to rewrite its model fields, then saves again
 * and initializes the referenced preset data models. Parse must therefore run before import in the
 * same page.
 */
package kd.epm.epdm.formplugin.etl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetFormHepler;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * @Description 数据集成任务导入表单插件
 */
public class EtlTaskImportFormPlugin extends AbstractFormPlugin {
    /**
     * Resource type numbers whose reference rows ignoreImportResources always forces to INSERT;
     * the number is the part of ref_res_type before its first "(".
     */
    private static final List<String> IGNORE_RES_TYPES = Collections.singletonList("epbs_datasource");
    //参考资源定义映射关系的key
    public static final String MODEL_TAR = "modeltar";
    /**
     * These keys serve both as task field names and as the suffix of page cache keys, so
     * replacResPk can write a cached value back into the field of the same name.
     */
    public static final String DATA_MODEL_TAR = "datamodetar";
    public static final String MODEL_SRC = "modelsrc";
    public static final String DATA_MODEL_SRC = "datamodesrc";
    
    public static final String BIZ_MODEL_SRC_ID = "bizmodelsrcid";
    public static final String BIZ_MODEL_TAR_ID = "bizmodeltarid";
    
    //基础数据专用.
    public static final String EXT_MODEL_TAR = "extmodeltar_basedata";
    
    /**
     * replacResPk sets this field to the self link on every task whose target is
     * multi-data-source.
     */
    public static final String LINK_TAR = "linktar";    
    public static final String LINK_SRC = "linksrc";

    @Override
    public void initialize() {
        super.initialize();
        // 数据集成任务实体标识
        this.getView().getFormShowParameter().setCustomParam("entityName", "epdm_etl_task");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Dispatch happens after the operation has run, so for btn_import the operation result
        // already holds the primary keys of the saved tasks.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("btn_import".equals(operateKey)) {
            doImport(afterDoOperationEventArgs);
        } else if ("parse".equals(operateKey)) {
            parse();
        }
    }

    /**
     * 1.校验导入文件中的多维模型
     * 2.处理是否需要导入
     */
    private void parse() {
        // Each main row is one task from the import file; main_res_pk is its id in that file, and
        // it is also used as the task id in the cache keys.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("main_resources");
        List<Object> mainResIDs = new ArrayList<>();
        try {
            for (DynamicObject dy : entryEntity) {
                long taskId = dy.getLong("main_res_pk");
                // 1.校验导入文件中的多维模型
                checkMainResource(dy, taskId);
                // 2.忽略不导入的资源（数据源）
                ignoreImportResources();
                mainResIDs.add(taskId);
            }
        } catch (KDBizException e) {
            // A failed check clears both entries before rethrowing, so no partly checked rows stay
            // on the form and the file must be parsed again.
            this.getModel().deleteEntryData("main_resources");
            this.getModel().deleteEntryData("ref_resources");
            throw e;
        }
        // Only tasks already in the database are loaded, so new tasks get no status entry and
        // doImport later treats them as drafts.
        if (!mainResIDs.isEmpty()) {
            DynamicObject[] dys = BusinessDataServiceHelper.load("epdm_etl_task", "id, status", new QFilter[]{new QFilter("id", "in", mainResIDs)});
            if (null != dys) {
                for (DynamicObject dy : dys) {
                    this.getPageCache().put(getCacheKey(dy.getLong("id")), dy.getString("status"));
                }
            }
        }
    }

    
    private void checkMainResource(DynamicObject mainResource, long taskId) {
        // main_res_data is base64 text of gzipped JSON; its "$entityname" property names the
        // entity used to deserialize the task.
        String dataStr = GZIPUtils.unZipAndBase64(mainResource.getString("main_res_data").trim());
        String entityName = ((JSONObject) JSON.parseObject(dataStr, JSONObject.class)).getString("$entityname");
        DynamicObject taskInfo = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj(entityName, dataStr);
        // The three checks are independent, so one task can pass through several; a later check
        // overwrites cache keys an earlier one wrote for the same task and field.
        if (EPDMETLTaskHelper.isMultiDsSrc(taskInfo)) {
            checkMultiDsSrc(taskInfo, taskId);
        }
        if (EPDMETLTaskHelper.isMultiDsTarget(taskInfo)) {
            checkMultiDsTarget(taskInfo, taskId);
        }
        if (isEmrRelation(taskInfo)) {
            checkEmrRelation(taskInfo, taskId);
        }
    }

    
    /**
     * Checks the source system through the reference rows; for the EMR application the source data
     * model is resolved from business model numbers instead of reference rows.
     */
    private void checkMultiDsSrc(DynamicObject taskInfo, long taskId) {
        String checkModelMsg = ResManager.loadKDString("“%1$s”体系在“%2$s”应用中不存在，不允许导入。", "EtlTaskImportFormPlugin_1",
                "epm-epml-formplugin");
        String checkDataModelMsg = ResManager.loadKDString("“%1$s”多维模型在“%2$s”应用中不存在，不允许导入。",
                "EtlTaskImportFormPlugin_2", "epm-epml-formplugin");
        String appSrc = taskInfo.getString("appsrc");
        String appName = AppTypeEnum.getEnumByAppnum(appSrc).getDesc();
        Object modelSrcPk = IDataModelUtils.getEntityValue(taskInfo, MODEL_SRC, "id");
        replaceByNumber(modelSrcPk, checkModelMsg, appName, MODEL_SRC, taskId);
        Object dataModelSrcPk = IDataModelUtils.getEntityValue(taskInfo, DATA_MODEL_SRC, "id");
        //专门处理员工关联方式.
        if(AppTypeEnum.EMR.getAppNum().equals(appSrc)) {
            checkEmrBizModel(taskInfo, dataModelSrcPk, taskId);
        }else {
            replaceByNumber(dataModelSrcPk, checkDataModelMsg, appName, DATA_MODEL_SRC, taskId);
        }
        
    }

    /**
     * Same as the source check, with a third case: a CM target is resolved to an external model by
     * number, and its data model is not checked through the reference rows.
     */
    private void checkMultiDsTarget(DynamicObject taskInfo, long taskId) {
        String checkModelMsg = ResManager.loadKDString("“%1$s”体系在“%2$s”应用中不存在，不允许导入。", "EtlTaskImportFormPlugin_1",
                "epm-epml-formplugin");
        String checkDataModelMsg = ResManager.loadKDString("“%1$s”多维模型在“%2$s”应用中不存在，不允许导入。",
                "EtlTaskImportFormPlugin_2", "epm-epml-formplugin");
        String appTar = taskInfo.getString("apptar");
        String appName = AppTypeEnum.getEnumByAppnum(appTar).getDesc();
        Object modelTarPk = IDataModelUtils.getEntityValue(taskInfo, MODEL_TAR, "id");
        replaceByNumber(modelTarPk, checkModelMsg, appName, MODEL_TAR, taskId);
        Object dataModelTarPk = IDataModelUtils.getEntityValue(taskInfo, DATA_MODEL_TAR, "id");
        //专门处理员工关联方式时的资源映射关系
        if(AppTypeEnum.EMR.getAppNum().equals(appTar)) {
            checkEmrBizModel(taskInfo, dataModelTarPk, taskId);
        }else if(AppTypeEnum.CM.getAppNum().equals(appTar)) {
            //合并报表的目标系统是合并系的外部数据模型.
            checkCmExtBizModel(taskInfo, taskId);
        }else {
            replaceByNumber(dataModelTarPk, checkDataModelMsg, appName, DATA_MODEL_TAR, taskId);
        }
        
    }
    
    /**
     * @param resPk 资源标识
     * @param errMsg 报错信息，%1$s:资源编码，%2$s应用名称
     * @param appName 应用名称 
     * @param fieldKey 产品后台资源字段
     * @param taskId 任务ID
     */
    private void replaceByNumber(Object resPk, String errMsg, String appName, String fieldKey, long taskId) {
        // A null key means the task does not set this field, so there is nothing to check or
        // replace.
        if (null == resPk) {
            return;
        }
        String resPkStr = D.s(resPk);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("ref_resources");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dy = (DynamicObject) entryEntity.get(i);
            String refNumber = dy.getString("ref_res_number");
            String refName = dy.getString("ref_res_name");
            String showName = StringUtils.isEmpty(refName) ? refNumber : refName;
            // Rows match on the file-side key ref_res_pk. An empty ref_local_res_pk means no local
            // counterpart, which stops the import with the row's name, or its number when the name
            // is empty. Example: resPk 100 and a row with ref_res_pk "100" and ref_local_res_pk
            // "205" caches "205" under IMPT_<taskId>_<fieldKey>; if the local key were also "100",
            // nothing is cached and the field is kept.
            if (StringUtils.equals(dy.getString("ref_res_pk"), resPkStr)) {
                if (StringUtils.isEmpty(dy.getString("ref_local_res_pk"))) {
                    throw new KDBizException(String.format(errMsg, showName, appName));
                }
                if (!StringUtils.equals(resPkStr, dy.getString("ref_local_res_pk"))) {
                    // 与本地资源不一致，把本地资源标识放入缓存中
                    this.getPageCache().put(buildCacheKey(taskId, fieldKey), dy.getString("ref_local_res_pk"));
                }
            }
        }
    }
    
    /**
     * @param taskInfo 任务实体
     * @param resPk 多维模型后台标识
     * @param taskId 任务ID
     */
    private void checkEmrBizModel(DynamicObject taskInfo, Object resPk, long taskId){
        //来源和目标的业务模型都要处理.
        String[] bizModelNumArr = getBizModelNumArr(taskInfo);
        // Index 2 is the source business model number and index 1 its system number. If the system
        // is not in the model cache, this branch caches nothing and raises no error.
        if(StringUtils.isNotBlank(bizModelNumArr[2])) {
            String showNumberSrc = bizModelNumArr[1];
            EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(showNumberSrc, AppTypeEnum.EMR.getAppNum());
            if(epbsModelCache != null) {
                BizModelBean bizModelBean = epbsModelCache.getBizModelByNum(bizModelNumArr[2]);
                // Caches both the data model id and the business model id, which replacResPk later
                // writes into datamodesrc and bizmodelsrcid.
                this.getPageCache().put(buildCacheKey(taskId, DATA_MODEL_SRC), D.s(bizModelBean.getDataModelId()));
                this.getPageCache().put(buildCacheKey(taskId, BIZ_MODEL_SRC_ID), D.s(bizModelBean.getId()));
            }
        }
        // Indexes 5 and 4 are the target business model number and its system number, handled the
        // same way as the source.
        if(StringUtils.isNotBlank(bizModelNumArr[5])) {
            String showNumberTar = bizModelNumArr[4];
            EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(showNumberTar, AppTypeEnum.EMR.getAppNum());
            if(epbsModelCache != null) {
                BizModelBean bizModelBean = epbsModelCache.getBizModelByNum(bizModelNumArr[5]);
                this.getPageCache().put(buildCacheKey(taskId, DATA_MODEL_TAR), D.s(bizModelBean.getDataModelId()));
                this.getPageCache().put(buildCacheKey(taskId, BIZ_MODEL_TAR_ID), D.s(bizModelBean.getId()));
            }
        }
        // The data model referenced by the task is then marked for INSERT in the reference rows.
        updateImportingOperation(resPk);
    }
    
    /**
     * 0：来源类型（EMR_REL表示员工关联方式）;1：来源体系编码;2：来源业务模型编码;3：目标类型;4：目标体系编码;5：目标业务模型编码。
     */
    private String[] getBizModelNumArr(DynamicObject taskInfo) {
        // show_srcmodel must hold six comma-separated parts, e.g. "EMR_REL,S1,B1,X,T1,B2".
        // String.split drops trailing empty parts, so a value such as "EMR_REL,S1,B1,,," gives
        // three parts and is rejected.
        String showBizModelNum = taskInfo.getString("show_srcmodel");
        if (StringUtils.isEmpty(showBizModelNum)) {
            throw new KDBizException(
                    ResManager.loadKDString("多维模型编码为空。", "EtlTaskImportFormPlugin_4", "epm-epml-formplugin"));
        }
        String[] bizModelNumArr = showBizModelNum.split(",");
        if (bizModelNumArr.length != 6) {
            throw new KDBizException(
                    ResManager.loadKDString("导入文件格式不正确。", "EtlTaskImportFormPlugin_7", "epm-epml-formplugin"));
        }
        return bizModelNumArr;
    }
    
    private void checkCmExtBizModel(DynamicObject taskInfo, long taskId) {
        //处理目标模型问题
        long bizModelTarId = taskInfo.getLong("bizmodeltarid");
        // A target business model id that is not positive means the task uses no external model,
        // so nothing is checked or cached.
        if(bizModelTarId <= 0) {
            return;
        }
        String[] bizModelNumArr = getBizModelNumArr(taskInfo);
        // The external model is looked up by the target business model number at index 5 alone.
        DynamicObject extBizModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number", new QFilter[] {new QFilter("number", "=", bizModelNumArr[5])});
        if(extBizModel == null) {
            String extModelTarCheckMsg = ResManager.loadKDString("“%1$s”拓展模型在“%2$s”应用中不存在，不允许导入。", "EtlTaskImportFormPlugin_6",
                    "epm-epml-formplugin");
            throw new KDBizException(String.format(extModelTarCheckMsg, bizModelNumArr[5], AppTypeEnum.CM.getDesc()));
        }else {
            this.getPageCache().put(buildCacheKey(taskId, BIZ_MODEL_TAR_ID), D.s(extBizModel.getLong("id")));
            this.getPageCache().put(buildCacheKey(taskId, EXT_MODEL_TAR), D.s(extBizModel.getLong("id")));
        }
    }
    
    
    
    private void checkEmrRelation(DynamicObject taskInfo, long taskId) {
        String[] bizModelNumArr = getBizModelNumArr(taskInfo);
        // Indexes 0 and 3 mark whether the source or the target uses the employee relation mode;
        // either side, or both, is handled on its own.
        if("EMR_REL".equals(bizModelNumArr[0])) {
            String modelSrc = bizModelNumArr[1];
            String bizModelSrc = bizModelNumArr[2];
            updateEmrRealtion(taskInfo, modelSrc, bizModelSrc, DATA_MODEL_SRC, taskId);
        }
        if("EMR_REL".equals(bizModelNumArr[3])) {
            String modelTar = bizModelNumArr[4];
            String bizModelTar = bizModelNumArr[5];
            updateEmrRealtion(taskInfo, modelTar, bizModelTar, DATA_MODEL_TAR, taskId);
        }
    }
    
    private void updateEmrRealtion(DynamicObject taskInfo, String modelNumber, String bizModelNumber, String dataModelLabel,
            long taskId) {
        // Unlike checkEmrBizModel, a system missing from the model cache here stops the import
        // with an error.
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelNumber, AppTypeEnum.EMR.getAppNum());
        if(epbsModelCache != null) {
            BizModelBean bizModelBean = epbsModelCache.getBizModelByNum(bizModelNumber);
            // Caches a data model id; replacResPk later converts it to a resource main id for EMR
            // relation tasks.
            this.getPageCache().put(buildCacheKey(taskId, dataModelLabel), D.s(bizModelBean.getDataModelId()));
            updateImportingOperation(IDataModelUtils.getEntityValue(taskInfo, dataModelLabel, "id"));
            String dataModelNumber = D.s(IDataModelUtils.getEntityValue(taskInfo, dataModelLabel, 
            		"number"));
            // For a number with an "@" suffix such as "DM01@X", reference rows whose number is
            // "DM01" are also marked for INSERT.
            if(StringUtils.isNotEmpty(dataModelNumber) && dataModelNumber.contains("@")) {
            	// 编码带@后缀时，同时处理编码为@之前部分的资源
            	updateImportingOperationByNumber(dataModelNumber.substring(0, dataModelNumber.indexOf("@")));
            }
        }else {
            String msg = ResManager.loadKDString("“%1$s”体系在“%2$s”应用中不存在，不允许导入。", "EtlTaskImportFormPlugin_1",
                    "epm-epml-formplugin");
            throw new KDBizException(String.format(msg, modelNumber, AppTypeEnum.EMR.getDesc()));
        }
    }
    
    
    
    private void updateImportingOperationByNumber(String resNumber) {
    	// Rows are matched by number, but each match is marked through its own ref_res_pk, which
    	// also brings in the preset handling of updateImportingOperation.
    	DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("ref_resources");
        for (DynamicObject dy : entryEntity) {
            if (StringUtils.equals(dy.getString("ref_res_number"), resNumber)) {
                updateImportingOperation(dy.getString("ref_res_pk"));
            }
        }
    }

    /**
     * 将资源的导入操作设置为INSERT
     * @param resPk 资源标识
     */
    private void updateImportingOperation(Object resPk) {
        if (null == resPk) {
            return;
        }
        String resPkStr = D.s(resPk);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("ref_resources");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dy = (DynamicObject) entryEntity.get(i);
            // Every row with this key is marked, not only the first. Data model rows also pull in
            // the presets whose main model is this key, so a model is not imported without its
            // presets.
            if (StringUtils.equals(dy.getString("ref_res_pk"), resPkStr)) {
                this.getModel().setValue("ref_importing_operation", "INSERT", i);
                if (dy.getString("ref_res_type").startsWith(EpdmDatamodelEnum.getFormId())) {
                    checkModelFields(resPkStr);
                }
            }
        }
        // Refreshes the view so the changed import operations show on the form.
        this.getView().updateView();
    }

    /**
     * 主模型为指定模型的预置资源，导入操作设置为INSERT
     *
     * @param mainModelId 主模型标识
     */
    private void checkModelFields(String mainModelId) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("ref_resources");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dy = (DynamicObject) entryEntity.get(i);
            // Only preset rows are examined; each one has to be decompressed and deserialized to
            // read its main model id.
            if (dy.getString("ref_res_type").startsWith(EpdmDmPresetEnum.getFormId())) {
                String dataStr = GZIPUtils.unZipAndBase64(dy.getString("ref_res_data").trim());
                String entityName = ((JSONObject) JSON.parseObject(dataStr, JSONObject.class)).getString("$entityname");
                DynamicObject preset = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj(entityName, dataStr);
                if (StringUtils.equals(mainModelId, D.s(IDataModelUtils.getEntityValue(preset, EpdmDmPresetEnum.mainmodel.s(), "id")))) {
                    this.getModel().setValue("ref_importing_operation", "INSERT", i);
                }
            }
        }
    }

    private void ignoreImportResources() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("ref_resources");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dy = (DynamicObject) entryEntity.get(i);
            String resType = dy.getString("ref_res_type");
            // Types without "(" are skipped. For a type such as "epbs_datasource(x)", the number
            // before the first "(" is compared with IGNORE_RES_TYPES.
            if (StringUtils.isNotEmpty(resType) && resType.contains("(")) {
                String resTypeNumber = resType.substring(0, resType.indexOf("("));
                if (IGNORE_RES_TYPES.contains(resTypeNumber)) {
                    this.getModel().setValue("ref_importing_operation", "INSERT", i);
                }
            }
        }
        this.getView().updateView();
    }

    private String getCacheKey(long id) {
        // Caches the status a task already had in the database, e.g. task 42 gives "IMPT_TASK_42".
        return "IMPT_TASK_" + id;
    }
    
    private String buildCacheKey(long taskId, String fieldKey) {
        // Caches replacement values per task and field, e.g. task 42 and modeltar give
        // "IMPT_42_modeltar".
        return "IMPT_" + taskId + "_" + fieldKey;
    }

    /**
     * 数据集成任务导入结束
     * @param afterDoOperationEventArgs 操作结果
     */
    private void doImport(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // List.remove(Object) drops the first null entry from the success ids before they are used
        // to load tasks.
        successPkIds.remove(null);
        // 加载导入结果
        DynamicObject[] dys = BusinessDataServiceHelper.load(successPkIds.toArray(),
                MetadataServiceHelper.getDataEntityType("epdm_etl_task"));
        Set<Long> modelIDs = new HashSet<>();
        Set<Long> resMainIds = new HashSet<>(8);
        for (DynamicObject dy : dys) {
            String status = getPageCache().get(getCacheKey(dy.getLong("id")));
            // An existing task whose cached status is a known number other than Draft becomes
            // ToBeDeployed. New tasks, unknown statuses and drafts all become Draft.
            status = ETLStatusEnum.numberExists(status) && !ETLStatusEnum.Draft.getNumber().equals(status) ?
                    ETLStatusEnum.ToBeDeployed.getNumber() : ETLStatusEnum.Draft.getNumber();
            dy.set("status", status);
            // 收集凭证、余额预置模型及任务引用的多维模型
            DynamicObject model = dy.getDynamicObject(DATA_MODEL_SRC);
            // Voucher and balance preset models are collected separately, to have their tables
            // updated after the save. Every non-null source or target data model id goes into
            // resMainIds.
            if (null != model && (DataModelPresetEnum.T_EPM_VOUCHER.getId().equals(model.getLong("id")) ||
                    DataModelPresetEnum.T_EPM_BALANCE.getId().equals(model.getLong("id")))) {
                modelIDs.add(model.getLong("id"));
            }
            if (null != model) {
                resMainIds.add(model.getLong("id"));
            }
            model = dy.getDynamicObject(DATA_MODEL_TAR);
            if (null != model && (DataModelPresetEnum.T_EPM_VOUCHER.getId().equals(model.getLong("id")) ||
                    DataModelPresetEnum.T_EPM_BALANCE.getId().equals(model.getLong("id")))) {
                modelIDs.add(model.getLong("id"));
            }
            if (null != model) {
                resMainIds.add(model.getLong("id"));
            }
            
            // 处理编码发生了变更的资源和多维模型主数据字段存储resPk问题
            replacResPk(dy);
        }
        // The tasks are saved first; then the collected data model ids are mapped to their main
        // ids, which are initialized before the voucher and balance tables are updated.
        SaveServiceHelper.save(dys);
        Map<Long, Long> mainModelMap = DataModelPresetHelper.getDataModelMainIdMap(resMainIds);
        DataModelPresetFormHepler.initImportDataModel(new HashSet<>(mainModelMap.values()));
        for (Long id : modelIDs) {
            DataModelPresetFormHepler.updateTableModel(id);
        }
    }

    private void replacResPk(DynamicObject taskInfo) {
        // The saved task id must equal the main_res_pk used during parse, or none of the cached
        // values are found and the fields keep their file values.
        long taskId = taskInfo.getLong("id");
        if(EPDMETLTaskHelper.isMultiDsSrc(taskInfo)) {
            String modelSrcVal = this.getPageCache().get(buildCacheKey(taskId, MODEL_SRC));
            if (modelSrcVal != null) {
                taskInfo.set(MODEL_SRC, modelSrcVal);
            }
            String dataModelSrcVal = this.getPageCache().get(buildCacheKey(taskId, DATA_MODEL_SRC));
            if(dataModelSrcVal != null) {
                taskInfo.set(DATA_MODEL_SRC, dataModelSrcVal);
            }
            String bizModelSrcIdVal = this.getPageCache().get(buildCacheKey(taskId, BIZ_MODEL_SRC_ID));
            if(bizModelSrcIdVal != null) {
                taskInfo.set(BIZ_MODEL_SRC_ID, bizModelSrcIdVal);
            }
            
        }
        // The target link is always reset to the self link, whether or not any cached target value
        // exists.
        if(EPDMETLTaskHelper.isMultiDsTarget(taskInfo)) {
            taskInfo.set(LINK_TAR, EPDMConstant.getSelfLink(true));
            String modelTarVal = this.getPageCache().get(buildCacheKey(taskId, MODEL_TAR));
            if (modelTarVal != null) {
                taskInfo.set(MODEL_TAR, modelTarVal);
            }
            String dataModelTarVal = this.getPageCache().get(buildCacheKey(taskId, DATA_MODEL_TAR));
            if(dataModelTarVal != null) {
                taskInfo.set(DATA_MODEL_TAR, dataModelTarVal);
            }
            String bizModelTarIdVal = this.getPageCache().get(buildCacheKey(taskId, BIZ_MODEL_TAR_ID));
            if(bizModelTarIdVal != null) {
                taskInfo.set(BIZ_MODEL_TAR_ID, bizModelTarIdVal);
            }
            //拓展外部模型
            String extModelTarVal = this.getPageCache().get(buildCacheKey(taskId, EXT_MODEL_TAR));
            if(extModelTarVal != null) {
                taskInfo.set(EXT_MODEL_TAR, extModelTarVal);
            }
            
        }
        // This block runs last, so for EMR relation tasks it overrides the data model values set
        // above. The cached data model id is mapped to its resource main id, and an id missing
        // from the map sets the field to null.
        if(isEmrRelation(taskInfo)) {
            String dataModelSrcVal = this.getPageCache().get(buildCacheKey(taskId, DATA_MODEL_SRC));
            if(dataModelSrcVal != null) {
                Map<Long, Long> idMap = DataModelPresetHelper.getDataModelResMainIdMap(Lists.newArrayList(D.l(dataModelSrcVal)));
                taskInfo.set(DATA_MODEL_SRC, idMap.get(D.l(dataModelSrcVal)));
            }
            String dataModelTarVal = this.getPageCache().get(buildCacheKey(taskId, DATA_MODEL_TAR));
            if(dataModelTarVal != null) {
                Map<Long, Long> idMap = DataModelPresetHelper.getDataModelResMainIdMap(Lists.newArrayList(D.l(dataModelTarVal)));
                taskInfo.set(DATA_MODEL_TAR, idMap.get(D.l(dataModelTarVal)));
            }
        }
    }

    private boolean isEmrRelation(DynamicObject taskInfo) {
        String showBizModelNum = taskInfo.getString("show_srcmodel");
        if(StringUtils.isNotBlank(showBizModelNum)) {
            // Unlike getBizModelNumArr, a value without exactly six parts returns false here
            // instead of raising an error.
            String[] modelArray = showBizModelNum.split(",");
            if(modelArray.length != 6) {
                return false;
            }
            return "EMR_REL".equals(modelArray[0]) || "EMR_REL".equals(modelArray[3]);
        }
        return false;
        
    }


}
