/*
 * Static helpers behind the ETL task form. They classify a task by its source and target type
 * fields, show, hide or disable form controls, and refill entry grids from stored data models and
 * multi-datasets. They also build query filters for F7 pickers and turn dialog return data into
 * stored field values. The type predicates take Object, so the same test works on a form model and
 * on a loaded task. Runs start from openEtlCollectionPage; its dialog returns to
 * etlCollectionPageBack or collectionPageBack, which start the tasks and report the outcome.
 * Member pickers send their close event back to the calling plugin through MemberF7Back.
 */
package kd.epm.epdm.business.etl.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.model.bean.AbstractBizModelBean;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.enums.BizObjectEnum;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.enums.ISImpModeEnum;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.etl.EtlRunningConfigService;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.business.etl.exception.EtlRunException;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.business.fieldrange.DimF7Param;
import kd.epm.epdm.business.fieldrange.Item;
import kd.epm.epdm.business.fieldrange.MemberRange;
import kd.epm.epdm.common.enums.CompareTypeEnum;
import kd.epm.epdm.common.enums.ETLSourceTypeEnum;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.common.enums.ETLTargetTypeEnum;
import kd.epm.epdm.common.util.IDataModelUtils;
import kd.sdk.epm.epbs.f7.member.IMemberRange;

/**
 * ETL task helper.
 */
public class EPDMETLTaskHelper {

    /**
     * @return combo items of the apps: value = app number, caption = app name
     */
    public static List<ComboItem> initAppComboItem(List<AppTypeEnum> apps) {
        // The list is presized to the app count and keeps the order of apps; an empty list gives
        // no items, and a null list throws at size().
        List<ComboItem> items = new ArrayList<>(apps.size());
        for (AppTypeEnum app : apps) {
            items.add(new ComboItem(new LocaleString(app.getName()), app.getAppNum()));
        }
        return items;
    }

    /** System columns of a target table that are never mapped. */
    public static final Collection<String> tarIgnoreFields =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("fid", "fcreatetime", "fmodifytime")));

    /**
     * Resource bundle used by every localized message loaded in this class.
     */
    private static final String BUNDLE = "epm-epml-formplugin";

    /**
     * Reads a field from either a form model or a data object; getSrc, getTarget and the
     * bizobject, apptar and appsrc checks all go through it.
     */
    private static String val(Object obj, String key) {
        return D.s(IDataModelUtils.getObjectValue(obj, key));
    }

    public static String getSrc(Object obj) {
        return val(obj, "sourcetype");
    }

    public static String getTarget(Object obj) {
        return val(obj, "tartype");
    }

    public static boolean isMultiDsSrc(Object obj) {
        // equals is called on the enum's number, so an unset or unmatched source type yields false
        // rather than throwing.
        return ETLSourceTypeEnum.MULTIDS.getNumber().equals(getSrc(obj));
    }

    public static boolean isNewEntitySrc(Object obj) {
        return ETLSourceTypeEnum.ENTITY.getNumber().equals(getSrc(obj));
    }

    public static boolean isEntitySrc(Object obj) {
        // Same test as isNewEntitySrc.
        return isNewEntitySrc(obj);
    }

    public static boolean isWebAPISrc(Object obj) {
        return ETLSourceTypeEnum.WEBAPI.getNumber().equals(getSrc(obj));
    }

    public static boolean srcIsOtherDataCenter(Object obj) {
        // The otherdc flag counts only on a multi-dataset source; on any other source type this
        // returns false whatever the flag holds.
        return isMultiDsSrc(obj) && D.x(IDataModelUtils.getObjectValue(obj, "otherdc"));
    }

    public static boolean isMultiDsOrExtSrc(Object obj) {
        return isMultiDsSrc(obj) || srcIsOtherDataCenter(obj);
    }

    public static boolean isMultiDsTarget(Object obj) {
        return ETLTargetTypeEnum.MULTIDS.getNumber().equals(getTarget(obj));
    }

    public static boolean isEntriesTarget(Object obj) {
        return ETLTargetTypeEnum.ENTRIES.getNumber().equals(getTarget(obj));
    }

    public static boolean isBcmExtTarget(Object obj) {
        return ETLTargetTypeEnum.BCMEXT.getNumber().equals(getTarget(obj));
    }

    /** Entity source collecting one of the general-ledger / asset business objects. */
    public static boolean isBizObjectSrc(DynamicObject task) {
        // Requires a non-empty bizobject that is not the bill-entity value; a bill-entity source
        // is instead handled by isEntitySearchAndNeedAddScript, so the two never both hold.
        String biz = val(task, "bizobject");
        return isNewEntitySrc(task) && !biz.isEmpty() && !BizObjectEnum.BILL_ENTITY.getValue().equals(biz);
    }

    /** Entity source on a bill entity: its query script is built from the result fields. */
    public static boolean isEntitySearchAndNeedAddScript(DynamicObject task) {
        return isNewEntitySrc(task) && BizObjectEnum.BILL_ENTITY.getValue().equals(val(task, "bizobject"));
    }

    public static boolean hasMemberMap(Object task) {
        // Checks the main mapping entry with column membermap, then the middle-to-target entry
        // with column mid2_membermap; the first row with a non-null member map returns true.
        for (String entry : new String[] { "mapping_entries", "mid_to_tar" }) {
            Object rows = IDataModelUtils.getObjectValue(task, entry);
            // An entry that is missing or not a collection is skipped rather than failing.
            if (rows instanceof DynamicObjectCollection) {
                String col = "mid_to_tar".equals(entry) ? "mid2_membermap" : "membermap";
                for (DynamicObject row : (DynamicObjectCollection) rows) {
                    // The containsKey guard skips row types that lack the column, so get is never
                    // asked for an unknown property.
                    if (row.getDataEntityType().getProperties().containsKey(col) && row.get(col) != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isEmr(String appNumber) {
        // Case-insensitive match of the app number against EMR.
        return AppTypeEnum.EMR.getAppNum().equalsIgnoreCase(D.s(appNumber));
    }

    public static boolean isEmr(IDataModel model, String field) {
        return isEmr(D.s(model.getValue(field)));
    }

    public static boolean isBgmd(IDataModel model, String field) {
        return isBgmd(D.s(model.getValue(field)));
    }

    public static boolean isBcm(IDataModel model, String field) {
        return AppTypeEnum.CM.getAppNum().equalsIgnoreCase(D.s(model.getValue(field)));
    }

    /** A data-model target of the EMR app (its relation tables). */
    public static boolean isEmrRelationTarget(DynamicObject dataEntity) {
        // An EMR app in apptar while the target is not a multi-dataset, which is the data-model
        // target case.
        return isEmr(val(dataEntity, "apptar")) && !isMultiDsTarget(dataEntity);
    }

    /** The link of the platform's own database. */
    public static DynamicObject getSelfDbLink() {
        return EPDMConstant.getSelfLink(false);
    }

    public static boolean isSelf(DynamicObject link) {
        DynamicObject self = getSelfDbLink();
        // Matches by id only; false when either link is null or no self link is configured.
        return self != null && link != null && self.getLong("id") == link.getLong("id");
    }

    /** A link to an OLAP (multi-dimensional) database. */
    public static boolean isMultiDbLink(DynamicObject link) {
        if (link == null) {
            return false;
        }
        // Only the id of the passed link is used; database_type is read from a fresh query, and a
        // missing row gives false.
        DynamicObject full = QueryServiceHelper.queryOne("isc_database_link", "id,database_type",
                new QFilter[] { new QFilter("id", "=", link.getLong("id")) });
        return full != null && "KD_OLAP".equals(full.getString("database_type"));
    }

    public static void scriptSearchCheck(DynamicObject task) {
        // Validators below throw KDBizException with a localized message when the entry they need
        // is empty; a non-empty entry passes silently.
        if (task.getDynamicObjectCollection("result_fields").isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("来源：取数字段不能为空。", "EtlValidityUtil_9", BUNDLE));
        }
    }

    public static void deployBizObjectSrc(DynamicObject task) {
        if (task.getDynamicObjectCollection("filters").isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("来源：业务对象取数需要配置过滤条件。",
                    "EPDMETLTaskHelper_1", BUNDLE));
        }
    }

    public static void deployMultiDbLink(DynamicObject task) {
        // A multi-dimensional database link gets the same check as a multi-dataset source:
        // api_result must have rows.
        deployMultiDsSrc(task);
    }

    public static void deployMultiDsSrc(DynamicObject task) {
        if (task.getDynamicObjectCollection("api_result").isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("来源：多维数据集维度信息不能为空。",
                    "EPDMETLTaskHelper_2", BUNDLE));
        }
    }

    public static void deployMultiDsTarget(DynamicObject task) {
        if (task.getDynamicObjectCollection("tar_fields").isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("目标：维度信息不能为空。", "EPDMETLTaskHelper_3", BUNDLE));
        }
    }

    /** The task's target data model with its resource type (type.number). */
    public static DynamicObject getTargetDataModel(DynamicObject task) {
        DynamicObject tar = task.getDynamicObject("datamodetar");
        // Fails before querying when no target data model is chosen; the query itself returns null
        // if that id no longer exists.
        if (tar == null) {
            throw new KDBizException(ResManager.loadKDString("目标：数据模型不能为空。", "EtlValidityUtil_11", BUNDLE));
        }
        return QueryServiceHelper.queryOne("epdm_dm", "id,number,type.number",
                new QFilter[] { new QFilter("id", "=", tar.getLong("id")) });
    }

    public static void multiDsVisible(IFormView view, IDataModel model, boolean isSrc) {
        // On the source side, the app, model and other-data-center fields show only for
        // multi-dataset sources, and the business model picker shows only when appsrc is BGMD.
        if (isSrc) {
            boolean multi = isMultiDsSrc(model);
            view.setVisible(multi, "appsrc", "modelsrc", "otherdc");
            view.setVisible(multi && isBgmd(model, "appsrc"), "bizmodelsrc_basedata");
        } else {
            // On the target side, BCM extension targets count as multi-dimensional too; the
            // business model picker follows BGMD and the extension model picker follows BCM.
            boolean multi = isMultiDsTarget(model) || isBcmExtTarget(model);
            view.setVisible(multi, "apptar", "modeltar", "multids");
            view.setVisible(multi && isBgmd(model, "apptar"), "bizmodeltar_basedata");
            view.setVisible(multi && isBcm(model, "apptar"), "extmodeltar_basedata");
        }
    }

    /** The import mode applies to multi-dimensional apps only. */
    public static void importmodeVisible(IFormView view, String app) {
        // Only a null or empty app hides importmode.
        view.setVisible(app != null && !app.isEmpty(), "importmode");
    }

    /** Default measure fields apply to multi-dimensional targets. */
    public static void srcDefaultSettingVisible(IFormView view, IDataModel model) {
        view.setVisible(isMultiDsTarget(model), "defaultmeasure", "defaultmeatext");
    }

    public static void updateBizModelId(IDataModel model, String dataModelIdField, String bizModelIdField) {
        Object id = model.getValue(dataModelIdField);
        // Writes null when no data model is chosen; otherwise the EMR business model of that data
        // model, which itself may be null.
        model.setValue(bizModelIdField, id == null ? null : getEmrBizModelId(D.l(id)));
    }

    /**
     * Fills the dimensions of the chosen multi-dataset (epdm_dsmulti rows) into tar_fields (target) or
     * api_result (source).
     */
    public static void syncDim(IFormView view, IDataModel model, boolean isSrc) {
        DynamicObject ds = (DynamicObject) model.getValue(isSrc ? "multidssrc" : "multids");
        String entry = isSrc ? "api_result" : "tar_fields";
        // The entry is cleared first, so choosing another dataset never leaves stale rows; with no
        // dataset chosen it stays empty.
        model.deleteEntryData(entry);
        if (ds != null) {
            // Loads the dataset by id to read its entryentity rows of dimnumber, dimname and
            // mddimtype.
            DynamicObject full = BusinessDataServiceHelper.loadSingle(ds.getLong("id"), "epdm_dsmulti");
            for (DynamicObject dim : full.getDynamicObjectCollection("entryentity")) {
                int row = model.createNewEntryRow(entry);
                // Every dimension becomes one row typed string; only target rows copy mddimtype,
                // which getTarFieldDimType later reads for the mapped type.
                if (isSrc) {
                    model.setValue("result_field_name", dim.getString("dimnumber"), row);
                    model.setValue("result_field_label", dim.getString("dimname"), row);
                    model.setValue("result_data_type", "string", row);
                } else {
                    model.setValue("field_name_tar", dim.getString("dimnumber"), row);
                    model.setValue("field_label_tar", dim.getString("dimname"), row);
                    model.setValue("data_type_tar", "string", row);
                    model.setValue("mddimtype", dim.getString("mddimtype"), row);
                }
            }
        }
        // Refreshes the grid so the rebuilt rows appear on the form.
        view.updateView(entry);
    }

    /** Refills tar_fields of an entries target from its data model. */
    public static void syncEntriesFields(IFormView view, IDataModel model) {
        // Cleared before reading, so with no target data model tar_fields ends empty.
        model.deleteEntryData("tar_fields");
        DynamicObject tar = (DynamicObject) model.getValue("datamodetar");
        if (tar != null) {
            for (Object o : DataModelServiceHelper.get().getDataModelFields(tar.getPkValue())) {
                JSONObject f = (JSONObject) o;
                int row = model.createNewEntryRow("tar_fields");
                model.setValue("field_name_tar", f.getString("field"), row);
                model.setValue("field_label_tar", f.getString("label"), row);
                model.setValue("data_type_tar", f.getString("data_type"), row);
                // Only a JSON Boolean true marks the field required; a missing value or the string
                // "true" gives false.
                model.setValue("is_required", Boolean.TRUE.equals(f.get("is_required")), row);
            }
        }
        view.updateView("tar_fields");
    }

    /** Adds one api_param row per source dimension not yet listed. */
    public static void addMultiDsSrcParams(IFormView view, IDataModel model) {
        // The set starts with the numbers already in api_param; Set.add returns false on a repeat,
        // so each dimension is added once. Example: api_param has A and api_result has A and B, so
        // only B gets a new row.
        Set<String> have = new HashSet<>(IDataModelUtils.getEntryColValueList(model, "api_param", "param_field_name"));
        for (DynamicObject dim : model.getEntryEntity("api_result")) {
            String number = dim.getString("result_field_name");
            if (have.add(number)) {
                int row = model.createNewEntryRow("api_param");
                model.setValue("param_field_name", number, row);
                model.setValue("param_field_label", dim.getString("result_field_label"), row);
            }
        }
        view.updateView("api_param");
    }

    /** Opens the data preview of the task. */
    public static void viewData(AbstractFormPlugin form, IFormView view, IDataModel model) {
        Map<String, Object> params = new HashMap<>(4);
        // The preview gets the task id and current step; its close event returns under action id
        // "viewdata".
        params.put("taskId", model.getValue("id"));
        params.put("step", model.getValue("optstep"));
        FormOpener.showForm(form, "epdm_etl_data_view", ResManager.loadKDString("数据预览", "EPDMETLTaskHelper_4",
                BUNDLE), params, "viewdata");
    }

    /** Target field -> dimension type (mddimtype) of tar_fields. */
    public static Map<String, String> getTarFieldDimType(IDataModel model) {
        Map<String, String> map = new HashMap<>(16);
        for (DynamicObject row : model.getEntryEntity("tar_fields")) {
            // A later row with the same field name overwrites the earlier one.
            map.put(row.getString("field_name_tar"), row.getString("mddimtype"));
        }
        return map;
    }

    /**
     * Mapped type of a mapping row: measure dimension, combined sources, target default (fixed value only)
     * or simple.
     */
    public static void changeMappedTypeOneRow(DynamicObject row, Map<String, String> dimTypes, String prefix) {
        if (row == null) {
            return;
        }
        String type = row.getString(prefix + "mappedtype");
        // Rows typed SPECIAL keep their type untouched.
        if (DimMappTypeEnum.SPECIAL.getCode().equals(type)) {
            return;
        }
        String src = D.s(row.get(prefix + "src_column"));
        String fixed = D.s(row.get(prefix + "fixed_value"));
        String tar = D.s(row.get(prefix + "tar_column"));
        // The order decides. A target whose dimension type is "3" becomes MEASURE even when src is
        // combined. Otherwise a comma in src, e.g. "a,b", gives COMBO. Otherwise an empty src with
        // a fixed value gives TARGET_DEFAULT. Everything else, including empty src and empty fixed
        // value, is SIMPLE.
        if ("3".equals(dimTypes.get(tar))) {
            type = DimMappTypeEnum.MEASURE.getCode();
        } else if (src.contains(",")) {
            type = DimMappTypeEnum.COMBO.getCode();
        } else if (src.isEmpty() && !fixed.isEmpty()) {
            type = DimMappTypeEnum.TARGET_DEFAULT.getCode();
        } else {
            type = DimMappTypeEnum.SIMPLE.getCode();
        }
        // prefix selects the plain or mid2_ columns, so one routine serves both mapping views.
        row.set(prefix + "mappedtype", type);
    }

    /** Recomputes the mapped type of one mapping row, or of all rows when row is -1. */
    public static void changeMappedType(IFormView view, IDataModel model, int row) {
        // The entry name and column prefix follow the view EtlMappingHelper reports; the dimension
        // types are built once for all rows.
        String entry = EtlMappingHelper.getTarMappingEntriesName(model);
        String prefix = EtlMappingHelper.isChangeMidView(model) ? "mid2_" : "";
        Map<String, String> dimTypes = getTarFieldDimType(model);
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        for (int i = 0; i < rows.size(); i++) {
            // Any negative row updates every row; an index past the end updates none.
            if (row < 0 || row == i) {
                changeMappedTypeOneRow(rows.get(i), dimTypes, prefix);
            }
        }
        view.updateView(entry);
    }

    /** On a multi-dimensional target the target column of the mapping rows is fixed. */
    public static void enableTarColumn(IFormView view, IDataModel model) {
        // Applies only to multi-dataset targets.
        if (!isMultiDsTarget(model)) {
            return;
        }
        String entry = EtlMappingHelper.getTarMappingEntriesName(model);
        String col = EtlMappingHelper.getTarMappingField(model, "tar_column");
        int size = model.getEntryEntity(entry).size();
        for (int i = 0; i < size; i++) {
            // Disables the cell row by row for the rows present now; rows created afterwards are
            // not touched here.
            view.setEnable(false, i, col);
        }
    }

    /** Clears the variable binding of a filter row. */
    public static void cleanVarString(DynamicObject row) {
        // Only a fixed value containing a "<%" marker, as built by getMultiVarString, is cleared;
        // a plain literal value is kept.
        if (D.s(row.get("filter_value_fixed")).contains("<%")) {
            row.set("filter_value_fixed", "");
        }
        Object vars = row.get("vars_basedata");
        // The variable collection is emptied in place when present.
        if (vars instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) vars).clear();
        }
    }

    /** A filter row takes variables only while its dynamic-parameter switch is on. */
    public static Optional<String> checkFilterByIsVar(IFormView view, DynamicObject filterRow) {
        // A null row counts as the switch being off.
        if (filterRow == null || !D.x(filterRow.get("isvar"))) {
            String msg = ResManager.loadKDString("请先开启动态参数。", "EPDMETLTaskHelper_5", BUNDLE);
            // Shows the tip and also returns the message; an empty Optional tells the caller to go
            // on.
            view.showTipNotification(msg);
            return Optional.of(msg);
        }
        return Optional.empty();
    }

    /** "<%number%>" markers of the chosen task variables, comma-joined. */
    public static String getMultiVarString(List<Object> pkList) {
        StringJoiner joiner = new StringJoiner(",");
        // A null or empty list gives an empty string without querying. Example: variables numbered
        // v1 and v2 give "<%v1%>,<%v2%>", in the order the query returns them.
        if (pkList != null && !pkList.isEmpty()) {
            for (DynamicObject var : QueryServiceHelper.query("epdm_etl_task_var", "id,number",
                    new QFilter[] { new QFilter("id", "in", pkList) })) {
                joiner.add("<%" + var.getString("number") + "%>");
            }
        }
        return joiner.toString();
    }

    public static boolean checkModelsrc(IFormView view, BeforeF7SelectEvent event) {
        return checkModelsrc(view, event, "modelsrc");
    }

    /** The model field must be chosen before its business models or data models. */
    public static boolean checkModelsrc(IFormView view, BeforeF7SelectEvent event, String field) {
        // When the field is empty, the F7 open is cancelled through the event and false is
        // returned; the caller uses the return to stop its own handling.
        if (view.getModel().getValue(field) == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择模型。", "EPDMETLTaskHelper_6", BUNDLE));
            event.setCancel(true);
            return false;
        }
        return true;
    }

    public static boolean checkbizmodelsrcBasedata(IFormView view, BeforeF7SelectEvent event) {
        // Same guard for the business model field: cancels the F7 and returns false when none is
        // chosen.
        if (view.getModel().getValue("bizmodelsrc_basedata") == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择业务模型。", "EPDMETLTaskHelper_7", BUNDLE));
            event.setCancel(true);
            return false;
        }
        return true;
    }

    /** Data models of the chosen EPM model (F7 of datamodesrc / datamodetar): their bizext names the model. */
    public static QFilter getModelQFilter(IDataModel model, String appField, String modelIdField) {
        Long modelId = D.l(model.getValue(modelIdField));
        // Keeps the data models whose parsed bizext has this model id.
        return new QFilter("id", "in", mdDataModelIds(md -> modelId.equals(md.getModelId())));
    }

    /** Data models of another data center: multi-dimensional data models of the chosen app. */
    public static QFilter getDataModelQFilterOtherCenter(IDataModel model) {
        String app = D.s(model.getValue("appsrc"));
        // Keeps the data models whose parsed bizext names the chosen app, compared without case.
        return new QFilter("id", "in", mdDataModelIds(md -> app.equalsIgnoreCase(md.getApp())));
    }

    private static List<Long> mdDataModelIds(Predicate<MDModel> test) {
        List<Long> ids = new ArrayList<>();
        // Queries every epdm_dm row with no filter and tests each in memory, so the cost grows
        // with the number of data models.
        for (DynamicObject dm : QueryServiceHelper.query("epdm_dm", "id,bizext", new QFilter[0])) {
            MDModel md = DataModelServiceHelper.get().toMDModel(dm.getString("bizext"));
            // Rows whose bizext does not parse to a model are skipped.
            if (md != null && test.test(md)) {
                ids.add(dm.getLong("id"));
            }
        }
        return ids;
    }

    public static String getMidTableFieldName(long taskId, String column) {
        // Dots become underscores, e.g. "org.number" gives "org_number"; null stays null.
        return column == null ? null : column.replace('.', '_');
    }

    public static String getMidTableFieldNameLowerCase(long taskId, String column) {
        String name = getMidTableFieldName(taskId, column);
        // Locale.ROOT keeps lower-casing the same whatever the server locale is.
        return name == null ? null : name.toLowerCase(Locale.ROOT);
    }

    /** Opens the member F7 of a dimension of an EPM model. */
    public static void openDimMemberF7(AbstractFormPlugin form, DimF7Param param) {
        Map<String, Object> params = new HashMap<>(8);
        // Model, business model, dimension, app and the multi-select and f8 flags go to the F7 as
        // custom params.
        params.put("modelId", param.getModelId());
        params.put("bizModelId", param.getBizModelId());
        params.put("dimNumber", param.getDimNumber());
        params.put("appNumber", param.getAppNumber());
        params.put("mulSelect", param.isMulSelect());
        params.put("f8", param.isF8());
        ListShowParameter p = new ListShowParameter();
        p.setFormId("epm_dimmember_f7");
        p.setCaption(param.getCaption());
        params.forEach(p::setCustomParam);
        p.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback is a MemberF7Back that wraps the caller, so the caller's
        // closedCallBack receives MemberRange objects under its own key instead of raw rows.
        p.setCloseCallBack(new CloseCallBack(new MemberF7Back(form, param.isMulSelect()),
                param.getCloseCallBackKey()));
        form.getView().showForm(p);
    }

    /** Hands the members picked in the member F7 to the caller as MemberRange (a list when several may be picked). */
    private static final class MemberF7Back extends AbstractFormPlugin {
        /**
         * The plugin that receives the converted event.
         */
        private final AbstractFormPlugin form;
        /**
         * Decides whether the caller gets the whole list or only the first range.
         */
        private final boolean mulSelect;

        MemberF7Back(AbstractFormPlugin form, boolean mulSelect) {
            this.form = form;
            this.mulSelect = mulSelect;
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            Object data = e.getReturnData();
            List<MemberRange> ranges = new ArrayList<>();
            // List-page rows convert with scope fixed at 10, while IMemberRange items keep their
            // own scope; any other return type leaves the list empty.
            if (data instanceof ListSelectedRowCollection) {
                for (ListSelectedRow row
                        : (ListSelectedRowCollection) data) {
                    ranges.add(range(D.l(row.getPrimaryKeyValue()), row.getNumber(), row.getName(), 10));
                }
            } else if (data instanceof List) {
                for (Object o : (List<?>) data) {
                    IMemberRange m = (IMemberRange) o;
                    ranges.add(range(m.getMemberId(), m.getMemberNumber(), m.getMemberName(), m.getScope()));
                }
            }
            // Null data (dialog closed without choice) stays null. Multi-select hands the list,
            // even if empty; single-select hands the first range or null. Example: two rows picked
            // in single-select mode pass only the first.
            Object back = data == null ? null : mulSelect ? ranges : ranges.isEmpty() ? null : ranges.get(0);
            // Re-dispatched with the original source and action id, so the caller matches it as
            // its own callback.
            form.closedCallBack(new ClosedCallBackEvent(e.getSource(), e.getActionId(), back));
        }

        private static MemberRange range(Long id, String number, String name, int scope) {
            MemberRange r = new MemberRange();
            r.setMemberId(id);
            r.setMemberNumber(number);
            r.setMemberName(name);
            r.setScope(scope);
            return r;
        }
    }

    /** Opens the clear-range page of the target app; the callback is clearrange_<app>. */
    public static void openClearDataPage(IFormView view, AbstractFormPlugin form) {
        IDataModel model = view.getModel();
        // The app is lower-cased for both the parameter and the callback key; app "XY" gives
        // action id "clearrange_xy".
        String app = D.s(model.getValue("apptar")).toLowerCase(Locale.ROOT);
        Map<String, Object> params = new HashMap<>(8);
        params.put("app", app);
        params.put("modelId", IDataModelUtils.getModelValue("modeltar", model, "id"));
        params.put("bizModelId", model.getValue("bizmodeltarid"));
        params.put("rangeValue", model.getValue("clearrangevalue"));
        FormOpener.showForm(form, "epdm_cleardata_range", ResManager.loadKDString("清数范围", "EPDMETLTaskHelper_8",
                BUNDLE), params, "clearrange_" + app);
    }

    /** Stores a chosen dimension range (Item list JSON) as the clear range of the target. */
    public static void closedCallBackForEbRangeSelect(IFormView view, String rangeJson) {
        // Null means nothing was chosen, and the stored range is left unchanged.
        if (rangeJson == null) {
            return;
        }
        IDataModel model = view.getModel();
        StringJoiner show = new StringJoiner(";");
        // Each item shows its name, or its number when the name is empty; items are joined by ";".
        for (Item item : parseRangeItemList(rangeJson, null, null)) {
            show.add(D.s(item.getName()).isEmpty() ? D.s(item.getNumber()) : item.getName());
        }
        model.setValue("otherdim", show.toString());
        // The raw JSON is stored unchanged, and the joined text goes to otherdim for display.
        model.setValue("clearrangevalue", rangeJson);
    }

    /** Stores the rows of the table clear-range dialog as the clear range of the target. */
    public static void closedCallBackForRangeSelect(IDataModel model, DynamicObjectCollection rows) {
        JSONArray ranges = new JSONArray();
        StringJoiner show = new StringJoiner(" and ");
        // Each dialog row becomes one JSON object, and its display part "name compare value" is
        // joined with " and ".
        for (DynamicObject row : rows) {
            JSONObject r = new JSONObject();
            r.put("id", row.get("id"));
            r.put("field", row.get("field"));
            r.put("name", row.get("name"));
            r.put("dataType", row.get("datatype"));
            r.put("compareType", row.get("comparetype"));
            r.put("value", row.get("value"));
            r.put("paramValue", IDataModelUtils.getObjectValue(row, "params_value"));
            ranges.add(r);
            show.add(D.s(row.get("name")) + " " + D.s(row.get("comparetype")) + " " + D.t(row.get("value"))
                    + D.t(IDataModelUtils.getObjectValue(row, "params_value")));
        }
        // With no rows the stored value is "" rather than "[]".
        model.setValue("clearrangevalue", ranges.isEmpty() ? "" : ranges.toJSONString());
        model.setValue("clearrange", show.toString());
    }

    /** Writes a chosen parameter reference (EtlParamRefBO JSON) into the current params row. */
    public static void closedCallBackRefShow(AbstractFormPlugin form, IDataModel model, Object returnData) {
        // Anything but a JSON string is ignored.
        if (!(returnData instanceof String)) {
            return;
        }
        // Writes into the params row that is current on the form.
        int row = IDataModelUtils.getEntryRowIndex(form, "params");
        JSONObject ref = JSON.parseObject((String) returnData);
        // The display falls back to value when name is absent; for example
        // {"refType":"bd","value":"123"} shows "123".
        String show = ref.getString("name") != null ? ref.getString("name") : ref.getString("value");
        // The raw JSON is kept so it can later be parsed back into the matching EtlParamRefBO
        // subtype.
        model.setValue("param_refdata", returnData, row);
        model.setValue("param_reftype", ref.getString("refType"), row);
        model.setValue("param_refshow", show, row);
    }

    /** Stores the rows of the result filter dialog as the result filter of the task. */
    public static void closedCallBackResultFilterScript(IDataModel model, Object returnData) {
        // Only a JSONObject return is handled; its rows come under the "collection" key.
        if (!(returnData instanceof JSONObject)) {
            return;
        }
        DynamicObjectCollection rows = (DynamicObjectCollection) ((JSONObject) returnData).get("collection");
        JSONArray ranges = new JSONArray();
        StringBuilder show = new StringBuilder();
        // Each row's display text is left bracket, name, compare, value, right bracket and link,
        // separated by spaces; the trailing spaces are trimmed after the loop.
        for (DynamicObject row : rows) {
            JSONObject r = new JSONObject();
            r.put("id", row.get("id"));
            r.put("field", row.get("filter_field"));
            r.put("name", row.get("name"));
            r.put("dataType", row.get("datatype"));
            r.put("compareType", row.get("compare_type"));
            r.put("value", row.get("value"));
            r.put("leftBracket", row.get("left_bracket"));
            r.put("rightBracket", row.get("right_bracket"));
            r.put("link", row.get("link"));
            ranges.add(r);
            show.append(D.s(row.get("left_bracket"))).append(D.s(row.get("name"))).append(' ')
                    .append(D.s(row.get("compare_type"))).append(' ').append(D.s(row.get("value")))
                    .append(D.s(row.get("right_bracket"))).append(' ').append(D.s(row.get("link"))).append(' ');
        }
        model.setValue("result_filter_script", show.toString().trim());
        // With no rows the stored tag is "" rather than "[]".
        model.setValue("result_filter_script_tag", ranges.isEmpty() ? "" : ranges.toJSONString());
    }

    /** The EPM model / business model of a multi-dimensional target, or of a data model's extension. */
    public static MDModel getTarMDModelOnTaskObj(Object task) {
        // For a multi-dataset target the model is built from the modeltar id, bizmodeltarid and
        // apptar; it is null when modeltar is not a loaded object.
        if (isMultiDsTarget(task)) {
            Object model = IDataModelUtils.getObjectValue(task, "modeltar");
            return model instanceof DynamicObject ? new MDModel(((DynamicObject) model).getLong("id"),
                    D.l(IDataModelUtils.getObjectValue(task, "bizmodeltarid")), val(task, "apptar")) : null;
        }
        // For any other target the model comes from the chosen data model's bizext, and is null
        // when no data model is set.
        Object tar = IDataModelUtils.getObjectValue(task, "datamodetar");
        return tar instanceof DynamicObject
                ? DataModelServiceHelper.get().queryDataModelBizExtByPreModel(((DynamicObject) tar).getLong("id"))
                : null;
    }

    /** Parses a dimension range (JSON list of items with number, name, valList). */
    public static List<Item> parseRangeItemList(String rangeJson, AbstractBizModelBean bizModel, String app) {
        List<Item> items = new ArrayList<>();
        // A null or blank string gives an empty list, never null.
        if (rangeJson == null || rangeJson.trim().isEmpty()) {
            return items;
        }
        for (Object o : JSON.parseArray(rangeJson)) {
            // Non-object entries are skipped.
            if (o instanceof JSONObject) {
                JSONObject j = (JSONObject) o;
                Item item = new Item(j.getString("number"), j.getString("name"));
                JSONArray vals = j.getJSONArray("valList");
                // valList stays unset on an item whose JSON has none or an empty one. Each value
                // must be a JSON object; any other type throws ClassCastException.
                if (vals != null && !vals.isEmpty()) {
                    item.setValList(new ArrayList<>());
                    for (Object v : vals) {
                        item.getValList().add(((JSONObject) v).toJavaObject(MemberRange.class));
                    }
                }
                items.add(item);
            }
        }
        return items;
    }

    /** Ids of the scope expressions of a business model; none are kept here. */
    public static Set<Long> getScopeExpressIds(Long modelId, Long bizModelId) {
        // Always returns a new, empty, mutable set.
        return new HashSet<>();
    }

    public static boolean isBgmd(String app) {
        return AppTypeEnum.BGMD.getAppNum().equalsIgnoreCase(D.s(app));
    }

    /** The business model of the app (EMR: emr_bizmodel, else eb_businessmodel) with id, number and name. */
    public static DynamicObject qryBizModelById(Long id, String app) {
        // EMR apps read emr_bizmodel and all others eb_businessmodel; null when no row has the id.
        return QueryServiceHelper.queryOne(isEmr(app) ? "emr_bizmodel" : "eb_businessmodel", "id,number,name",
                new QFilter[] { new QFilter("id", "=", id) });
    }

    /** The business model of a dimension reference: the chosen one (BGMD) or that of the data model (EMR). */
    public static Long getBizModelId(IDataModel model, String app, String bizModelField, String dataModelField) {
        // EMR derives the business model from the chosen data model; every other app reads the
        // chosen business model field. Both give null when their field is empty.
        if (isEmr(app)) {
            Object dm = IDataModelUtils.getModelValue(dataModelField, model, "id");
            return dm == null ? null : getEmrBizModelId(D.l(dm));
        }
        Object biz = IDataModelUtils.getModelValue(bizModelField, model, "id");
        return biz == null ? null : D.l(biz);
    }

    /** The dimensions (id, number, name) of the EPM model of the show number, in their order. */
    public static ArrayList<HashMap> qryDims(DynamicObject link, String app, String modelShowNumber,
            String bizModelNumber) {
        ArrayList<HashMap> dims = new ArrayList<>();
        // Filtered on the model's show number and ordered by dseq; ids are returned as strings.
        for (DynamicObject dim : QueryServiceHelper.query("epm_dimension", "id,number,name,dseq",
                new QFilter[] { new QFilter("model.shownumber", "=", modelShowNumber) }, "dseq")) {
            HashMap<String, Object> map = new HashMap<>(4);
            map.put("id", dim.getString("id"));
            map.put("number", dim.getString("number"));
            map.put("name", dim.getString("name"));
            dims.add(map);
        }
        return dims;
    }

    public static boolean isMultiDsTar(IDataModel model) {
        return isMultiDsTarget(model);
    }

    /** A data-model source of the EMR app (its relation tables). */
    public static boolean isEmrRelationSrc(DynamicObject dataEntity) {
        // An EMR app in appsrc while the source is not a multi-dataset.
        return isEmr(val(dataEntity, "appsrc")) && !isMultiDsSrc(dataEntity);
    }

    /** A plain table target (type other). */
    public static boolean isTableTarget(IDataModel model) {
        return ETLTargetTypeEnum.OTHER.getNumber().equals(getTarget(model));
    }

    /** Member-mapped or multi-dimensional targets are loaded through a middle table. */
    public static boolean isNeedGenMidTable(IDataModel model) {
        // True for a multi-dataset target, or for any task with a member map in either mapping
        // entry.
        return isMultiDsTarget(model) || hasMemberMap(model);
    }

    /**
     * Starts the tasks chosen in the start dialog (epdm_vouchercollection): its return is the parameter map of
     * one task ({"id": taskId, ...}) or {"multiids": {taskId: {...}}}. Each started run gets a running record.
     */
    @SuppressWarnings("unchecked")
    public static void etlCollectionPageBack(IFormView view, Object returnData, String entityId) {
        // Anything but a Map is ignored.
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, Object> data = (Map<String, Object>) returnData;
        List<Long> taskIds = new ArrayList<>();
        // multiids takes precedence over a single id, and each of its keys is one task.
        if (data.get("multiids") instanceof Map) {
            ((Map<Object, Object>) data.get("multiids")).keySet().forEach(k -> taskIds.add(D.l(k)));
        } else if (data.get("id") != null) {
            taskIds.add(D.l(data.get("id")));
        }
        IscxService iscx = new IscxService();
        List<DynamicObject> runs = new ArrayList<>();
        for (Long taskId : taskIds) {
            // With multiids each task gets its own entry as parameters; otherwise the whole return
            // map is passed. A non-map value is passed as null.
            Object params = data.get("multiids") instanceof Map ? ((Map<?, ?>) data.get("multiids")).get(taskId) : data;
            long streamId = iscx.start(taskId, params instanceof Map ? (Map<?, ?>) params : null);
            // A stream id of zero or less means the task did not start, and it gets no running
            // record.
            if (streamId > 0) {
                DynamicObject run = BusinessDataServiceHelper.newDynamicObject("epdm_etl_running_status");
                run.set("task", taskId);
                run.set("deployid", streamId);
                run.set("status", ETLStatusEnum.Running.getNumber());
                run.set("createtime", new Date());
                run.set("creater", UserUtils.getUserId());
                run.set("modifier", UserUtils.getUserId());
                runs.add(run);
            }
        }
        // If no task started, an error is shown and nothing is saved.
        if (runs.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("启动失败，任务未部署或已禁用。", "EPDMETLTaskHelper_20", BUNDLE));
            return;
        }
        // All running records are saved in one call, and the success message reports how many
        // started.
        SaveServiceHelper.save(runs.toArray(new DynamicObject[0]));
        view.showSuccessNotification(ResManager.loadKDString("启动成功，共%s个任务。", "EPDMETLTaskHelper_21", BUNDLE,
                runs.size()));
    }

    /** Tasks stored here always carry the current version of their collection id: nothing to upgrade. */
    public static void upgradeVcId(Long taskId) {
    }

    /** The stored value-conversion rule of a mapping (epdm_etl_vc_form by number, input, output). */
    public static QFilter getVcUniqueFilter(String vcNumber, String src, String tar) {
        // Number, input and output together identify one value-conversion rule.
        return new QFilter("number", "=", vcNumber).and("input", "=", src).and("output", "=", tar);
    }

    /** The parameters of the tasks, one row per parameter (id, number, name, params.*). */
    public static DynamicObjectCollection getParamsByTaskIds(List<Long> taskIds) {
        // params is an entry, so a task returns one row per parameter, with the task's id, number
        // and name repeated on each.
        return QueryServiceHelper.query("epdm_etl_task", "id,number,name,params.param_number,params.param_name,"
                + "params.param_value,params.param_refdata,params.param_var_basedata,params.param_var_basedata.number,"
                + "params.param_var_basedata.name", new QFilter("id", "in", taskIds).toArray());
    }

    /** The run parameters of a task as maps (number, name, value), each passed to perParam first. */
    public static List<Map<String, Object>> getParamConfigById(Long taskId, Consumer<Object> perParam) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject p : getParamsByTaskIds(Collections.singletonList(taskId))) {
            // Each row becomes a mutable map, so perParam may overwrite entries before the map is
            // added; collectionPageBack uses this to replace value.
            Map<String, Object> item = new HashMap<>(4);
            item.put("number", p.getString("params.param_number"));
            item.put("name", p.getString("params.param_name"));
            item.put("value", p.getString("params.param_value"));
            if (perParam != null) {
                perParam.accept(item);
            }
            list.add(item);
        }
        return list;
    }
    /**
     * Opens the collection dialog (epdm_vouchercollection) on the deployed tasks that load the data model.
     */
    public static void openEtlCollectionPage(IFormPlugin plugin, Long dataModelId, String caption,
            String actionId) {
        // The data model id goes to the dialog as custom param "tartype". The close event returns
        // to plugin under actionId; plugin must be an AbstractFormPlugin for the cast.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epdm_vouchercollection");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCaption(caption);
        p.setCustomParam("tartype", dataModelId);
        p.setCloseCallBack(new CloseCallBack(plugin, actionId));
        ((AbstractFormPlugin) plugin).getView().showForm(p);
    }

    /**
     * Starts the tasks returned by the collection dialog and tells the result; returns it for the log.
     */
    @SuppressWarnings("unchecked")
    public static MultiLangEnumBridge collectionPageBack(IFormView view, Object returnData,
            Object caption) {
        // returnData must be a Map, since the cast throws otherwise; without multiids the whole
        // map is one task keyed by its id.
        Map<String, Object> data = (Map<String, Object>) returnData;
        Map<Object, Object> tasks = data.get("multiids") instanceof Map ? (Map<Object, Object>) data.get("multiids")
                : Collections.singletonMap(data.get("id"), data);
        List<String> ok = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        for (Map.Entry<Object, Object> task : tasks.entrySet()) {
            Long id = D.l(task.getKey());
            Map<String, Object> values = (Map<String, Object>) task.getValue();
            RunningConfig conf = new RunningConfig();
            conf.setTaskId(id);
            // Each stored parameter's value is replaced by the dialog value under the same number;
            // a number absent from the dialog becomes null.
            conf.setParams(conf.listToParams(getParamConfigById(id, item -> ((Map<String, Object>) item)
                    .put("value", values.get(((Map<String, Object>) item).get("number"))))));
            RunningStatus status =
                    new EtlRunningConfigService().setRunningParams(conf);
            DynamicObject row = QueryServiceHelper.queryOne("epdm_etl_task", "number", new QFilter("id", "=", id).toArray());
            // Uses the id as text when the task row is gone; a status code of 200 counts as
            // started, and failures append the status message.
            String number = row == null ? String.valueOf(id) : row.getString("number");
            (status.getCode() == 200 ? ok : failed).add(status.getCode() == 200 ? number : number + " " + status.getMessage());
        }
        // If any task fails, the message lists only the failures, so successes are not named.
        MultiLangEnumBridge msg = failed.isEmpty()
                ? new MultiLangEnumBridge("采集任务启动成功：%s。", "EPDMETLTaskHelper_22", BUNDLE,
                        String.join(",", ok))
                : new MultiLangEnumBridge("采集任务启动失败：%s。", "EPDMETLTaskHelper_23", BUNDLE,
                        String.join(",", failed));
        if (failed.isEmpty()) {
            view.showSuccessNotification(msg.loadKDString());
        } else {
            view.showErrorNotification(msg.loadKDString());
        }
        return msg;
    }

    /** The EMR business model of a data model; null when it has none. */
    public static Long getEmrBizModelId(Long dataModelId) {
        // A null id returns null without a lookup, as does a data model with no bizext.
        MDModel md = dataModelId == null ? null : DataModelServiceHelper.get().queryDataModelBizExt(dataModelId);
        return md == null ? null : md.getBusModelId();
    }

    /** The filter of a data range (field, compare operator name, value; in/not in take comma lists). */
    public static QFilter buildQFilterByDataRange(IDataEntityProperty prop, String field,
            String compare, String value) {
        CompareTypeEnum cp = CompareTypeEnum.get(compare);
        // An unknown compare type or a null field gives null, so the caller can drop that range.
        if (cp == null || field == null) {
            return null;
        }
        // Base-data (complex) properties are compared on their number, e.g. field org becomes
        // org.number.
        String key = prop instanceof DynamicComplexProperty ? field + ".number" : field;
        switch (cp) {
            case IS_NULL:
                return new QFilter(key, "is null", null);
            case IS_NOT_NULL:
                return new QFilter(key, "is not null", null);
            case IN:
            case NOT_IN:
                // in and not in split the value on commas, so "a,b" becomes the list [a, b].
                return new QFilter(key, cp.getName(), Arrays.asList(D.s(value).split(",")));
            case NE:
                return new QFilter(key, "<>", value);
            default:
                // All other operators use the enum's name as the QFilter operator.
                return new QFilter(key, cp.getName(), value);
        }
    }

    /**
     * Warns before running a task without field mapping, or one that replaces target data (replace import).
     */
    public static void checkBeforeRun(DynamicObject task) {
        // The empty-mapping warning is checked before the replace-import warning; each throws, so
        // only the first that applies is raised.
        if (task.getDynamicObjectCollection("mapping_entries").isEmpty()) {
            throw new EtlRunException(ResManager.loadKDString("未配置字段映射，仍要启动吗？",
                    "EPDMETLTaskHelper_25", BUNDLE));
        }
        if (ISImpModeEnum.REPLACEIMPORT.getCode().equals(val(task, "importmode"))) {
            throw new EtlRunException(ResManager.loadKDString(
                    "替换导入将先删除目标中替换范围内的数据。", "EPDMETLTaskHelper_24", BUNDLE));
        }
    }

    /** Opens the trace page of an ETL run: collect task, batch and the traced row (column -> value). */
    public static void datatracePage(IFormView view, String collectTask, String batchNo, Map<String, Object> row) {
        // Opens modally; the collect task, batch number and the row map are passed as they are.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epdm_etl_datatrace");
        p.setCustomParam("collecttask", collectTask);
        p.setCustomParam("batchno", batchNo);
        p.setCustomParam("row", row);
        p.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(p);
    }
}
