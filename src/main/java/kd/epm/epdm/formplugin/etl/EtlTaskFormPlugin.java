/*
 * Drives a four-step wizard form (source, target, cleansing and mapping, launch plan) for editing
 * one data collection task stored in epdm_etl_task. beforeBindData first reads the stored task by
 * id or number, then shows and hides fields and relabels grid headers for the kind of source and
 * target, and fills field labels from the chosen data models. propertyChanged clears whatever
 * depends on a field the user changed. Click and F7 events open selectors whose results return
 * through closedCallBack under an action id. The current step lives in the model field optstep and
 * only activeTab moves it, validating earlier steps. save copies the form onto the reloaded stored
 * task and sets it to ToBeDeployed or Draft; deploy validates again first.
 */
package kd.epm.epdm.formplugin.etl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.misc.Json;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.bean.OpCodeInfo;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.datamodel.helper.ResEditorUtil;
import kd.epm.epdm.business.datamodel.util.EntityUtil;
import kd.epm.epdm.business.di.enums.BizObjectEnum;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.enums.ISImpModeEnum;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.helper.EtlMappingHelper;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;
import kd.epm.epdm.business.fieldrange.Dimension;
import kd.epm.epdm.business.fieldrange.Item;
import kd.epm.epdm.business.fieldrange.MemberRange;
import kd.epm.epdm.business.fieldrange.Range;
import kd.epm.epdm.common.constant.EPDMETLTaskConstant;
import kd.epm.epdm.common.enums.CompareTypeEnum;
import kd.epm.epdm.common.enums.ETLSourceTypeEnum;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.common.enums.ETLTargetTypeEnum;
import kd.epm.epdm.common.enums.form.EpdmDsMultiEnum;
import kd.epm.epdm.common.util.IDataModelUtils;
import kd.epm.epdm.common.util.MetadataUtil;
import kd.epm.epdm.formplugin.etl.operation.EtlTaskOpFactory;
import kd.epm.epdm.formplugin.etl.operation.OperationAgs;
import kd.epm.epdm.formplugin.etl.util.DataFlowTriggerUtil;
import kd.epm.epdm.formplugin.etl.util.DataQueryUtil;
import kd.epm.epdm.formplugin.etl.util.EtlTaskFormUtil;
import kd.epm.epdm.formplugin.etl.util.EtlValidityUtil;

/**
 * Implements the wizard, cell-click, click and F7 listener interfaces so that registerListener can
 * register this one instance on the wizard, the entry grids, the clickable controls and the
 * basedata fields.
 */
public class EtlTaskFormPlugin extends AbstractFormPlugin
        implements WizardStepsListener, CellClickListener, ClickListener, BeforeF7SelectListener {

    /**
     * Only the deploy method writes to this logger, when the deployment throws.
     */
    private static final Log log = LogFactory.getLog(EtlTaskFormPlugin.class);

    /**
     * Serves both as the key of the custom show parameter carrying the task number and as the
     * model field that receives it.
     */
    private static final String INPUT_NUM = "number";

    /**
     * Model field holding the current wizard step, always between 1 and 4 once activeTab has run;
     * beforeClosed stops its changes from counting as business changes.
     */
    private static final String INPUT_OPT_STEP = "optstep";

    private static final String OPT_SAVE = "save";

    private static final String OPT_PRE = "pre";

    private static final String OPT_NEXT = "next";

    private static final String OPT_CHANGE_MAPPING_VIEW = "changeview";

    /**
     * Page cache key, not a model field, for the flag that click writes and changeMidTableView
     * reads and then overwrites.
     */
    private static final String OPT_CHANGE_MIDTABLE_VIEW = "mid_table_view";

    private static final String TAB_ID = "tabap";

    /**
     * When a confirm box with this callback id is answered Yes, confirmCallBack clears the changed
     * flag and closes the view without further prompts.
     */
    private static final String DT_CHANGE_CALLBACK_ID = "contentChange";

    /**
     * Tab page keys in step order; activeTab opens tabKeys[step - 1], so step 1 maps to the first
     * page and step 4 to the last.
     */
    private static final String[] tabKeys = { "tabpageap1", "tabpageap2", "tabpageap3", "tabpageap4" };

    /**
     * Checkbox fields that setDynamicObject stores as false when the form holds an empty value, so
     * the saved task never keeps an empty string for them.
     */
    private static List<String> checkboxFields = Lists.newArrayList("isaggr", "preclear");

    @SuppressWarnings("AlibabaUndefineMagicConstant")
    private static final String[] valueFields =
            { "datamodesrc", "linksrc", "webapi", "query_script", "query_script_tag", "ts_field", "multidssrc",
                    "appsrc", "modelsrc", "bizmodelsrcid", "includecalculated", "excludenull", "excludedefault",
                    "otherdc", "bizobject", "entityobject", "booktype_src", "excludeprofit", "datamodetar", "linktar",
                    "data_action", "batch_size", "multids", "importmode", "specialmapping", "startodefault", "apptar",
                    "modeltar", "bizmodeltarid", "preclear", "clearrange", "clearrangevalue", "otherdim",
                    "default_script", "default_script_tag", "result_filter_script", "result_filter_script_tag",
                    "timeout", "batchscpt", "batchscpt_size", "defaultmeasure", "defaultmeatext", "isaggr",
                    "groupfield", "run_type", "max_threads", "work_area_size", "log_level", "checkpoint",
                    "max_retry_times", "retry_interval", "failed_notice", "success_notice", "schedule",
                    "ischangeview" };

    /**
     * Entry collections that save copies through DataQueryUtil.setEntry; the params entry is
     * deliberately not here because save copies it only after validity has reset the parameters.
     */
    private static final String[] entityFields =
            { "result_fields", "filters", "order_by_fields", "api_param", "api_result", "web_api_depends",
                    "tar_fields", "mapping_entries", "src_to_mid", "mid_to_tar" };

    /**
     * Controls whose click events reach click(); text fields among them open a selector, while
     * srctomidbutton and midtotarbutton switch the mid-table view.
     */
    private static final String[] clickKeys =
            { "filter_column", "filter_value_fixed", "field_name", "field_name_tar", "sort_field", "ts_field",
                    "param_field_name", "tar_column", "src_column", "aggr_fn", "btn_open_default_script",
                    "vc_rule", "default_script", "auto_mapping", "result_filter_script", "schedule",
                    "newbtn_err", "newbtn_ok", "btn_open_query_script",
                    "defaultmeasure", "defaultmeatext", "clearrange", "groupfield", "param_refshow", "otherdim",
                    "fixed_value", "srctomidbutton", "midtotarbutton", "mid_src_column", "mid_tar_column",
                    "mid_aggr_fn", "mid_vc_rule", "mid2_src_column", "mid2_tar_column", "mid2_fixed_value" };

    /**
     * Basedata fields whose F7 selection is routed to beforeF7Select; entityobject is not listed
     * and registerListener registers it on its own.
     */
    private static final String[] baseEditFields =
            { "linksrc", "linktar", "failed_notice", "success_notice", "datamodesrc", "datamodetar", "depence_api",
                    "multids", "membermap", "webapi", "modelsrc", "multidssrc", "modeltar", "bizmodelsrc_basedata",
                    "bizmodeltar_basedata", "extmodeltar_basedata", "vars_basedata", "mid2_membermap" };

    // 其他维度
    private static final String OTHERDIM = "otherdim";


    /**
     * 重写设置自定义实体类型的方法，控制实体类型
     *
     * @param e
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Lets the shared utility decide the entity type the form model is built from, before any
        // data is bound.
        EtlTaskFormUtil.initEntityType(e);
    }

    /**
     * 数据设置，实现界面打开的设置，如动态显隐字段、控件的外观设置
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The task number comes in as a show parameter and is written into the number field
        // further down, whether or not a stored task is found.
        String number = (String)this.getView().getFormShowParameter().getCustomParam(INPUT_NUM);
        String actType = (String)this.getView().getFormShowParameter().getCustomParam("actType");
        // When an id parameter is present it takes precedence over the number for the stored task
        // lookup below.
        Object idParam = this.getView().getFormShowParameter().getCustomParam("id");
        // Marks the form as a copy of another task; only used to reset the view-mode flag.
        Object isCopy = this.getView().getFormShowParameter().getCustomParam("iscopy");

        if (!EPDMETLTaskHelper.isNewEntitySrc(this.getModel()) || !this.isSelfLinkSrc()) {
            // 非业务对象采集或者非自连接采集，清空业务对象
            this.getModel().getDataEntity().set("bizobject", "");
        }

        // basic view
        this.getView().setVisible(OperationStatus.VIEW != this.getView().getFormShowParameter().getStatus(),
                "baritemap", "base_edit_btn", "deploy");
        // The later setVisible call wins, so base_edit_btn is shown only when actType is "edit",
        // even in a non-view status.
        this.getView().setVisible("edit".equals(actType), "base_edit_btn");

        // 部署按钮和上一步按钮默认不可用
        this.getView().setEnable(false, OPT_PRE);
        this.getView().setEnable(false, "deploy");
        // Starting at step 1 here means activeTab and the wizard agree on the step even when no
        // stored task is found.
        this.getModel().setValue(INPUT_OPT_STEP, 1);
        this.getModel().setValue(INPUT_NUM, number);
        // 清除范围、结果过滤脚本、切换模式等默认不显示
        this.getView().setVisible(false,
                "clearrange", "flexpanelap7", "result_filter_script", OPT_CHANGE_MAPPING_VIEW, "ts_field");
        //复制的默认关闭平修模式
        if (D.x(isCopy)) {
            // changeMappingView reads this flag further down, so a copy always opens in the normal
            // mapping layout.
            this.getModel().setValue("ischangeview", "0");
        }

        // 初始化来源、目标应用下拉项
        List<ComboItem> srcItems = EPDMETLTaskHelper.initAppComboItem(
                Lists.newArrayList(AppTypeEnum.EMR, AppTypeEnum.CM, AppTypeEnum.RPT, AppTypeEnum.BGMD));
        // The source app list offers four app types including RPT, while the target list below
        // omits RPT, so a report app can only be chosen as a source.
        ComboEdit appSrcControl = (ComboEdit)this.getControl("appsrc");
        appSrcControl.setComboItems(srcItems);
        List<ComboItem> tarItems = EPDMETLTaskHelper.initAppComboItem(
                Lists.newArrayList(AppTypeEnum.EMR, AppTypeEnum.CM, AppTypeEnum.BGMD));
        ComboEdit appTarControl = (ComboEdit)this.getControl("apptar");
        appTarControl.setComboItems(tarItems);

        // Looking up by id when it is passed and by number otherwise; with neither, the filter
        // compares number with null and normally finds nothing.
        QFilter filter;
        if (null != idParam) {
            filter = new QFilter("id", "=", idParam);
        } else {
            filter = new QFilter("number", "=", number);
        }
        // Only a few columns are queried; this row steers the layout decisions below and is never
        // bound to the form model.
        DynamicObject update = QueryServiceHelper.queryOne("epdm_etl_task",
                "id,number,sourcetype,tartype,status,datamodetar,linktar,preclear", new QFilter[] { filter });
        // With no stored task the step setup, grid relabelling and target setup are skipped, but
        // the default values and label filling below still run.
        if (null != update) {
            // Deploy is enabled only when the stored status is ToBeDeployed, which save sets after
            // a validation that passes.
            this.getView()
                    .setEnable(ETLStatusEnum.ToBeDeployed.getNumber().equals(update.getString("status")),
                            "deploy");
            this.getModel().setValue("number", update.get("number"));

            // The source business model basedata stays hidden unless multiDsVisible, called in the
            // multi-dataset branch below, changes it.
            this.getView().setVisible(false, "bizmodelsrc_basedata");

            // 目标字段、目标索引、映射设置初始化
            String sourcetype = update.getString("sourcetype");
            this.getModel().setValue("sourcetype", sourcetype);
            // The source branches exclude each other: a script query only renames the two group
            // labels, and only a multi-dimensional dataset source gets the dimension code and name
            // headers on the parameter and result grids.
            if (DataQueryUtil.isScriptQuery(this.getModel())) {
                ((Label)this.getView().getControl("labelap"))
                        .setText(ResManager.loadKDString("连接信息", "EtlTaskFormPlugin_31",
                                "epm-epml-formplugin", new Object[0]));
                ((Label)this.getView().getControl("labelap1"))
                        .setText(ResManager.loadKDString("输出结果", "EtlTaskFormPlugin_32",
                                "epm-epml-formplugin", new Object[0]));
            } else if (EPDMETLTaskHelper.isMultiDsSrc(update)) {
                // The true argument marks the source side; the target branch below calls the same
                // helper with false.
                EPDMETLTaskHelper.multiDsVisible(this.getView(), this.getModel(), true);
                // 修改多维数据集源的提示
                EntryGrid apiParamGrid = (EntryGrid)this.getView().getControl("api_param");
                apiParamGrid.setColumnProperty("param_field_name", "header",
                        new LocaleString(
                                ResManager.loadKDString("维度编码", "EtlTaskFormPlugin_26",
                                        "epm-epml-formplugin", new Object[0])));
                apiParamGrid.setColumnProperty("param_field_label", "header",
                        new LocaleString(
                                ResManager.loadKDString("维度名称", "EtlTaskFormPlugin_27",
                                        "epm-epml-formplugin", new Object[0])));

                EntryGrid apiResultGrid = (EntryGrid)this.getView().getControl("api_result");
                apiResultGrid.setColumnProperty("result_field_name", "header",
                        new LocaleString(
                                ResManager.loadKDString("维度编码", "EtlTaskFormPlugin_26",
                                        "epm-epml-formplugin", new Object[0])));
                apiResultGrid.setColumnProperty("result_field_label", "header",
                        new LocaleString(
                                ResManager.loadKDString("维度名称", "EtlTaskFormPlugin_27",
                                        "epm-epml-formplugin", new Object[0])));

                // For a BGMD source app the stored business model id is copied into the visible
                // basedata field so the F7 shows the current choice.
                if (EPDMETLTaskHelper.isBgmd(this.getModel(), "appsrc")) {
                    this.getModel().setValue("bizmodelsrc_basedata", this.getModel().getValue("bizmodelsrcid"));
                }
            }

            // 平修模式不同
            changeMappingView();

            // Three target cases follow: a multi-dimensional dataset target, an entries target,
            // and otherwise a data model target built by buildTargetWithDataModel.
            if (EPDMETLTaskHelper.isMultiDsTarget(update)) {
                EPDMETLTaskHelper.multiDsVisible(this.getView(), this.getModel(), false);
                // A dataset target takes its link and target fields from the dataset, so both are
                // locked; the app stays editable unless the stored task is a BCM extension target.
                this.getView().setEnable(false, "linktar", "tar_fields");
                // isBcmExtTarget is checked on the stored row, not on the current form values.
                this.getView().setEnable(!EPDMETLTaskHelper.isBcmExtTarget(update), "apptar");

                // 修改多维数据集目标的提示
                Label tarLabel = (Label)this.getView().getControl("tarlabel");
                tarLabel.setText(ResManager.loadKDString("维度信息", "EtlTaskFormPlugin_25",
                        "epm-epml-formplugin", new Object[0]));
                EntryGrid tarGrid = (EntryGrid)this.getView().getControl("tar_fields");
                tarGrid.setColumnProperty("field_name_tar", "header",
                        new LocaleString(
                                ResManager.loadKDString("维度编码", "EtlTaskFormPlugin_26",
                                        "epm-epml-formplugin", new Object[0])));
                tarGrid.setColumnProperty("field_label_tar", "header",
                        new LocaleString(
                                ResManager.loadKDString("维度名称", "EtlTaskFormPlugin_27",
                                        "epm-epml-formplugin", new Object[0])));
                tarGrid.setColumnProperty("data_type_tar", "header",
                        new LocaleString(
                                ResManager.loadKDString("类型", "EtlTaskFormPlugin_28",
                                        "epm-epml-formplugin", new Object[0])));

                // The stored bizmodeltarid is shown in the BGMD basedata field or in the BCM
                // extension basedata field, depending on the target app.
                if (EPDMETLTaskHelper.isBgmd(this.getModel(), "apptar")) {
                    this.getModel().setValue("bizmodeltar_basedata", this.getModel().getValue("bizmodeltarid"));
                } else if (EPDMETLTaskHelper.isBcm(this.getModel(), "apptar")) {
                    this.getModel().setValue("extmodeltar_basedata", this.getModel().getValue("bizmodeltarid"));
                }

                // 修改多维数据集目标的映射字段显示
                EntryGrid mappingGrid = (EntryGrid)this.getView().getControl("mapping_entries");
                mappingGrid.setColumnProperty("tar_column", "header",
                        new LocaleString(
                                ResManager.loadKDString("维度编码", "EtlTaskFormPlugin_26",
                                        "epm-epml-formplugin", new Object[0])));
                mappingGrid.setColumnProperty("tar_desc", "header",
                        new LocaleString(
                                ResManager.loadKDString("维度名称", "EtlTaskFormPlugin_27",
                                        "epm-epml-formplugin", new Object[0])));
                mappingGrid.setColumnProperty("src_column", "header",
                        new LocaleString(
                                ResManager.loadKDString("源字段(维度)", "EtlTaskFormPlugin_29",
                                        "epm-epml-formplugin", new Object[0])));
                mappingGrid.setColumnProperty("src_desc", "header",
                        new LocaleString(
                                ResManager.loadKDString("源字段(维度)描述", "EtlTaskFormPlugin_30",
                                        "epm-epml-formplugin", new Object[0])));
            } else if (EPDMETLTaskHelper.isEntriesTarget(update)) {
                // An entries target only renames the dimension type column of the target grid to a
                // field label header.
                EntryGrid tarGrid = (EntryGrid)this.getView().getControl("tar_fields");
                tarGrid.setColumnProperty("mddimtype", "header",
                        new LocaleString(
                                ResManager.loadKDString("字段标签", "EtlTaskFormPlugin_35",
                                        "epm-epml-formplugin", new Object[0])));
            } else {
                // The clear range field is shown only when the stored task had preclear set;
                // propertyChanged toggles it again later.
                this.getView().setVisible(update.getBoolean("preclear"), "clearrange");
                String tarType = update.getString("tartype");
                buildTargetWithDataModel(update, tarType);
            }

            // Must run after the target type is known, because the dimension type options depend
            // on whether the target is a multi-dimensional dataset.
            initDimTypeComboValues();
            Tab tab = this.getControl(TAB_ID);
            // curr = 1 jumps straight to the first tab and marks wizard index 0 as in process,
            // without validation.
            activeTab(tab, 0, 1);
        }
        // Defaults are applied after the stored values are known, and setDataChanged(false) at the
        // end hides these writes from the dirty check.
        EtlValidityUtil.setDefValue(getModel());

        // Labels for the four source-side grids come from one label mapping loaded by the source
        // data model id; mapping_entries gets its source labels here and its target labels in the
        // next block.
        DynamicObject srcModel = (DynamicObject)this.getModel().getValue("datamodesrc");
        if (srcModel != null) {
            Map<String, String> labelMapping =
                    DataModelServiceHelper.get().getLabelMappingById(srcModel.getLong("id"));
            DataModelServiceHelper.get()
                    .autoFillDataModelLabel(labelMapping, this.getView(), this.getModel(), "result_fields",
                            "field_name", "field_label");
            DataModelServiceHelper.get()
                    .autoFillDataModelLabel(labelMapping, this.getView(), this.getModel(), "filters",
                            "filter_column", "filter_label");
            DataModelServiceHelper.get()
                    .autoFillDataModelLabel(labelMapping, this.getView(), this.getModel(), "order_by_fields",
                            "sort_field", "sort_field_label");
            DataModelServiceHelper.get()
                    .autoFillDataModelLabel(labelMapping, this.getView(), this.getModel(), "mapping_entries",
                            "src_column", "src_desc");
        }
        // The same label filling for the target side: the target field grid and the target columns
        // of mapping_entries.
        DynamicObject tarModel = (DynamicObject)this.getModel().getValue("datamodetar");
        if (tarModel != null) {
            Map<String, String> labelMapping =
                    DataModelServiceHelper.get().getLabelMappingById(tarModel.getLong("id"));
            DataModelServiceHelper.get()
                    .autoFillDataModelLabel(labelMapping, this.getView(), this.getModel(), "tar_fields",
                            "field_name_tar", "field_label_tar");
            DataModelServiceHelper.get()
                    .autoFillDataModelLabel(labelMapping, this.getView(), this.getModel(), "mapping_entries",
                            "tar_column", "tar_desc");
        }

        // Shows or hides the import mode by the current target app code, which may be null when
        // nothing is stored.
        EPDMETLTaskHelper.importmodeVisible(this.getView(), (String)this.getModel().getValue("apptar"));
        // 回填BCM目标的清除数据配置
        changeClearDataConfig4Bcm();

        // 设置目标清洗其他维度和取值是否显示
        dealImportModelChange();

        // 业务对象可视化处理
        displayAutoFill();

        // 判断是否实体采集
        display4Entity(true);

        // 禁用状态下，页签不可编辑，隐藏菜单和部署按钮
        if (ETLStatusEnum.Disabled.getNumber().equals(this.getModel().getValue("usable"))) {
            // Placed after all other visibility setup so that a disabled task always ends with a
            // locked tab and no menu or deploy button.
            this.getView().setEnable(false, TAB_ID);
            this.getView().setVisible(false, "baritemap", "deploy");
        }

        // 默认赋值后，清除一下变化
        this.getModel().setDataChanged(false);
    }

    /**
     * 动态显隐
     *
     * @param isInit 是否是设置初始化的值
     */
    private void display4Entity(boolean isInit) {
        // Only an entity-type source that uses the self connection shows the business object; any
        // other source hides and empties it.
        boolean isNewEntity = EPDMETLTaskHelper.isNewEntitySrc(this.getModel());
        boolean isSelfLink = isNewEntity && this.isSelfLinkSrc();
        boolean cleanBizObject = false;
        if (isNewEntity) {
            if (isSelfLink) {
                // 来源是自连接的业务实体采集，显示业务对象，隐藏数据模型
                this.getView().setVisible(false, "datamodesrc", "basedatapropfield");
                this.getView().setVisible(true, "bizobject");
            } else {
                // 非自连接的实体采集，隐藏业务对象，显示数据模型
                this.getView().setVisible(true, "datamodesrc");
                this.getView().setVisible(true, "basedatapropfield");
                this.getView().setVisible(false, "bizobject");
                this.getModel().setValue("bizobject", "");
                // 业务对象值已清空，标识一下
                cleanBizObject = true;
            }
        } else {
            // 非实体采集，隐藏业务对象
            this.getView().setVisible(false, "bizobject");
            this.getModel().setValue("bizobject", "");
            cleanBizObject = true;
        }
        // During initialisation the business-object layout is always refreshed; after a user
        // change it is refreshed only when bizobject was not emptied here, so the field clearing
        // in display4BizObject does not run from this path after such a reset.
        if (isInit || !cleanBizObject) {
            display4BizObject(isInit);
        }
    }

    /**
     * 来源是否自连接
     */
    private boolean isSelfLinkSrc() {
        // A source link that is not set counts as not self-linked.
        DynamicObject linksrc = (DynamicObject)this.getModel().getValue("linksrc");
        return linksrc != null && EPDMETLTaskHelper.isSelf(linksrc);
    }

    /**
     * 动态显隐
     *
     * @param isInit 是否是设置初始化的值
     */
    private void display4BizObject(boolean isInit) {
        // The entity object selector is shown only for a bill entity business object on a
        // self-linked entity source.
        boolean isEntityObj =
                BizObjectEnum.BILL_ENTITY.getValue().equals(this.getModel().getValue("bizobject"));
        boolean isNewEntity = EPDMETLTaskHelper.isNewEntitySrc(this.getModel());
        boolean isSelfLink = isNewEntity && isSelfLinkSrc();

        // 自连接且为单据实体时，显示实体对象
        this.getView().setVisible(isEntityObj && isSelfLink, "entityobject");
        // 业务对象来源且不是资产价值变动时，才显示账簿类型
        boolean showBookType =
                DataQueryUtil.isBizObjectSrcByValue(this.getModel().getValue("bizobject"))
                        && !BizObjectEnum.FA_ASSET_VALUE_CHANGE.getValue()
                        .equals(this.getModel().getValue("bizobject"));
        this.getView().setVisible(showBookType, "booktype_src");
        boolean showExcludeProfit =
                BizObjectEnum.SUBJECT_BALANCE.getValue().equals(this.getModel().getValue("bizobject"));
        this.getView().setVisible(showExcludeProfit, "excludeprofit");
        display4FiltersGl(this.getModel().getValue("bizobject"));

        // Only on a user change, never at load: the dependent values are cleared so that nothing
        // chosen for the previous business object remains, and the required filter rows are
        // created last because they replace the filter entry that clearSrcFieldEntries has just
        // emptied.
        if (!isInit) {
            this.getModel().setValue("entityobject", null);
            if (!showBookType) {
                this.getModel().setValue("booktype_src", null);
            }
            if (!showExcludeProfit) {
                this.getModel().setValue("excludeprofit", null);
            }
            this.getModel().setValue("datamodesrc", null);
            // 切换业务对象时，清空依赖BOS字段，避免保留之前的选中项
            this.getModel().setValue("ts_field", "");

            clearSrcFieldEntries(); // 切换业务对象时，清空源字段集合
            autoFillRequiredFilterFields();  // 自动填充必填筛选行
        }
    }

    /**
     * 科目余额、账龄分析、现金流量、资产价值变动、总账凭证隐藏筛选括号和筛选链接；
     * 其中除总账凭证外，比较符只有 = 和 所属
     *
     * @param elementValue
     */
    private void display4FiltersGl(Object elementValue) {
        // Five business objects hide the filter brackets and the link column; four of them, every
        // one except the general ledger voucher, allow only = and "in". For a subject balance only
        // EQ and IN remain, while a voucher keeps brackets hidden but every compare type.
        boolean isSubjectBalance = BizObjectEnum.SUBJECT_BALANCE.getValue().equals(elementValue);
        boolean isGeneralAging = BizObjectEnum.GENERAL_AGING.getValue().equals(elementValue);
        boolean isCashFlow = BizObjectEnum.CASH_FLOW.getValue().equals(elementValue);
        boolean isFaAssetValueChange = BizObjectEnum.FA_ASSET_VALUE_CHANGE.getValue().equals(elementValue);
        boolean isGlVoucher = BizObjectEnum.GENERAL_VOUCHER.getValue().equals(elementValue);
        // Any other value, including null or empty, keeps brackets visible and the full compare
        // list.
        boolean hideBrackets = isSubjectBalance || isGeneralAging || isCashFlow || isFaAssetValueChange || isGlVoucher;
        this.getView().setVisible(!hideBrackets, "filter_left_bracket", "filter_right_bracket", "filter_link");
        final ComboEdit compareCombo = this.getView().getControl("filter_compare");
        if (compareCombo != null) {
            final List<CompareTypeEnum> compareTypeEnumList = new ArrayList<>(16);
            // The GL voucher case falls to the else branch and gets every CompareTypeEnum value.
            if (hideBrackets && !isGlVoucher) {
                compareTypeEnumList.add(CompareTypeEnum.EQ);
                compareTypeEnumList.add(CompareTypeEnum.IN);
            } else {
                compareTypeEnumList.addAll(Arrays.asList(CompareTypeEnum.values()));
            }
            final List<ComboItem> allItems = new ArrayList<>(compareTypeEnumList.size());
            for (CompareTypeEnum compareTypeEnum : compareTypeEnumList) {
                // Each option shows the enum's Chinese name and stores the enum's name as its
                // value, the same value that autoFillRequiredFilterFields writes for EQ.
                allItems.add(new ComboItem(new LocaleString(compareTypeEnum.getCnName()), compareTypeEnum.getName()));
            }
            compareCombo.setComboItems(allItems);
        }
    }

    // 切换业务对象时，清空源字段集合
    private void clearSrcFieldEntries() {
        // Clears the six source-side entries, including mapping_entries; the target field entry
        // tar_fields is left as it is.
        getModel().deleteEntryData("result_fields");
        getModel().deleteEntryData("filters");
        getModel().deleteEntryData("order_by_fields");
        getModel().deleteEntryData("mapping_entries");
        getModel().deleteEntryData("api_param");
        getModel().deleteEntryData("api_result");
    }

    /**
     * Each required field definition is a string array where index 0 is the filter column, index 2
     * the label and index 3 the type; index 1 is not read here. With no required fields the
     * existing filter rows are kept.
     */
    private void autoFillRequiredFilterFields() {
        String bizObjectStr = D.s(this.getModel().getValue("bizobject"));
        List<String[]> requiredFields = EtlValidityUtil.resolveRequiredFilterFields(bizObjectStr);
        if (requiredFields.isEmpty()) {
            return;
        }

        // The filter entry is emptied and rebuilt with exactly one row per required field, so rows
        // the user added earlier are removed.
        this.getModel().deleteEntryData("filters");
        this.getModel().batchCreateNewEntryRow("filters", requiredFields.size());

        DynamicObjectCollection filters = this.getModel().getEntryEntity("filters");
        // Bounded by both sizes so a shorter entry never causes an index error; for two
        // definitions, rows 0 and 1 get their columns and the EQ compare.
        for (int row = 0; row < filters.size() && row < requiredFields.size(); row++) {
            String[] fieldDef = requiredFields.get(row);
            DynamicObject rowObj = (DynamicObject) filters.get(row);
            rowObj.set("filter_column", fieldDef[0]);
            rowObj.set("filter_compare", CompareTypeEnum.EQ.getName());
            // Shorter definitions simply leave the label and type of that row empty.
            if (fieldDef.length > 2) {
                rowObj.set("filter_label", fieldDef[2]);
            }
            if (fieldDef.length > 3) {
                rowObj.set("filter_type", fieldDef[3]);
            }
        }

        // Values were set on the row objects directly instead of through the model, so the grid
        // must be redrawn to show them.
        this.getView().updateView("filters");
    }

    /**
     * 初始化操作
     */
    @Override
    public void initialize() {
        // Adds nothing to the base initialisation.
        super.initialize();
    }

    /**
     * 注册监听器。监听事件并注册处理方法
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The wizard reports step clicks through update(StepEvent), which jumps to the clicked
        // step.
        Wizard wizard = this.getControl("wizardap");
        wizard.addWizardStepsListener(this);
        EntryGrid filters = this.getControl("filters");
        EntryGrid result_fields = this.getControl("result_fields");
        EntryGrid order_by_fields = this.getControl("order_by_fields");
        EntryGrid apiResultFields = (EntryGrid)this.getView().getControl("api_result");
        // Four grids report cell clicks to this instance, but cellClick only acts on the
        // enum_values column of the API result grid.
        filters.addCellClickListener(this);
        result_fields.addCellClickListener(this);
        order_by_fields.addCellClickListener(this);
        apiResultFields.addCellClickListener(this);
        // All keys in clickKeys go to click(), where text fields and buttons are told apart by the
        // source type.
        this.addClickListeners(clickKeys);
        // 注册基础资料F7选择
        EpbsControlUtils.addF7SelectListener(this.getView(), this, baseEditFields);
        // 注册实体对象F7选择
        BasedataEdit entityObjectF7 = (BasedataEdit)this.getView().getControl("entityobject");
        // entityobject is not in baseEditFields, so its F7 listener is added here by hand.
        entityObjectF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Dispatches on the property name; a name with no branch leaves the selector unchanged.
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("linksrc".equals(name)) {
            EtlTaskFormUtil.linkSrcF7Select(this.getModel(), beforeF7SelectEvent);
        } else if ("linktar".equals(name)) {
            // Target links, and WebAPIs below, are listed with the source_app custom parameter set
            // to "epm".
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("source_app", "epm");
        } else if ("failed_notice".equals(name) || "success_notice".equals(name)) {
            ListShowParameter listParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = listParameter.getListFilterParameter();
            DynamicObject obj = (DynamicObject)this.getModel().getValue("datamodetar");
            // Notice lists only show notices of the current target data model; with no model
            // selected the filter asks for data model id 0.
            if (null != obj && D.l(obj.get("id")) > 0L) {
                listFilterParameter.getQFilters()
                        .add(new QFilter("data_model.id", "=", D.l(obj.get("id"))));
            } else {
                listFilterParameter.getQFilters().add(new QFilter("data_model.id", "=", 0L));
            }
        } else if ("datamodesrc".equals(name)) {
            EtlTaskFormUtil.dataModelSrcF7Select(this.getModel(), beforeF7SelectEvent);
        } else if ("datamodetar".equals(name)) {
            EtlTaskFormUtil.dataModelTarF7Select(this.getView(), this.getModel(), beforeF7SelectEvent);
        } else if ("multids".equals(name)) {
            // A target dataset can only be chosen after a target link, and the list is filtered by
            // that link id; without a link the F7 is cancelled with a tip.
            if (null != this.getModel().getValue("linktar")) {
                beforeF7SelectEvent.getCustomQFilters()
                        .add(new QFilter("databaselink", "=", this.getModel().getValue("linktar_id")));
            } else {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请先选择连接配置信息", "EtlTaskFormPlugin_33",
                                "epm-epml-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
        } else if ("membermap".equals(name) || "mid2_membermap".equals(name)) {
            EtlTaskFormUtil.memberMapF7Select(this, this.getView(), this.getModel(), beforeF7SelectEvent, name);
        } else if ("webapi".equals(name) || "depence_api".equals(name)) {
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("source_app", "epm");
        } else if ("modelsrc".equals(name) || "modeltar".equals(name)) {
            EtlTaskFormUtil.modelF7Select(this.getView(), this.getModel(), beforeF7SelectEvent, name);
        } else if ("multidssrc".equals(name)) {
            if (null != this.getModel().getValue("linksrc")) {
                beforeF7SelectEvent.getCustomQFilters()
                        .add(new QFilter("databaselink", "=", this.getModel().getValue("linksrc_id")));
            } else {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请先选择连接配置信息", "EtlTaskFormPlugin_33",
                                "epm-epml-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
        } else if ("bizmodelsrc_basedata".equals(name)) {
            EtlTaskFormUtil.bizModelSrcF7Select(this.getView(), this.getModel(), beforeF7SelectEvent);
        } else if ("bizmodeltar_basedata".equals(name) || "extmodeltar_basedata".equals(name)) {
            EtlTaskFormUtil.bizModelTarF7Select(this.getView(), this.getModel(), beforeF7SelectEvent);
        } else if ("vars_basedata".equals(name)) {
            // The variable basedata lives in an entry row, so the row index and entry name are
            // worked out from the field first.
            int row = DataQueryUtil.getEntryRowIndex(this, name);
            DynamicObject filterRowObj = (DynamicObject) this.getModel()
                .getEntryRowEntity(DataQueryUtil.getEntryName(name), row);
            Optional<String> result = EPDMETLTaskHelper.checkFilterByIsVar(getView(), filterRowObj);

            // A message from checkFilterByIsVar cancels the F7; otherwise the close callback
            // registered under this field name lets closedCallBack write the chosen values back.
            if (result.isPresent()) {
                beforeF7SelectEvent.setCancel(true);
            } else {
                ListShowParameter list = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                list.setCloseCallBack(new CloseCallBack(this, name));
            }
        } else if ("entityobject".equals(name)) {
            // 只选择单据模型和基础资料模型
            beforeF7SelectEvent.getCustomQFilters()
                    .add(new QFilter("modeltype", "in", new String[] { "BillFormModel", "BaseFormModel" }));
        }
    }

    /**
     * 字段值改变的动作处理。控制一些计算字段、关联变化字段的取值
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each branch matches one field name; the model writes in a branch are what keep dependent
        // fields consistent with the changed one.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // A new target data model invalidates the target fields and every clear and aggregate
        // option; with a model chosen, a dataset target syncs its business model id and
        // dimensions, and any other model fills the target fields from the model.
        if ("datamodetar".equals(key)) {
            this.getModel().deleteEntryData("tar_fields");
            this.getModel().setValue("preclear", "");
            this.getModel().setValue("clearrange", "");
            this.getModel().setValue("clearrangevalue", "");
            this.getModel().setValue("isaggr", "");
            DynamicObject dataModelTar = (DynamicObject)this.getModel().getValue("datamodetar");
            // Clearing the target model only empties things and never fills anything.
            if (dataModelTar != null) {
                if (EPDMETLTaskHelper.isMultiDsTarget(this.getModel())) {
                    EPDMETLTaskHelper.updateBizModelId(this.getModel(), "datamodetar_id", "bizmodeltarid");
                    EPDMETLTaskHelper.syncDim(this.getView(), this.getModel(), false);
                } else {
                    DataQueryUtil.autofill("field_name_tar", this.getView(), this.getModel());
                }
            }
            // An EMR target app also drops the other-dimension setting when the target model
            // changes.
            if (EPDMETLTaskHelper.isEmr(this.getModel(), "apptar")) {
                getModel().setValue(OTHERDIM, null);
            }
        } else if ("datamodesrc".equals(key)) {
            // A new source data model clears the source grids and the timestamp field;
            // mapping_entries is kept here, unlike in clearSrcFieldEntries.
            this.getModel().deleteEntryData("result_fields");
            this.getModel().deleteEntryData("filters");  // 切换数据模型时，清空筛选集合
            this.getModel().deleteEntryData("order_by_fields");
            this.getModel().deleteEntryData("api_param");
            this.getModel().deleteEntryData("api_result");
            this.getModel().setValue("ts_field", ""); // 切换数据模型时，清空依赖BOS字段，避免保留之前的选中项

            // A dataset source also takes its business model id from the new data model.
            if (EPDMETLTaskHelper.isMultiDsSrc(this.getModel())) {
                EPDMETLTaskHelper.updateBizModelId(this.getModel(), "datamodesrc_id", "bizmodelsrcid");
            }
        } else if ("isvar".equals(key) || "filter_compare".equals(key)) {
            // Only the first change in the set is handled, so the row index and entity both come
            // from that one change.
            ChangeData changeData = e.getChangeSet()[0];
            int idx = changeData.getRowIndex();
            boolean isVar;
            // For an isvar change the new value decides; for a compare change the row's current
            // isvar value is read instead.
            if ("isvar".equals(key)) {
                isVar = D.x(changeData.getNewValue());
            } else {
                DynamicObject curr = (DynamicObject)this.getModel().getEntryEntity("filters").get(idx);
                isVar = D.x(curr.get("isvar"));
            }

            DynamicObject obj = changeData.getDataEntity();
            // A filter row that is not a variable has its variable text cleared and the grid
            // redrawn.
            if (!isVar) {
                EPDMETLTaskHelper.cleanVarString(obj);
                this.getView().updateView("filters");
            }

            // 筛选控制：筛选值可为空
            if (!StringUtils.isEmpty(obj.getString("filter_compare"))) {
                // Only a non-empty compare value is checked, so clearing the compare leaves the
                // variable settings alone.
                CompareTypeEnum compareType = CompareTypeEnum.get(obj.getString("filter_compare"));
                // 如果是空、非空，则取消变量：1.取消勾选变量，2.清空筛选值，3.清空变量的基础资料
                if (compareType == CompareTypeEnum.IS_NULL || compareType == CompareTypeEnum.IS_NOT_NULL) {
                    // IS_NULL and IS_NOT_NULL need no value, so the variable flag, the fixed value
                    // and the variable basedata of that row are all reset.
                    this.getModel().setValue("isvar", false, idx);
                    this.getModel().setValue("filter_value_fixed", "", idx);
                    this.getModel().setValue("vars_basedata", null, idx);
                }
            }
        } else if ("webapi".equals(key)) {
            // Switching the WebAPI always empties the source link and the dependency entry, even
            // when the new value is null.
            Object webApi = e.getChangeSet()[0].getNewValue();
            // 切换WebApi时，清空来源连接
            this.getModel().setValue("linksrc", "");
            this.getModel().deleteEntryData("web_api_depends");
            if (webApi != null) {
                Object groupId = ((DynamicObject)webApi).get("group.id");
                if (groupId != null) {
                    // The source link is looked up through the WebAPI group's data source; with no
                    // group or no match the link stays empty.
                    DynamicObject dbLink = QueryServiceHelper.queryOne("isc_data_source", "dblink.id", new QFilter("id", "=", groupId).toArray());
                    if (dbLink != null) {
                        this.getModel().setValue("linksrc", dbLink.getLong("dblink.id"));
                    }
                }

                DynamicObjectCollection apiDepends = this.getModel().getEntryEntity("web_api_depends");
                // A fresh dependency row links the chosen WebAPI with the "$src" connector.
                DynamicObject newDy = new DynamicObject(apiDepends.getDynamicObjectType());
                newDy.set("depence_api", webApi);
                newDy.set("depence_api_connector", "$src");

                // A row is added only when the entry is empty, then index 0 is replaced, so the
                // selected WebAPI is always the first dependency.
                if (apiDepends.isEmpty()) {
                    apiDepends.addNew();
                }
                apiDepends.set(0, newDy);
                // The collection is set back on the data entity and the grid is redrawn so the
                // replaced row is shown.
                getModel().getDataEntity(true).set("web_api_depends", apiDepends);
                this.getView().updateView("web_api_depends");
            }
        } else if ("linksrc".equals(key)) {
            // A new source link can change the autofill menu, the dataset source fields and the
            // entity and business-object fields, so all three are refreshed.
            displayAutoFill();
            EPDMETLTaskHelper.multiDsVisible(this.getView(), this.getModel(), true);
            display4Entity(false);
        } else if ("otherdc".equals(key)) {
            // Changing this option empties the source app and refreshes the source dataset fields.
            this.getModel().setValue("appsrc", "");
            EPDMETLTaskHelper.multiDsVisible(this.getView(), this.getModel(), true);
        } else if ("multids".equals(key)) {
            DynamicObject multiDs = (DynamicObject)e.getChangeSet()[0].getNewValue();
            // initMultiDs clears the target fields first, so a null dataset also leaves an empty
            // target grid.
            initMultiDs(multiDs);
        } else if ("fixed_value".equals(key) || "mid2_fixed_value".equals(key)) {
            // A fixed value change updates the mapped type of the changed row only.
            EPDMETLTaskHelper.changeMappedType(this.getView(), this.getModel(), e.getChangeSet()[0].getRowIndex());
        } else if ("appsrc".equals(key)) {
            // A new source app invalidates the model and data model chosen for the old app.
            this.getModel().setValue("modelsrc", "");
            this.getModel().setValue("datamodesrc", "");
            EPDMETLTaskHelper.multiDsVisible(this.getView(), this.getModel(), true);
        } else if ("modelsrc".equals(key)) {
            // A new source model clears the API grids, the timestamp field, the source data model
            // and the source business model id.
            this.getModel().deleteEntryData("api_param");
            this.getModel().deleteEntryData("api_result");
            this.getModel().setValue("ts_field", ""); // 切换模型时，清空依赖BOS字段，避免保留之前的选中项

            this.getModel().setValue("datamodesrc", "");
            this.getModel().setValue("bizmodelsrcid", null);
            EPDMETLTaskHelper.multiDsVisible(this.getView(), this.getModel(), true);
        } else if ("linktar".equals(key)) {
            // A new target link invalidates the target dataset and the target app.
            this.getModel().setValue("multids", "");
            this.getModel().setValue("apptar", "");
            EPDMETLTaskHelper.multiDsVisible(this.getView(), this.getModel(), false);
        } else if ("apptar".equals(key)) {
            // A new target app clears the target model and both default measure fields, then
            // recomputes the import-mode visibility from the new value.
            this.getModel().setValue("modeltar", "");
            this.getModel().setValue("defaultmeasure", "");
            this.getModel().setValue("defaultmeatext", "");
            EPDMETLTaskHelper.multiDsVisible(this.getView(), this.getModel(), false);
            EPDMETLTaskHelper.importmodeVisible(this.getView(), (String)e.getChangeSet()[0].getNewValue());
        } else if ("modeltar".equals(key)) {
            // A new target model empties the target fields, the target data model, the business
            // model id and the other-dimension setting.
            this.getModel().deleteEntryData("tar_fields");
            this.getModel().setValue("datamodetar", "");
            this.getModel().setValue("bizmodeltarid", null);
            this.getModel().setValue(OTHERDIM, null);
            EPDMETLTaskHelper.multiDsVisible(this.getView(), this.getModel(), false);
        } else if ("src_column".equals(key)) {
            // A new source column resets the member map of the same row before its label is
            // refreshed.
            this.getModel().setValue("membermap", "", e.getChangeSet()[0].getRowIndex());
            DataQueryUtil.updateFieldLabelAndType(this, key, "src_desc");
        } else if ("bizmodelsrc_basedata".equals(key)) {
            // Mirrors the chosen basedata's primary key into bizmodelsrcid, or null when cleared.
            Object newValue = e.getChangeSet()[0].getNewValue();
            this.getModel()
                    .setValue("bizmodelsrcid", null != newValue ? ((DynamicObject)newValue).getPkValue() : null);
        } else if ("bizmodeltar_basedata".equals(key)) {
            // The target business model id follows the basedata the same way.
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldVal = e.getChangeSet()[0].getOldValue();
            this.getModel()
                    .setValue("bizmodeltarid", null != newValue ? ((DynamicObject)newValue).getPkValue() : null);
            // Only a change away from an earlier choice drops the other dimension and the target
            // fields; the first selection keeps them.
            if (oldVal != null) {
                this.getModel().setValue(OTHERDIM, null);
                this.getModel().deleteEntryData("tar_fields");
            }
        } else if ("extmodeltar_basedata".equals(key)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            this.getModel()
                    .setValue("bizmodeltarid", null != newValue ? ((DynamicObject)newValue).getPkValue() : null);
        } else if ("importmode".equals(key)) {
            // 目标方式改变时做相应处理
            dealImportModelChange();
        } else if (OTHERDIM.equals(key)) {
            // An empty other dimension also empties the clear range value.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (StringUtils.isEmpty((String)newValue)) {
                this.getModel().setValue("clearrangevalue", "");
            }
        } else if ("preclear".equals(key)) {
            // Toggling preclear always resets the clear range and its value, and the range is only
            // visible while preclear is set.
            this.getModel().setValue("clearrange", "");
            this.getModel().setValue("clearrangevalue", "");
            this.getView().setVisible(D.x(this.getModel().getValue("preclear")), "clearrange");
        } else if ("clearrange".equals(key)) {
            if (StringUtils.isEmpty(D.s(this.getModel().getValue("clearrange")))) {
                this.getModel().setValue("clearrangevalue", "");
            }
        } else if ("isaggr".equals(key)) {
            // Toggling aggregation resets the group fields.
            this.getModel().setValue("groupfield", "");
        } else if ("field_name".equals(key)) {
            DataQueryUtil.updateFieldLabelAndType(this, key, "field_label", "data_type");
        } else if ("filter_column".equals(key)) {
            DataQueryUtil.updateFieldLabelAndType(this, key, "filter_label", "filter_type");
        } else if ("sort_field".equals(key)) {
            DataQueryUtil.updateFieldLabelAndType(this, key, "sort_field_label");
        } else if ("param_refshow".equals(key)) {
            // When the reference display is emptied, its hidden data and type fields are emptied
            // too.
            String refShow = D.s(this.getModel().getValue("param_refshow"));
            if (StringUtils.isEmpty(refShow)) {
                this.getModel().setValue("param_refdata", "");
                this.getModel().setValue("param_reftype", "");
            }
        } else if ("entityobject".equals(key)) {
            // An entity object change picks or creates the matching source data model.
            dealEntityObjChange();
        } else if ("bizobject".equals(key)) {
            // 显示隐藏字段
            display4BizObject(false);
            // 业务对象可视化处理
            displayAutoFill();
        } else if ("sourcetype".equals(key)) {
            // A change of source type re-runs the entity layout as a user change, so the business
            // object may be cleared.
            display4Entity(false);
        } else if ("result_filter_script".equals(key)) {
            // An empty result filter script also drops its stored tag.
            String scriptVal = D.s(this.getModel().getValue("result_filter_script"));
            if (StringUtils.isEmpty(scriptVal)) {
                this.getModel().setValue("result_filter_script_tag", "");
            }
        }
    }

    /**
     * Only the REPLACEIMPORT mode shows the other-dimension field; any other mode, including an
     * empty one, hides it and clears its value.
     */
    private void dealImportModelChange() {
        String newValue = (String)this.getModel().getValue("importmode");

        boolean showOtherDimItem = true;
        if (!ISImpModeEnum.REPLACEIMPORT.getCode().equals(newValue)) {
            showOtherDimItem = false;
        }

        // The negated flag means hidden is the same as cleared, so a hidden other dimension never
        // keeps a value.
        setOtherDimItemStatus(!showOtherDimItem, showOtherDimItem);
    }

    /**
     * With remove set the value is cleared before the visibility changes.
     */
    private void setOtherDimItemStatus(boolean remove, boolean visible) {
        if (remove) {
            getModel().setValue(OTHERDIM, null);
        }
        this.getView().setVisible(visible, OTHERDIM);
    }

    /**
     * 操作按钮执行之前。根据业务规则确定是否允许执行操作
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Cancelling args stops the operation, so afterDoOperation does not run its step for it.
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate)args.getSource()).getOperateKey();
        // contains() means any operation key that includes this text, such as one with a prefix or
        // suffix, gets the required-field check.
        if (operateKey.contains("deleteentry_tar_col")) {
            // 删除确认
            deleteTarColumn(args);
        } else if (operateKey.contains("deleteentry_mapping")) {
            // 删除确认
            if (!EtlValidityUtil.deleteMappingCheck(this, this.getView(), this.getModel())) {
                // A failed mapping delete check cancels the delete.
                args.setCancel(true);
                return;
            }
        } else if (operateKey.equals("delete_param")) {
            // Blocks deleting preset parameters; see deleteParamCheck.
            deleteParamCheck(args);
        } else if (operateKey.equals(OPT_SAVE)) {
            // Parameters are reset before the save operation runs, and again inside save through
            // validity.
            DataFlowTriggerUtil.resetParams(this, this.getModel());
        } else if (operateKey.equals(OPT_CHANGE_MAPPING_VIEW)) {
            // The switch itself is always cancelled here and only happens in confirmCallBack after
            // the user answers Yes.
            args.setCancel(true);
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("changeview_confirm", this);
            this.getView().showConfirm(ResManager.loadKDString("切换模式是不可逆操作，是否确认切换？", "EtlTaskFormPlugin_45", "epm-epml-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, confirmCallBack);
        }
    }

    /**
     * Each selected preset parameter row shows its own tip and cancels the delete; ordinary rows
     * pass.
     */
    public void deleteParamCheck(BeforeDoOperationEventArgs args) {
        //配置的删除参数列表
        EntryGrid entryGrid = this.getControl("params");
        int[] selectRows = entryGrid.getSelectRows();
        //实体集合
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("params");
        //集合大小
        int size = entryEntity.size();
        // The loop stops at the first selected index that is past the end of the entry.
        for (int selectRow : selectRows) {
            if (selectRow >= size) {
                // 超过范围跳过
                break;
            }
            DynamicObject dynamicObject = (DynamicObject)entryEntity.get(selectRow);
            // A row whose ispresetparam value is set cannot be deleted from here.
            if (D.x(dynamicObject.getString("ispresetparam"))) {
                String msg = ResManager.loadKDString("参数%1$s无法删除，请返回“来源”配置页面，关闭相关过滤条件的“动态参数”开关。",
                        "EtlTaskFormPlugin_40",
                        "epm-epml-formplugin", new Object[0]);
                // The loaded text has a %1$s placeholder, which String.format fills with the
                // parameter number of the blocked row.
                this.getView().showTipNotification(String.format(msg, dynamicObject.getString("param_number")));
                args.setCancel(true);
            }
        }
    }

    /**
     * A single required row among the selection cancels the whole delete and shows one tip.
     */
    public void deleteTarColumn(BeforeDoOperationEventArgs args) {
        EntryGrid entryGrid = this.getControl("tar_fields");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("tar_fields");
        int size = entryEntity.size();
        boolean hasRequired = false;
        // The loop stops at the first out-of-range index, or as soon as a required row is found.
        for (int selectRow : selectRows) {
            if (selectRow >= size) {
                // 超过
                break;
            }
            DynamicObject dynamicObject = (DynamicObject)entryEntity.get(selectRow);
            if (dynamicObject.getBoolean("is_required")) {
                hasRequired = true;
                break;
            }
        }
        if (hasRequired) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("必填字段不允许删除。", "EtlTaskFormPlugin_3",
                            "epm-epml-formplugin", new Object[0]));
            args.setCancel(true);
        }

    }

    /**
     * 操作按钮执行之后。判断操作是否成功，并根据操作类型、结果后续操作
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // A failed operation only marks errors and returns, so no step action runs and no
        // operation log is written.
        super.afterDoOperation(args);
        Tab tab = this.getControl(TAB_ID);
        OperationResult operationResult = args.getOperationResult();
        if (operationResult != null && !operationResult.isSuccess()) {
            showErrorIcon(operationResult);
            return;
        }
        // The log description is the loaded "number: %s" text filled with the task number.
        MultiLangEnumBridge opDescriotion =
                new MultiLangEnumBridge("编码：%s", "EtlTaskFormPlugin_4", "epm-epml-formplugin",
                        new Object[] { ((this.getModel().getValue("number") + "")) });
        FormOperate formOperate = (FormOperate)args.getSource();
        // Every handled operation is logged except deploy.
        boolean addLog = true;
        switch (args.getOperateKey()) {
            case OPT_SAVE:
                // save runs after the framework save operation has succeeded.
                save();
                break;
            case OPT_PRE:
                // cmp -1 with curr 0 moves one step back; the next case moves one step forward.
                activeTab(tab, -1, 0);
                break;
            case OPT_NEXT:
                activeTab(tab, 1, 0);
                break;
            case "auto_fill":
                DataQueryUtil.autofill("field_name", this.getView(), this.getModel());
                break;
            // The target field autofill depends on the target kind: dimensions for a dataset,
            // entry fields for an entries target, model fields otherwise.
            case "auto_fill_tar":
                if (EPDMETLTaskHelper.isMultiDsTarget(this.getModel())) {
                    EPDMETLTaskHelper.syncDim(this.getView(), this.getModel(), false);
                } else if (EPDMETLTaskHelper.isEntriesTarget(this.getModel())) {
                    EPDMETLTaskHelper.syncEntriesFields(this.getView(), this.getModel());
                } else {
                    DataQueryUtil.autofill("field_name_tar", this.getView(), this.getModel());
                }
                break;
            case "auto_mapping":
                DataQueryUtil.autoMapping(this.getView(), this.getModel());
                break;
            // Opens the base information form for the current task id under the base_edit action.
            case "base_edit":
                DataQueryUtil.openBaseInfoForm(this, this.getModel().getValue("id"), "base_edit");
                break;
            case "deploy":
                // Deploy is not logged here.
                addLog = false;
                this.deploy();
                break;
            case "viewdata":
                EPDMETLTaskHelper.viewData(this, this.getView(), this.getModel());
                break;
            case "delete_depens":
                // Row 0 holds the dependency that propertyChanged builds from the selected WebAPI,
                // so it is never deleted.
                int deleteRow = this.getModel().getEntryCurrentRowIndex("web_api_depends");
                if (deleteRow == 0) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("该依赖无法删除。", "EtlTaskFormPlugin_12",
                                    "epm-epml-formplugin", new Object[0]), 5000);
                    break;
                }
                this.getModel().deleteEntryRow("web_api_depends", deleteRow);
                break;
            case "sync_api_result":
                syncApiResult();
                break;
            case "api_result_json_import":
                // The JSON import opens with no parameters; its result comes back in
                // closedCallBack under api_result_json_import.
                Map<String, Object> params = new HashMap<>();
                FormOpener.showForm(this, "iscx_json_import",
                        ResManager.loadKDString("json导入", "EtlTaskFormPlugin_14",
                                "epm-epml-formplugin", new Object[0]),
                        params, "api_result_json_import");
                break;
            case "sync_dim_src":
                // Syncing source dimensions also adds the matching source parameters.
                EPDMETLTaskHelper.syncDim(this.getView(), this.getModel(), true);
                EPDMETLTaskHelper.addMultiDsSrcParams(this.getView(), this.getModel());
                break;
            default:
                break;
        }
        // The operation name is logged in its zh_CN text.
        if (addLog) {
            this.writeLog(new OpCodeInfo(formOperate.getOperateKey(), formOperate.getOperateName().getLocaleValue_zh_CN()),
                    opDescriotion);
        }
    }

    /**
     * Rebuilds the API result grid from the response body definition of the selected WebAPI.
     */
    private void syncApiResult() {
        DynamicObject webapi = (DynamicObject)this.getModel().getValue("webapi");
        if (webapi == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择WebAPI。", "EtlTaskFormPlugin_13",
                    "epm-epml-formplugin", new Object[0]), 5000);
            return;
        }
        // The old rows are removed before the response is checked, so an empty response body
        // leaves an empty grid and still reports success.
        this.getModel().deleteEntryData("api_result");

        DynamicObjectCollection respBody = (DynamicObjectCollection)webapi.get("web_resp_body");
        if (respBody == null || respBody.isEmpty()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "EtlTaskFormPlugin_36", "epm-epml-formplugin", new Object[0]));
            return;
        }

        // Each response parameter becomes one row carrying its name, description, type, array flag
        // and required flag.
        for (DynamicObject respRow : respBody) {
            int row = this.getModel().createNewEntryRow("api_result");
            this.getModel().setValue("result_field_name", respRow.get("resp_b_param_name"), row);
            this.getModel().setValue("result_field_label", respRow.get("resp_b_param_desc"), row);
            this.getModel().setValue("result_data_type", respRow.get("resp_b_param_type"), row);
            this.getModel().setValue("result_is_multiple", respRow.get("resp_b_param_is_array"), row);
            this.getModel().setValue("result_is_required", respRow.get("resp_b_param_required"), row);
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "EtlTaskFormPlugin_36", "epm-epml-formplugin", new Object[0]));
    }

    /**
     * The ischangeview flag picks the layout: when set, the source-to-mid area, its buttons and
     * the result filter script are shown and advconap311 is hidden; mid_to_tar_area always starts
     * hidden.
     */
    private void changeMappingView() {
        boolean changeMappingViewBoolean = D.x(this.getModel().getValue("ischangeview"));
        this.getView().setVisible(!changeMappingViewBoolean, "advconap311");
        this.getView().setVisible(false, "mid_to_tar_area");
        this.getView().setVisible(changeMappingViewBoolean, "src_to_mid_area", "changeviewbuttons");
        this.getView().setVisible(changeMappingViewBoolean, "result_filter_script");

        EPDMETLTaskHelper.srcDefaultSettingVisible(this.getView(), this.getModel());
    }

    /**
     * Reads the flag that click has just put in the cache: when it is set, the source-to-mid area
     * shows with its button disabled and the mid-to-target area hides with its button enabled; the
     * other value gives the reverse.
     */
    private void changeMidTableView() {
        boolean changeMidTableView = D.x(this.getPageCache().get(OPT_CHANGE_MIDTABLE_VIEW));
        this.getView().setVisible(changeMidTableView, "src_to_mid_area", "advconap3111");
        this.getView().setEnable(!changeMidTableView, "srctomidbutton");
        this.getView().setVisible(!changeMidTableView, "mid_to_tar_area");
        this.getView().setEnable(changeMidTableView, "midtotarbutton");

        EPDMETLTaskHelper.srcDefaultSettingVisible(this.getView(), this.getModel());

        // Afterwards the cache is overwritten with the negated flag, so the value written by click
        // is not kept.
        this.getPageCache().put(OPT_CHANGE_MIDTABLE_VIEW, D.s(!changeMidTableView));
    }

    /**
     * Reacts only to validation errors raised on the params entity; any other error changes
     * nothing here.
     */
    private void showErrorIcon(OperationResult operationResult) {
        List<IOperateInfo> errorInfoList = operationResult.getAllErrorOrValidateInfo();
        for (IOperateInfo errorInfo : errorInfoList) {
            String errorKey = ((ValidationErrorInfo)errorInfo).getEntityKey();
            // A params error jumps to step 4; activeTab marks that step as in process, and the
            // later call switches it to error.
            if ("params".equals(errorKey)) {
                Tab tab = this.getControl(TAB_ID);
                this.activeTab(tab, 0, 4);
                Wizard wizard = this.getControl("wizardap");
                Map<String, Object> currentStepMap = new HashMap<>(16);
                // Wizard steps are indexed from 0, so index 3 is the fourth step, the launch plan.
                currentStepMap.put("currentStep", 3);
                currentStepMap.put("currentStatus", "error");
                wizard.setWizardCurrentStep(currentStepMap);
            }
        }
    }

    /**
     * 单击事件。弹出字段选择相关的对话框
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Text fields and buttons are told apart by the source type; any other source is ignored.
        super.click(evt);
        Object src = evt.getSource();
        if (src instanceof TextEdit) {
            TextEdit source = (TextEdit)evt.getSource();
            String fieldKey = source.getFieldKey();
            // otherdim opens the clear-data page, fixed_value opens the value picker for its row,
            // and any other text field opens the field selector for its own row.
            if (OTHERDIM.equals(fieldKey)) {
                EPDMETLTaskHelper.openClearDataPage(this.getView(), this);
            } else if ("fixed_value".equals(fieldKey)) {
                DataQueryUtil.showFixValueSelectForm(this, this.getModel(),
                        DataQueryUtil.getEntryRowIndex(this, fieldKey));
            } else {
                int row = DataQueryUtil.getEntryRowIndex(this, fieldKey);
                DataQueryUtil.showFieldSelectForm(this, this.getModel(), fieldKey, row);
            }
        } else if (src instanceof Button) {
            // The two view buttons write the flag to the cache before changeMidTableView reads it;
            // any other button opens the field selector with row 0.
            String fieldKey = ((Button)src).getKey();
            if (fieldKey.equals("srctomidbutton")) {
                this.getPageCache().put(OPT_CHANGE_MIDTABLE_VIEW, "1");
                changeMidTableView();
            } else if (fieldKey.equals("midtotarbutton")) {
                this.getPageCache().put(OPT_CHANGE_MIDTABLE_VIEW, "0");
                changeMidTableView();
            } else {
                DataQueryUtil.showFieldSelectForm(this, this.getModel(), fieldKey, 0);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // FormOpener first handles selector results, then the action id chosen when the child form
        // was opened selects the handler below.
        super.closedCallBack(event);
        String action = event.getActionId();
        try {
            // Any KDBizException thrown from here on is caught below.
            FormOpener.closedResourceSelector(this, event);

            Object returnData = event.getReturnData();
            switch (action) {
                // Field selectors for these five grids share one setter that takes the grid name
                // from the action id.
                case "result_fields":
                case "filters":
                case "order_by_fields":
                case "mapping_entries":
                case "tar_fields":
                    DataQueryUtil.setFields(this.getModel(), this.getView(), returnData, action);
                    break;
                case "filter_value_fixed":
                    DataQueryUtil.setFilterFixedValue(this.getModel(), this.getView(), returnData);
                    break;
                // Only a list result is used; anything else is ignored.
                case "get_fields":
                    if (returnData instanceof List) {
                        List<Map<String, Object>> dataList = (List)returnData;
                        DataQueryUtil.setMappingFields(this, this.getModel(), dataList);
                    }
                    break;
                case "aggr_fn":
                    DataQueryUtil.setReturnVariable(event, this.getView(), "mapping_entries", "aggr_fn", action);
                    break;
                case "mid_aggr_fn":
                    DataQueryUtil.setReturnVariable(event, this.getView(), "src_to_mid", "aggr_fn", action);
                    break;
                case "get_default_script":
                    setScriptFromEditor(event, "default_script");
                    break;
                case "get_query_script":
                    setScriptFromEditor(event, "query_script");
                    break;
                // These three fields take the fullnumber of the first selected item; an empty list
                // leaves them unchanged.
                case "ts_field":
                case "defaultmeasure":
                case "defaultmeatext":
                    if (returnData instanceof List) {
                        List<Map<String, Object>> tsFieldList = (List)returnData;
                        if (!tsFieldList.isEmpty()) {
                            this.getModel().setValue(action, tsFieldList.get(0).get("fullnumber"));
                        }
                    }
                    break;
                // The schedule dialog returns a map, and only its cron_expr entry is stored.
                case "schedule":
                    if (returnData != null) {
                        this.getModel().setValue("schedule", ((Map<String, Object>)returnData).get("cron_expr"));
                    }
                    break;
                case "vc_rule":
                    DataQueryUtil.setReturnVariable(event, this.getView(), "mapping_entries", "name_number", action);
                    break;
                case "mid_vc_rule":
                    DataQueryUtil.setReturnVariable(event, this.getView(), "src_to_mid", "name_number", action);
                    break;
                // A notice selection stores the returned noticeId in the field named by the action
                // id.
                case "failed_notice":
                case "success_notice":
                    if (returnData != null) {
                        this.getModel().setValue(action, ((Map<String, Object>)returnData).get("noticeId"));
                    }
                    break;
                // Replaces the API result grid with the imported fields; a result that is not a
                // map, or one with no jsonTag list, leaves the grid untouched.
                case "api_result_json_import":
                    if (!(returnData instanceof Map)) {
                        break;
                    }
                    List<Map<String, Object>> jsonTag =
                            (List<Map<String, Object>>)((Map<String, Object>)returnData).get("jsonTag");
                    if (jsonTag == null || jsonTag.isEmpty()) {
                        break;
                    }
                    DynamicObjectCollection apiResultEntry =
                            this.getModel().getDataEntity(true).getDynamicObjectCollection("api_result");
                    // The collection is cleared directly on the data entity before the new rows
                    // are created.
                    apiResultEntry.clear();
                    for (Map<String, Object> json : jsonTag) {
                        int row = this.getModel().createNewEntryRow("api_result");
                        this.getModel().setValue("result_field_name", json.get("field"), row);
                        this.getModel().setValue("result_field_label", json.get("label"), row);
                        this.getModel().setValue("result_data_type", json.get("data_type"), row);
                        // The flag columns are stored through D.x, so the result columns hold
                        // booleans whatever the JSON gave.
                        this.getModel().setValue("result_is_multiple", D.x(json.get("is_multiple")), row);
                        this.getModel().setValue("result_is_required", D.x(json.get("is_required")), row);
                        this.getModel().setValue("result_is_primary_key", D.x(json.get("is_primary_key")), row);
                        this.getModel().setValue("is_private", D.x(json.get("is_private")), row);
                        Object enumValues = json.get("enum_values");
                        // Enum values are kept as a JSON string and written only when present.
                        if (enumValues != null) {
                            this.getModel().setValue("enum_values", Json.toString(enumValues, true), row);
                        }
                    }
                    break;
                // Writes the edited enum values back to the row that cellClick passed to the
                // editor.
                case "returnEnumValues":
                    if (!(returnData instanceof Map)) {
                        break;
                    }
                    Object newValues = ((Map<String, Object>)returnData).get("new_values");
                    DynamicObjectCollection apiResult =
                            this.getModel().getDataEntity(true).getDynamicObjectCollection("api_result");
                    // The row index comes back from the editor; a negative index skips the update.
                    int row_index = D.i(((Map<String, Object>)returnData).get("row_index"));
                    if (row_index >= 0) {
                        ((DynamicObject)apiResult.get(row_index)).set("enum_values",
                                Json.toString(newValues, true));
                        this.getView().updateView("api_result");
                    }
                    break;
                case "membermap":
                // The grid is picked by the mapping helper, so the same code serves both membermap
                // fields; the first selected key goes to the first selected grid row.
                case "mid2_membermap": {
                    AbstractGrid grid =
                            this.getView().getControl(EtlMappingHelper.getTarMappingEntriesName(getModel()));
                    // With no selected row or no result nothing is written.
                    int[] rows = grid.getEntryState().getSelectedRows();
                    if (rows.length > 0 && returnData != null) {
                        this.getModel().setValue(action,
                                ((ListSelectedRowCollection)returnData).get(0).getPrimaryKeyValue(), rows[0]);
                    }
                    break;
                }
                case "param_field_name":
                    DataQueryUtil.setApiParamValue(this.getModel(), this.getView(), returnData);
                    break;
                case "vars_basedata":
                    // The index is worked out from the field; the basedata value is set on the
                    // current row, while the fixed value text is written to that index.
                    if (returnData instanceof ListSelectedRowCollection) {
                        int idx = DataQueryUtil.getEntryRowIndex(this, "vars_basedata");
                        List<Object> pkList = ((ListSelectedRowCollection)returnData).stream()
                                .map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                        this.getModel().setValue("vars_basedata", pkList.toArray());
                        this.getModel().setValue("filter_value_fixed", EPDMETLTaskHelper.getMultiVarString(pkList), idx);
                    }
                    break;
                // The range selector returns a JSON object whose collection is passed to the
                // helper.
                case "clearrange":
                    // 清除数据范围选择回调
                    if (returnData != null) {
                        DynamicObjectCollection collection =
                                (DynamicObjectCollection)((JSONObject)returnData).get("collection");
                        EPDMETLTaskHelper.closedCallBackForRangeSelect(this.getModel(), collection);
                    }
                    break;
                // All three app-specific range selectors return a string that one helper handles.
                case "clearrange_bgmd":
                case "clearrange_cm":
                case "clearrange_emr":
                    // 各应用目标的清除数据范围选择回调
                    EPDMETLTaskHelper.closedCallBackForEbRangeSelect(this.getView(), (String)returnData);
                    break;
                // Stores the selected fields as a comma-separated list of their fullnumbers, so a
                // and b become "a,b".
                case "groupfield":
                    if (returnData instanceof List) {
                        List<Map<String, Object>> fieldList = (List<Map<String, Object>>)returnData;
                        StringJoiner joiner = new StringJoiner(",");
                        fieldList.forEach(field -> joiner.add(D.s(field.get("fullnumber"))));
                        this.getModel().setValue(action, joiner.toString());
                    }
                    break;
                // Only a MemberRange result is used; see fillFixValByF7.
                case "FixValueSelect":
                    fillFixValByF7(returnData);
                    break;
                case "param_refshow":
                    EPDMETLTaskHelper.closedCallBackRefShow(this, this.getModel(), returnData);
                    break;
                // The first selected entity object is stored and the matching source data model is
                // found or created.
                case "entityobject":
                    if (returnData instanceof ListSelectedRowCollection) {
                        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)returnData;
                        if (!selectedRows.isEmpty()) {
                            Object pkValue = selectedRows.get(0).getPrimaryKeyValue();
                            this.getModel().setValue("entityobject", pkValue);
                            dealEntityObjChange();
                        }
                    }
                    break;
                case "result_filter_script":
                    EPDMETLTaskHelper.closedCallBackResultFilterScript(this.getModel(), returnData);
                    break;
                default:
                    break;
            }
        } catch (KDBizException e) {
            // An error code of IgnoreCatch is rethrown to stop the flow; every other business
            // error becomes a tip.
            if (e.getErrorCode() != null && "IgnoreCatch".equals(e.getErrorCode().getCode())) {
                // 流程中断
                throw e;
            }
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * 实体对象变更处理
     */
    public void dealEntityObjChange() {
        // Sets the source data model from the entity object: the existing data model with the
        // entity's number under the catalog's parent is used, otherwise one is created; with no
        // entity object the source data model is cleared.
        DynamicObject bizObj = (DynamicObject)getModel().getValue("entityobject");
        Long dataModelId = null;
        // Everything below needs an entity object, whose number also serves as the data model
        // number.
        if (bizObj != null) {
            // 选择了实体对象
            String entityNumber = bizObj.getString("number");
            // 根据实体对象的编码，从数据中获取实体对象ID,编码的关联数据模型的编码一致
            DynamicObject catalogObj =
                    BusinessDataServiceHelper.loadSingle("iscx_catalog", "parent,number,name,type",
                            new QFilter("id", "=", 1716267924829810522L).toArray());
            // Without the catalog row a business exception is thrown; called from closedCallBack
            // it ends up as a tip.
            if (catalogObj == null) {
                throw new KDBizException(
                        ResManager.loadKDString("获取默认模型集失败。", "EtlTaskFormPlugin_43",
                                "epm-epml-formplugin", new Object[0]));
            }
            // The data model must match the entity number and belong to the parent of the loaded
            // catalog.
            QFilter filter = new QFilter("number", "=", entityNumber);
            filter.and(new QFilter("catalog.parent", "=", catalogObj.get("parent.id")));
            DynamicObject dataModel =
                    BusinessDataServiceHelper.loadSingle("epdm_dm", "number,id", filter.toArray());
            // When no data model matches, one is built from the entity's table information.
            if (dataModel == null) {
                // 自动根据系统里的实体数据表，生成数据模型对象
                Map<String, Object> entityInfo = getEntityInfo(entityNumber);
                Map<String, String> dataModelName = (Map<String, String>)bizObj.get("name");
                // A new global id is generated and put into the entity info before the resource is
                // created.
                dataModelId = genGlobalLongId();
                entityInfo.put("id", dataModelId.toString());
                entityInfo.put("data_type", "REF");
                entityInfo.put("label", bizObj.getString("name"));
                entityInfo.put("field", entityNumber);

                Map<String, Object> paramMap = new HashMap<>(1);
                paramMap.put("source_app", "epm");
                String remark = ResManager.loadKDString("数据表：%s", "EtlTaskFormPlugin_44", "epm-epml-formplugin", new Object[] { entityInfo.get("table_name") });
                // The id returned by createResourceWithParam replaces the generated one and is the
                // one used for the entity model and the source field.
                dataModelId =
                        (Long)ResEditorUtil.createResourceWithParam(ResourceTypeEnum.DataEntity.getNumber(),
                                entityNumber, dataModelName,
                                remark,
                                catalogObj, entityInfo, paramMap);
                // 保存实体模型
                MainModelCreateServiceHelper.saveEntityModel(entityNumber, dataModelName, dataModelId,
                        catalogObj.getLong("id"), remark, entityInfo);
            } else {
                // An existing data model is reused by its id.
                dataModelId = (Long)dataModel.get("id");
            }
        }
        // Setting datamodesrc empties the source grids through propertyChanged's datamodesrc
        // branch.
        getModel().setValue("datamodesrc", dataModelId);
    }

    /**
     * 根据实体编码，获取实体数表对象信息
     *
     * @param entityNumber 业务实体对象编码
     */
    protected Map<String, Object> getEntityInfo(String entityNumber) {
        // A subclass can override this lookup of the entity table information.
        return EntityUtil.get(entityNumber);
    }

    /**
     * 生成全局ID
     */
    protected long genGlobalLongId() {
        // A subclass can override how the new data model id is produced.
        return GlobalIdUtil.genGlobalLongId();
    }

    /**
     * Writes a picked member number into the fixed value of the current target mapping row.
     */
    private void fillFixValByF7(Object returnData) {
        if (returnData instanceof MemberRange) {
            // 重置当前目标字段固定值
            String mappingEntriesName = EtlMappingHelper.getTarMappingEntriesName(getModel());
            // The mid view uses mid2_fixed_value and the normal view uses fixed_value.
            String fixedValueName = EtlMappingHelper.isChangeMidView(getModel())
                    ? "mid2_fixed_value" : "fixed_value";
            // The row is the current row of the target mapping entry the helper names, not a
            // stored index.
            int rowIndex = this.getModel().getEntryCurrentRowIndex(mappingEntriesName);
            this.getModel().setValue(fixedValueName, ((MemberRange)returnData).getMemberNumber(), rowIndex);
        }
    }

    /**
     * 编辑脚本
     *
     * @param e
     * @param field
     */
    private void setScriptFromEditor(ClosedCallBackEvent e, String field) {
        // The editor returns remark and script; for get_query_script they go to query_script and
        // query_script_tag.
        Map<String, Object> params = (Map<String, Object>)e.getReturnData();
        if (params != null) {
            this.getModel().setValue(field, params.get("remark"));
            // Only the tag field is redrawn explicitly.
            this.getModel().setValue(field + "_tag", params.get("script"));
            this.getView().updateView(field + "_tag");
        }
    }

    /**
     * 切换选项卡: 页签下标从0开始, 步骤从1开始, 相差一个
     * cmp: 等于1则是后一步，等于-1则是前一步; curr: 大于0时直接切到某一步
     *
     * @param tab
     * @param cmp
     * @param curr
     */
    private void activeTab(Tab tab, int cmp, int curr) {
        // curr above 0 jumps to that step; otherwise the stored step moves by cmp and is clamped
        // to 1..4. Step 4 with cmp +1 stays 4, and step 1 with cmp -1 stays 1.
        int step;
        if (curr > 0) {
            step = curr;
        } else {
            // The cast needs optstep to hold an integer, which beforeBindData sets to 1.
            step = (int)this.getModel().getValue(INPUT_OPT_STEP);
            step += cmp;
            step = Math.max(1, step);
            step = Math.min(4, step);
        }

        int idx = step - 1;
        tab.activeTab(tabKeys[idx]);
        this.getModel().setValue(INPUT_OPT_STEP, step);
        // Data preview is offered on steps 1 and 2 only, and not on step 1 of a script query.
        this.getView().setVisible(step < 3, "viewdata");
        // 走脚本过来的，不显示预览数据。
        if (step == 1 && DataQueryUtil.isScriptQuery(this.getModel())) {
            this.getView().setVisible(false, "viewdata");
        }
        // Back is disabled on step 1 and Next on step 4.
        this.getView().setEnable(step > 1, OPT_PRE);
        // 最后一步不能再下一步
        this.getView().setEnable(step < 4, OPT_NEXT);

        // 第4步，重置参数
        if (step == 4) {
            // Parameters are reset whenever step 4 is reached.
            DataFlowTriggerUtil.resetParams(this, this.getModel());
        }

        // 第3步及之后，需要更新映射
        if (step > 2) {
            // From step 3 on the mapping is rebuilt before validation.
            DataQueryUtil.updateMapping(this.getView(), this.getModel());
            // 来源默认设置显隐
            EPDMETLTaskHelper.srcDefaultSettingVisible(this.getView(), this.getModel());
        }

        // Validity flags start false for all four steps and are filled in by the validation.
        Boolean[] stepValidity = { false, false, false, false };
        Wizard wizard = this.getControl("wizardap");
        // 校验，并且处理步骤相关
        if (step > 1) {
            // For step 3, idx is 2; validityTab subtracts one more, validates steps 1 and 2, and
            // marks wizard index 2 as in process.
            String validityMsg = validityTab(wizard, idx, stepValidity);
            if (!StringUtils.isEmpty(validityMsg)) {
                this.getView().showTipNotification(validityMsg, 3000);
            }
        } else {
            // 标记当前步骤
            Map<String, Object> currentStepMap = new HashMap<>(16);
            currentStepMap.put("currentStep", idx);
            currentStepMap.put("currentStatus", "process");
            wizard.setWizardCurrentStep(currentStepMap);
        }
    }

    /**
     * 校验各个步骤 返回错误信息
     *
     * @param wizard
     * @param step
     * @param stepValidity
     */
    private String validityTab(Wizard wizard, int step, Boolean[] stepValidity) {
        // idx is the last step to validate, so every step before the current one is checked and
        // later steps keep their old status.
        int idx = step - 1;
        List<StepsOption> stepsOptions = wizard.getStepsOptions();
        int size = stepsOptions.size();
        List<StepsOption> newOptions = new ArrayList<>(size);
        StringBuilder validityMsg = new StringBuilder();
        // The options are rebuilt with fresh titles; getWizTitle has four entries, so the wizard
        // must not have more than four steps.
        for (int i = 0; i < size; i++) {
            StepsOption opt = new StepsOption();
            opt.setTitle(new LocaleString(getWizTitle()[i]));
            opt.setStatus(stepsOptions.get(i).getStatus());
            // Each validated step is marked finish or error from its validity flag.
            if (i <= idx) {
                validityMsg.append(EtlValidityUtil.validityTab(this.getModel(), i, stepValidity));
                if (stepValidity[i]) {
                    opt.setStatus("finish");
                } else {
                    opt.setStatus("error");
                }
            }
            newOptions.add(opt);
        }
        // The old options list is emptied before the new one is applied.
        stepsOptions.clear();
        wizard.setWizardStepsOptions(newOptions);

        // 标记当前步骤
        Map<String, Object> currentStepMap = new HashMap<>(16);
        // The current step is the 0-based index of the step being shown.
        currentStepMap.put("currentStep", step);
        currentStepMap.put("currentStatus", "process");
        wizard.setWizardCurrentStep(currentStepMap);

        // Returns the joined messages of every validated step; an empty string means no tip.
        return validityMsg.toString();
    }

    /**
     * 关闭界面前事件
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Removes only the step field from the change tracking, so a changed step alone raises no
        // unsaved-data prompt.
        super.beforeClosed(e);
        DynamicObject dyo = this.getModel().getDataEntity();
        // The property ordinal addresses the step field in the entity state.
        DynamicProperty textProp = dyo.getDynamicObjectType().getProperty(INPUT_OPT_STEP);
        // 步骤字段的变化不算业务变更，关闭时不因它提示
        dyo.getDataEntityState().setBizChanged(textProp.getOrdinal(), false);
    }

    /**
     * 确认消息回调方法
     *
     * @param evt
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Both confirm ids act only on a Yes answer.
        if (StringUtils.equals(DT_CHANGE_CALLBACK_ID, evt.getCallBackId())
                && evt.getResult().equals(MessageBoxResult.Yes)) {
            this.getModel().setDataChanged(false);
            this.getView().close();
        } else if (StringUtils.equals("changeview_confirm", evt.getCallBackId())
                && evt.getResult().equals(MessageBoxResult.Yes)) {
            // Switching needs source-to-mid rows; without them the user is told to deploy the task
            // again first.
            DynamicObjectCollection srcToMid = this.getModel().getEntryEntity("src_to_mid");
            if (srcToMid == null || srcToMid.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先重新部署采集任务。", "EtlTaskFormPlugin_46", "epm-epml-formplugin", new Object[0]));
                return;
            }
            // Both default measure fields are turned into lower-case mid-table field names for the
            // current task id.
            String defaultMeasure = D.s(this.getModel().getValue("defaultmeasure"));
            this.getModel().setValue("defaultmeasure", EPDMETLTaskHelper.getMidTableFieldNameLowerCase(D.l(this.getModel().getValue("id")), defaultMeasure));
            String defaultMeasureText = D.s(this.getModel().getValue("defaultmeatext"));
            this.getModel().setValue("defaultmeatext", EPDMETLTaskHelper.getMidTableFieldNameLowerCase(D.l(this.getModel().getValue("id")), defaultMeasureText));
            // Setting the flag to "1" and calling changeMappingView switches to the source-to-mid
            // layout.
            this.getModel().setValue("ischangeview", "1");
            changeMappingView();
        }
    }

    /**
     * 步骤条切换事件。切到所点的步骤
     *
     * @param stepEvent
     */
    public void update(StepEvent stepEvent) {
        // Clicking a wizard step jumps straight to it, validating the steps before it.
        Tab tab = this.getControl(TAB_ID);
        // getValue 是下标从0开始的，需要加一
        int value = stepEvent.getValue() + 1;
        // The event value is 0-based, so adding one gives the step number activeTab expects.
        activeTab(tab, 0, value);
    }

    /**
     * Runs the step validation for all four steps, resets the parameters once step 4 is checked,
     * then adds the target and mapping checks; the task is valid only when no message was
     * produced.
     */
    private boolean validity(StringBuilder validityMsg) {
        Boolean[] stepValidity = { false, false, false, false };
        for (int i = 0; i < 4; i++) {
            validityMsg.append(EtlValidityUtil.validityTab(this.getModel(), i, stepValidity));
            // The reset comes after step 4's validation, not before it.
            if (i == 3) {
                DataFlowTriggerUtil.resetParams(this, this.getModel());
            }
        }
        // Target and mapping messages are added to the same builder, so they also count against
        // validity.
        validityMsg.append(EtlValidityUtil.validityTarAndMaping(this.getModel()));
        return StringUtils.isEmpty(validityMsg.toString());
    }

    /**
     * 保存。将数据集合、实体属性和关联关系存入到实体类中并保存到仓库
     */
    private void save() {
        // The stored task is reloaded by number, not by id, and all properties are loaded except
        // the ones getLoadProp removes.
        QFilter filter = new QFilter("number", "=", this.getModel().getValue("number"));
        Map<String, String> propertyToAlias =
                this.getLoadProp(MetadataUtil.getAllProperties("epdm_etl_task"));
        DynamicObject[] load = BusinessDataServiceHelper.load("epdm_etl_task",
                String.join(",", propertyToAlias.keySet()), new QFilter[] { filter });
        // With no stored task nothing is saved and an error is shown at the end.
        DynamicObject update = load.length > 0 ? load[0] : null;
        if (null != update) {
            // The timestamp field is fixed up first so the corrected value is part of the copied
            // header fields.
            autoFillTsField();
            for (String key : valueFields) {
                setDynamicObject(update, key);
            }
            // Entry collections are copied after the header fields.
            for (String key : entityFields) {
                DataQueryUtil.setEntry(this.getModel(), key, update);
            }

            // Preset fixed mapping rows are added after the entries are copied, so they are not
            // overwritten; buildTargetWithDataModel strips them again when the form is opened.
            savePresetFixMapping(update);

            // 手动模式下，去掉调度配置
            if ("manual".equals(update.getString("run_type"))) {
                // A manual run type never keeps a schedule.
                update.set("schedule", "");
            }

            StringBuilder validityMsg = new StringBuilder();
            // Valid gives ToBeDeployed and invalid gives Draft; the save goes ahead either way.
            boolean validity = validity(validityMsg);
            update.set("status",
                    validity ? ETLStatusEnum.ToBeDeployed.getNumber() : ETLStatusEnum.Draft.getNumber());

            // params is copied after validity, because validity resets the parameters.
            DataQueryUtil.setEntry(this.getModel(), "params", update);

            // disableAnyway runs before the save, and any exception it throws is ignored so the
            // save still happens.
            try {
                IscxService iscxService = new IscxService();
                iscxService.disableAnyway(update.getLong("id"), 5);
            } catch (Exception ignored) {
            }

            // Old BCM clear-data configs are deleted only after the save.
            SaveServiceHelper.save(new DynamicObject[] { update });
            // Deletes this task's stored clear-data configs when the target app is BCM.
            delBcmOldClearDataConfig(update.getLong("id"));
            // 清除一下变化
            this.getModel().setDataChanged(false);
            // A valid task also gets a field type mapping check, whose message is shown with the
            // success text, and deploy is enabled.
            if (validity) {
                // 判断字段类型是否存在不能映射的如{Int->Long}
                String errorMes = EtlValidityUtil.fieldTypeMapValidity(this.getModel().getDataEntity());
                if (!StringUtils.isEmpty(errorMes)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("保存成功，%s", "EtlTaskFormPlugin_42", "epm-epml-formplugin", new Object[] { errorMes }));
                } else {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("保存成功。", "EtlTaskFormPlugin_16", "epm-epml-formplugin", new Object[0]));
                }
                this.getView().setEnable(true, "deploy");
            } else {
                // A draft save shows every validation message in the tip.
                this.getView()
                        .showTipNotification(
                                String.format(ResManager.loadKDString(
                                                "保存成功，状态为[草稿]，原因如下：%s",
                                                "EtlTaskFormPlugin_17", "epm-epml-formplugin", new Object[0]),
                                        validityMsg));
            }
        } else {
            // Reached only when no stored task has this number.
            this.getView().showErrorNotification(
                    ResManager.loadKDString("保存失败。", "EtlTaskFormPlugin_18", "epm-epml-formplugin", new Object[0]));
        }

    }

    /**
     * Adds the target field rows and fixed mapping rows of a preset target data model, but only
     * for preset fields that the model defines.
     */
    private void savePresetFixMapping(DynamicObject update) {
        // The id stays 0 when no target data model is chosen, and the preset map lookup then uses
        // 0.
        Long id = 0L;
        DynamicObject tarDy = (DynamicObject)this.getModel().getValue("datamodetar");
        if (null != tarDy) {
            id = tarDy.getLong("id");
        }
        // A target model with no preset entry adds nothing.
        Map<String, Object> presetDmFixmap = EPDMETLTaskConstant.PRESET_DM_FIX_MAPPING.get(id);
        if (presetDmFixmap != null) {
            DynamicObject dataModel = DataModelServiceHelper.get().queryDataModel(id);
            JSONArray dataModelFields = DataModelServiceHelper.get().getDataModelFields(dataModel);
            // Collectors.toMap throws on duplicate keys, so the model fields must have unique
            // names.
            Map<String, JSONObject> fieldMap = dataModelFields.stream()
                    .collect(Collectors.toMap(o -> ((JSONObject)o).getString("field"), o -> (JSONObject)o));
            // 目标字段。
            DynamicObjectCollection tarFields = update.getDynamicObjectCollection("tar_fields");
            // Each preset field that the model defines gets a target field row with its type and
            // label.
            for (Map.Entry<String, Object> datamodetarEntry : presetDmFixmap.entrySet()) {
                String field = datamodetarEntry.getKey();
                JSONObject jsonObject = fieldMap.get(field);
                if (jsonObject != null) {
                    DynamicObject entry = tarFields.addNew();
                    entry.set("field_name_tar", field);
                    entry.set("data_type_tar", jsonObject.get("data_type"));
                    entry.set("field_label_tar", jsonObject.get("label"));
                }
            }

            DynamicObjectCollection mappingEntries = update.getDynamicObjectCollection("mapping_entries");
            // Each such field also gets a mapping row whose fixed value is the preset value,
            // unless one of the special fields below replaces it.
            for (Map.Entry<String, Object> datamodetarEntry : presetDmFixmap.entrySet()) {
                String field = datamodetarEntry.getKey();
                JSONObject jsonObject = fieldMap.get(field);
                if (jsonObject != null) {
                    DynamicObject entry = mappingEntries.addNew();
                    entry.set("tar_column", field);
                    entry.set("tar_desc", jsonObject.get("label"));
                    entry.set("fixed_value", datamodetarEntry.getValue());
                    // The collect task field gets the task number.
                    if ("fcollecttask".equalsIgnoreCase(field)) {
                        entry.set("fixed_value", this.getModel().getValue("number"));
                    }
                    // The batch number field always gets "0".
                    if ("fbatchno".equalsIgnoreCase(field)) {
                        entry.set("fixed_value", "0");
                    }
                    // The source system field gets the source link number, or keeps the preset
                    // value when no link is set.
                    if ("fsourcesystem".equalsIgnoreCase(field)) {
                        DynamicObject linksrc = (DynamicObject)this.getModel().getValue("linksrc");
                        if (linksrc != null) {
                            entry.set("fixed_value", linksrc.getString("number"));
                        }
                    }
                    // The ssid field gets the task id, but only for the T_BCM_MDDATA preset model.
                    if ("fssid".equalsIgnoreCase(field)
                            && (DataModelPresetEnum.T_BCM_MDDATA.getId().equals(id))) {
                        entry.set("fixed_value", update.getString("id"));
                    }
                    // Every added mapping row is marked as a target default mapping.
                    entry.set("mappedtype", DimMappTypeEnum.TARGET_DEFAULT.getCode());
                }
            }
        }
    }

    /**
     * 智能填充BOS字段
     * 逻辑：如果字段为空，或者字段不存在于源字段集合中，则自动填充第一项
     */
    private void autoFillTsField() {
        // Keeps ts_field when it names an available source field; otherwise picks the first
        // available field. With result fields a, b and ts_field c, it becomes a.
        String tsField = D.s(this.getModel().getValue("ts_field"));

        // 获取当前源字段集合
        Set<String> availableFields = new LinkedHashSet<>();

        // A normal source takes its fields from result_fields; a script query or dataset source
        // takes them from api_result.
        if (!DataQueryUtil.isScriptQuery(this.getModel()) && !EPDMETLTaskHelper.isMultiDsSrc(this.getModel())) {
            // 普通模式：从结果字段(result_fields) 获取字段
            DynamicObjectCollection resultFields = this.getModel().getEntryEntity("result_fields");
            if (resultFields != null) {
                for (DynamicObject row : resultFields) {
                    String fieldName = D.s(row.get("field_name"));
                    if (StringUtils.isNotEmpty(fieldName)) {
                        availableFields.add(fieldName);
                    }
                }
            }
        } else {
            // 脚本查询或多维数据集来源：从返回结果字段(api_result) 获取字段
            DynamicObjectCollection apiResult = this.getModel().getEntryEntity("api_result");
            if (apiResult != null) {
                for (DynamicObject row : apiResult) {
                    String fieldName = D.s(row.get("result_field_name"));
                    if (StringUtils.isNotEmpty(fieldName)) {
                        availableFields.add(fieldName);
                    }
                }
            }
        }

        // 如果当前tsField不为空，且在可用字段集合中，则不需要填充
        if (StringUtils.isNotEmpty(tsField) && availableFields.contains(tsField)) {
            // A valid current value is kept.
            return;
        }

        // 自动填入第一项：如果有可用字段，填入第一个；如果没有，保持原值
        if (!availableFields.isEmpty()) {
            // LinkedHashSet keeps grid order, so the first field is the first non-empty row; with
            // no fields the old value stays.
            this.getModel().setValue("ts_field", availableFields.iterator().next());
        }
    }

    /**
     * Copies one header field from the form to the stored task.
     */
    private void setDynamicObject(DynamicObject obj, String key) {
        // Only checkbox fields with an empty value are stored as false; every other value is
        // copied as is.
        if (checkboxFields.contains(key) && StringUtils.isEmpty(D.s(this.getModel().getValue(key)))) {
            obj.set(key, false);
        } else {
            obj.set(key, this.getModel().getValue(key));
        }
    }

    /**
     * Step titles in wizard order: source, target, cleansing and processing, launch plan.
     */
    private String[] getWizTitle() {
        return new String[] {
                ResManager.loadKDString("来源", "EtlTaskFormPlugin_19", "epm-epml-formplugin", new Object[0]),
                ResManager.loadKDString("目标", "EtlTaskFormPlugin_20", "epm-epml-formplugin", new Object[0]),
                ResManager.loadKDString("清洗加工", "EtlTaskFormPlugin_21",
                        "epm-epml-formplugin", new Object[0]),
                ResManager.loadKDString("启动方案", "EtlTaskFormPlugin_22",
                        "epm-epml-formplugin", new Object[0]) };
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // Only the enum_values column of the API result grid is handled; other cells do nothing.
        String fieldKey = cellClickEvent.getFieldKey();
        if ("enum_values".equals(fieldKey)) {
            int clickEventRow = cellClickEvent.getRow();
            DynamicObject row = (DynamicObject)this.getModel()
                    .getDataEntity(true)
                    .getDynamicObjectCollection("api_result")
                    .get(clickEventRow);
            // Enum details can only be edited on rows of type ENUM.
            if (!"ENUM".equals(D.s(row.get("result_data_type")))) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("当前配置行非枚举类型，不允许编辑枚举详情。", "EtlTaskFormPlugin_23",
                                        "epm-epml-formplugin", new Object[0]));
                return;
            }
            String enumValues = row.getString("enum_values");
            Map<String, Object> params = new HashMap<>();
            params.put("old_values", enumValues);
            // The row index travels to the editor and comes back in returnEnumValues.
            params.put("row_index", clickEventRow);
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            params.put("dm_readOnly", customParams.get("dm_readOnly"));
            FormOpener.showForm(this, "iscx_dm_enum_editor", null, params, "returnEnumValues");
        }
    }

    /**
     * Double clicks are ignored.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {}

    /**
     * Returns 0 when the entity has no model property or when it is empty.
     */
    public long getModelId() {
        boolean exist = this.getView()
                .getModel()
                .getDataEntity()
                .getDataEntityType()
                .getProperties()
                .containsKey("model");
        // The model value is read only when the property exists.
        DynamicObject model = exist ? (DynamicObject)this.getView().getModel().getValue("model") : null;
        if (model == null) {
            return 0L;
        }
        return model.getLong("id");
    }

    /**
     * The app id from the show parameter identifies the app in operation logs.
     */
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    /**
     * 操作日志
     */
    public void writeLog(IOperationTypeInfo opName, MultiLangEnumBridge opDescriotion) {
        // Logs the operation under the entity name and the model id, which is 0 when none is set.
        OperationLogUtil.writeLog(this.getBizAppId(), this.getModel().getDataEntityType().getName(), opName,
                opDescriotion, this.getModelId());
    }

    /**
     * Removes seven basedata id aliases before the load and returns the same map, changed in
     * place.
     */
    public Map<String, String> getLoadProp(Map<String, String> propertyToAlias) {
        propertyToAlias.remove("mapping_entries.vc_rule_hidden_id");
        propertyToAlias.remove("web_api_depends.depence_api_id");
        propertyToAlias.remove("mapping_entries.membermap_id");
        propertyToAlias.remove("filters.vars_basedata_id");
        propertyToAlias.remove("params.param_var_basedata_id");
        propertyToAlias.remove("mid_to_tar.mid2_membermap_id");
        propertyToAlias.remove("src_to_mid.mid_vc_rule_hidden_id");

        return propertyToAlias;
    }

    private void buildTargetWithDataModel(DynamicObject etlTask, String tarType) {
        // Target types with a preset data model lock the target field, and a stored task without a
        // target model gets that preset one.
        Long targetModelId = ETLTargetTypeEnum.getDataModelId(tarType);
        if (targetModelId > 0L) {
            this.getView().setEnable(false, "datamodetar");
            // A stored target model is kept; only 0 is replaced.
            if (etlTask.getLong("datamodetar") == 0L) {
                this.getModel().setValue("datamodetar", targetModelId);
            }
        }

        // The rest needs a target data model.
        DynamicObject datamodetar = (DynamicObject)this.getModel().getValue("datamodetar");
        if (datamodetar != null) {
            DynamicObjectCollection tarFields = this.getModel().getEntryEntity("tar_fields");
            Map<String, Object> dixMap =
                    EPDMETLTaskConstant.PRESET_DM_FIX_MAPPING.get(datamodetar.getLong("id"));
            // 删除固定值信息
            if (dixMap != null) {
                // Rows of the model's preset fixed mapping are removed from the form's mapping and
                // target grids, so the rows save added are not shown.
                DynamicObjectCollection mappingEntries = this.getModel().getEntryEntity("mapping_entries");
                if (mappingEntries != null) {
                    mappingEntries.removeIf(o -> dixMap.containsKey(o.getString("tar_column")));
                }
                if (tarFields != null) {
                    // Target field rows are matched on field_name_tar, and mapping rows on
                    // tar_column.
                    tarFields.removeIf(o -> dixMap.containsKey(o.getString("field_name_tar")));
                }
            }

            if (tarFields != null) {
                JSONArray fields =
                        DataModelServiceHelper.get().getDataModelFields(datamodetar.getPkValue());
                // Maps each model field to its required flag, and a missing flag counts as false.
                Map<String, Object> fieldMap = new HashMap<>();
                for (Object object : fields) {
                    JSONObject o = (JSONObject)object;
                    fieldMap.put(o.getString("field"),
                            o.get("is_required") == null ? false : o.get("is_required"));
                }
                // Fields no longer in the model keep their old required flag.
                for (DynamicObject tarField : tarFields) {
                    Object isRequired = fieldMap.get(tarField.getString("field_name_tar"));
                    if (isRequired != null) {
                        tarField.set("is_required", isRequired);
                    }
                }

                // 固定主键时，禁用目标字段的候选主键列
                boolean flag = DataQueryUtil
                        .fixKey(IDataModelUtils.getDynamicObjectId("datamodetar", this.getModel()), null);
                // With a fixed key, the candidate key cell is disabled on every target row.
                if (flag) {
                    for (int i = 0; i < tarFields.size(); i++) {
                        this.getView().setEnable(false, i, "tar_fields", "is_candidate_key");
                    }
                }
            }
        }

        // A stored task without a target link gets the self connection link.
        if (etlTask.getLong("linktar") == 0L) {
            this.getModel().setValue("linktar", EPDMETLTaskHelper.getSelfDbLink().getLong("id"));
        }
    }

    /**
     * 初始化多维数据集
     */
    private void initMultiDs(DynamicObject multiDs) {
        // The target fields are cleared even when the dataset is cleared.
        this.getModel().deleteEntryData("tar_fields");
        if (null == multiDs) {
            return;
        }
        // The full dataset is loaded to read its app, model and business model id.
        DynamicObject multiDsFull =
                BusinessDataServiceHelper.loadSingle(multiDs.getLong("id"), EpdmDsMultiEnum.id.ID());
        this.getModel().setValue("apptar", multiDsFull.getString("app"));
        this.getModel().setValue("modeltar", multiDsFull.getDynamicObject("model"));
        this.getModel().setValue("bizmodeltarid", multiDsFull.getLong("bizmodelid"));
        // Dimensions are synced after the app, model and business model id are set.
        EPDMETLTaskHelper.syncDim(this.getView(), this.getModel(), false);

    }

    private void deploy() {
        try {
            // Validation runs first, and a failing one reports its messages without deploying.
            StringBuilder validityMsg = new StringBuilder();
            if (!this.validity(validityMsg)) {
                this.getView().showErrorNotification(ResManager.loadKDString("部署失败：%s",
                        "EtlTaskFormPlugin_6", "epm-epml-formplugin", new Object[] { validityMsg.toString() }));
                return;
            }
            // The task id is looked up by number, so an unsaved task with no stored row is
            // skipped.
            QFilter filter = new QFilter("number", "=", this.getModel().getValue("number"));
            DynamicObject taskObj =
                    QueryServiceHelper.queryOne("epdm_etl_task", "id", new QFilter[] { filter });
            if (taskObj != null) {
                OperationAgs operationAgs = new OperationAgs();
                operationAgs.setObjIds(Collections.singletonList(taskObj.getLong("id")));
                operationAgs.setFormView(this.getView());
                // The deployOnEdit operation gets the task id and this view.
                EtlTaskOpFactory.getEtlTaskOperation("deployOnEdit").execute(operationAgs);
                this.getModel().setDataChanged(false);
            }
        } catch (Exception e) {
            // Any exception is logged and its message shown.
            log.error("deploy fail:", e);
            this.getView().showErrorNotification(ResManager.loadKDString("部署失败：%s",
                    "EtlTaskFormPlugin_6", "epm-epml-formplugin", new Object[] { e.getMessage() }));
        }
    }

    private void displayAutoFill() {
        // Controls the autofill menu advconbaritemap.
        Object linksrc = this.getModel().getValue("linksrc");
        boolean isEntity = ETLSourceTypeEnum.ENTITY.getNumber()
                .equals(this.getModel().getValue("sourcetype"));
        boolean notBillEntry = isEntity
                && !BizObjectEnum.BILL_ENTITY.getValue().equals(this.getModel().getValue("bizobject"));
        boolean isCK = DataQueryUtil.isCk((DynamicObject)linksrc);
        // A non-entity source always shows the menu; an entity source shows it only for a bill
        // entity on a CK link, and hides it for any other business object.
        this.getView().setVisible((!notBillEntry && (isCK || !isEntity)), "advconbaritemap");
    }

    public void initDimTypeComboValues() {
        // The values 1, 2 and 3 show only for a dataset target, and every other value shows only
        // for other targets.
        boolean isMultiDsTarget = EPDMETLTaskHelper.isMultiDsTarget(this.getModel());
        // Every option is rebuilt with its name and value, with only the visibility set.
        List<String> multiDsDimTypes = Lists.newArrayList("1", "2", "3");
        ComboEdit dimTypeField = (ComboEdit)this.getControl("mddimtype");
        List<ValueMapItem> oldComboItems = ((ComboProp)dimTypeField.getProperty()).getComboItems();
        List<ComboItem> comboItems = new ArrayList<>(oldComboItems.size());

        for (ValueMapItem m : oldComboItems) {
            boolean visible =
                    multiDsDimTypes.contains(m.getValue()) ? isMultiDsTarget : !isMultiDsTarget;
            comboItems.add(new ComboItem(null, m.getName(), m.getValue(), visible));
        }
        dimTypeField.setComboItems(comboItems);
    }

    private void delBcmOldClearDataConfig(Long id) {
        // Only for a BCM target app are the clear-data configs of this task deleted.
        if (EPDMETLTaskHelper.isBcm(this.getModel(), "apptar")) {
            QFilter qf = new QFilter("collecttask", "=", id);
            DeleteServiceHelper.delete("epdm_cleardataconfig", new QFilter[] { qf });
        }
    }

    private Long getTarModelId() {
        // Returns 0 when no target model is chosen.
        DynamicObject modelObj = (DynamicObject)getModel().getValue("modeltar");
        Long modelId = modelObj == null ? 0L : modelObj.getLong("id");
        return modelId;
    }

    /**
     * 回填BCM目标已保存的清除数据配置
     */
    private void changeClearDataConfig4Bcm() {
        // For a BCM target, turns the stored clear-data configs into dimension range items and
        // passes them to the same helper that handles a range selector result.
        if (EPDMETLTaskHelper.isBcm(this.getModel(), "apptar")) {
            // Only an opened stored task has a primary key; with none nothing is filled.
            Long pkId = (Long)((BaseShowParameter)this.getView().getFormShowParameter()).getPkId();
            if (pkId != null) {
                QFilter qf = new QFilter("collecttask", "=", pkId);
                DynamicObject[] configs =
                        BusinessDataServiceHelper.load("epdm_cleardataconfig",
                                "dimmemberid,dimtype,membernumber,scope,scopetype",
                                new QFilter[] { qf });
                // No configs means nothing to fill.
                if (configs.length == 0) {
                    return;
                }
                // 获取目标字段中已经配置了的维度
                // key是维度编码，value是维度
                LinkedHashMap<String, Item> dimList = new LinkedHashMap<>();
                // Collects target fields of dimension type 1 as dimensions, keyed by dimension
                // number.
                DynamicObjectCollection tarFieldEntry = this.getModel().getEntryEntity("tar_fields");
                if (!tarFieldEntry.isEmpty()) {
                    for (DynamicObject row : tarFieldEntry) {
                        String fieldNumber = row.getString("field_name_tar");
                        String fieldName = row.getString("field_label_tar");
                        // Other dimension types are left out.
                        if ("1".equals(row.getString("mddimtype"))) {
                            dimList.put(fieldNumber, new Dimension(fieldNumber, fieldName, false));
                        }
                    }
                }
                Map<String/* dimnumber */, Map<Long/* memberId */, MemberRange>> memberIds =
                        new HashMap<>(16);
                // Each config becomes a member range, grouped by dimension and keyed by member id.
                for (DynamicObject dynamicObject : configs) {
                    MemberRange memberRange = new MemberRange();
                    memberRange.setMemberNumber(dynamicObject.getString("membernumber"));
                    memberRange.setScope(dynamicObject.getInt("scope"));
                    memberRange.setMember(dynamicObject.getBoolean("scopetype"));
                    String dimNumber = dynamicObject.getString("dimtype");
                    Long memberId = dynamicObject.getLong("dimmemberid");
                    memberRange.setMemberId(memberId);
                    memberIds.computeIfAbsent(dimNumber, k -> new HashMap<>(16)).put(memberId, memberRange);
                    // Configured dimensions leave this list, so it ends up holding only dimensions
                    // with no config.
                    dimList.remove(dimNumber);
                }

                // Dimension names and members are looked up in the CM app for the target model.
                Long modelId = getTarModelId();
                EpbsOperationResult<Map<Long, Map<String, Object>>> dimNumNameInfo =
                        AppBizServiceHelper.proxy(AppTypeEnum.CM)
                                .getAllDimenNumberByModel(modelId, 0L);
                // Missing data leaves the name map empty, and names become null.
                Map<Long, Map<String, Object>> allDimBcm = dimNumNameInfo.getData();
                Map<String, String> dimNumberNameMap = new HashMap<>(16); // 维度编码和名称
                if (allDimBcm != null) {
                    allDimBcm.values().forEach(dimMap -> dimNumberNameMap.put((String)dimMap.get("number"),
                            (String)dimMap.get("name")));
                }

                List<Item> itemList = new ArrayList<>(memberIds.size());
                // Each configured dimension becomes one item with its members.
                memberIds.forEach((dimNumber, memberMap) -> {
                    String dimName = dimNumberNameMap.get(dimNumber);
                    Dimension dimension = new Dimension(dimNumber, dimName, false);
                    itemList.add(dimension);

                    // 先按成员查询
                    EpbsOperationResult<Map<Long, Map<String, Object>>> result =
                            AppBizServiceHelper.proxy(AppTypeEnum.CM)
                                    .findMembersById(modelId, 0L, dimNumber, true, memberMap.keySet());
                    // Members are first looked up with the flag true.
                    Map<Long, Map<String, Object>> memberInfoMap = result.getData();

                    List<Range> memberList = new ArrayList<>(memberMap.size());
                    if (memberInfoMap != null) {
                        for (Map.Entry<Long, Map<String, Object>> entry : memberInfoMap.entrySet()) {
                            MemberRange member = memberMap.remove(entry.getKey());
                            if (member != null && entry.getValue() != null) {
                                member.setMemberName((String)entry.getValue().get("name"));
                                memberList.add(member);
                            }
                        }
                    }

                    // Ids not found the first time are looked up again with false and marked as
                    // non-members.
                    if (!memberMap.isEmpty()) {
                        // 剩下的再按非成员查询
                        result = AppBizServiceHelper.proxy(AppTypeEnum.CM)
                                .findMembersById(modelId, 0L, dimNumber, false, memberMap.keySet());
                        memberInfoMap = result.getData();

                        if (memberInfoMap != null) {
                            for (Map.Entry<Long, Map<String, Object>> entry : memberInfoMap.entrySet()) {
                                MemberRange member = memberMap.remove(entry.getKey());
                                if (member != null && entry.getValue() != null) {
                                    member.setMemberName((String)entry.getValue().get("name"));
                                    // Ids found by neither lookup are dropped.
                                    member.setMember(false);
                                    memberList.add(member);
                                }
                            }
                        }
                    }

                    // A dimension with no found members keeps no value list.
                    if (!memberList.isEmpty()) {
                        dimension.setValList(memberList);
                    }
                });

                // Unconfigured dimensions are appended after the configured ones.
                itemList.addAll(dimList.values());
                // The items are serialized to JSON as a list of Item.
                EPDMETLTaskHelper
                        .closedCallBackForEbRangeSelect(
                                this.getView(), ObjectSerialUtil.toJson4Nested(itemList, List.class, Item.class));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after binding so the change-view button is decided on the bound status.
        super.afterBindData(e);
        changeViewVisible();
    }

    private void changeViewVisible() {
        // The change-view button, hidden in beforeBindData, is shown only for a deployed task
        // whose target is a dataset, an entries target, or one that has a member map.
        if (ETLStatusEnum.Deployed.getNumber().equals(this.getModel().getValue("status")) && (
                EPDMETLTaskHelper.isMultiDsTarget(this.getModel()) || EPDMETLTaskHelper.hasMemberMap(this.getModel())
                        || EPDMETLTaskHelper.isEntriesTarget(this.getModel()))) {
            this.getView().setVisible(true, "changeview");
        }
    }
}
