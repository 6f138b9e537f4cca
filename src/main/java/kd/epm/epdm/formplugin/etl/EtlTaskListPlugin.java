/*
 * Drives the list page for data integration (ETL) tasks. It limits rows to the user's data
 * permission, rewrites the schedule and source-model columns, and routes toolbar operations to
 * forms, exports, deletions and status changes. Most forms opened here carry a close callback
 * action id such as "base_add", "startbtn" or REFRESH. closedCallBack routes on that id and
 * refreshes the list whenever a child form returns data. Delete is logged in beforeDoOperation and
 * its follow-up runs in afterDoOperation, while every other operation is logged once at the end of
 * afterDoOperation. The overrides near the end plug into status changes inherited from the parent
 * list plugin.
 */
package kd.epm.epdm.formplugin.etl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.service.BizDataPermService;
import kd.epm.epbs.common.bean.OpCodeInfo;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.epdm.CataLogPresetEnum;
import kd.epm.epbs.common.export.ExportDynamicParamVo;
import kd.epm.epbs.common.export.ExportDynamicUtil;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.dataperm.EpdmBizDataPermHandler;
import kd.epm.epdm.business.dataperm.context.EpdmBizTreeListPermContext;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.common.util.IDataModelUtils;
import kd.epm.epdm.formplugin.etl.util.DataFlowTriggerUtil;
import kd.epm.epdm.formplugin.etl.util.DataQueryUtil;

public class EtlTaskListPlugin extends AbstractEtlListPlugin {

    private static final Log log = LogFactory.getLog(EtlTaskListPlugin.class);

    /**
     * Used as operation keys in the afterDoOperation switch, together with LIT_ADD and NOTICE_BTN.
     */
    public static final String BTN_ADD = "btnadd";

    private static final String LIT_ADD = "litadd";

    public static final String NOTICE_BTN = "notice_btn";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Hides the "isshowdisabled" control again after every data bind.
        getView().setVisible(false, new String[]{"isshowdisabled"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        //控制数据权限
        Map<String, String> customPram = new HashMap<>(8);
        // The permission service receives these two entries through the context's custom param:
        // the business number, and "creator_id" mapped to the field name "creater_id", spelled as
        // the code has it.
        customPram.put("bizNum", "epdm_etl_task");
        customPram.put("creator_id", "creater_id");
        // A null result adds no filter, so every row shows. Any non-null collection, even an empty
        // one, becomes an id-in filter on the list.
        Collection<Long> ids = BizDataPermService.INSTANCE.getBizRecords(createPermContext(customPram), null);
        if (ids != null) {
            e.getQFilters().add(new QFilter("id", "in", ids));
        }
    }

    /**
     * 创建数据权限上下文
     */
    private BizTreeListPermContext createPermContext(Object obj) {
        // Read-write permission on epdm_etl_task, checked by the EPDM handler, with the caller's
        // map attached as custom parameter.
        BizTreeListPermContext bizTreeListPermContext = new EpdmBizTreeListPermContext("epdm_etl_task", DataPermTypeEnum.READ_WRITE);
        bizTreeListPermContext.setCustomParam(obj);
        bizTreeListPermContext.setHandler(new EpdmBizDataPermHandler());
        return bizTreeListPermContext;
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection pageData = e.getPageData();
        for (DynamicObject row : pageData) {
            // Only rows whose run_type is "scheduled" are rewritten. Their raw schedule value is
            // replaced by a text of the next plans, with 2 passed as the count, before the page is
            // packaged. Other rows keep the stored value.
            if ("scheduled".equals(row.getString("run_type"))) {
                row.set("schedule", DataFlowTriggerUtil.getRecentTopPlansDesc(D.s(row.get("schedule")), 2));
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // When the list opens as an F7 picker, the number column is not a hyperlink, so clicking a
        // row picks it instead of opening the task.
        if ("bos_listf7".equals(this.getView().getFormShowParameter().getFormId())) {
            e.getNoLinkKey().add("number");
        }
        if (e.getSource() instanceof ColumnDesc) {
            ColumnDesc columnDesc = (ColumnDesc) e.getSource();
            if ("show_srcmodel".equals(columnDesc.getKey())) {
                DynamicObject rowData = e.getRowData();
                // The computed show_srcmodel column shows the source data model number, falling
                // back to the web API number. If both are null, the formatted value is left
                // unchanged.
                if (rowData.get("datamodesrc") != null) {
                    e.setFormatValue(rowData.get("datamodesrc.number"));
                } else if (rowData.get("webapi") != null) {
                    e.setFormatValue(rowData.get("webapi.number"));
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // "base_add" comes back from the base-info form opened by add or copy. The returned map's
        // nextFormId decides whether the quick-start dialog or the full task editor opens next. A
        // null return, for example a cancelled dialog, opens nothing.
        if ("base_add".equals(actionId)) {
            if (returnData != null) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EtlTaskListPlugin_1", "epm-epml-formplugin", new Object[0]));
                Map<String, Object> data = (Map<String, Object>) returnData;
                String nextFormId = (String) data.get("nextFormId");
                if ("epdm_etl_quick_start".equals(nextFormId)) {
                    openQuickStartForm(data);
                } else {
                    openStepForm(data);
                }
            }
        } else if ("startbtn".equals(actionId)) {
            // Start-task results from the voucher collection form are handed on with this list's
            // entity id.
            EPDMETLTaskHelper.etlCollectionPageBack(this.getView(), returnData, this.getBillList().getEntityId());
        }

        // Runs for any action id, so every child form that returns data triggers a list refresh.
        if (returnData != null) {
            ListView view = (ListView) this.getView();
            view.refresh();
        }
    }

    /**
     * Opens the task editor in a new main tab in "new" mode, using the id and number that the
     * base-info form returned.
     */
    private void openStepForm(Map<String, Object> returnData) {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), getBizAppId());
        formShowParameter.setCustomParam("number", returnData.get("number"));
        formShowParameter.setCustomParam("actType", "new");
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.setFormId("epdm_etl_task");
        formShowParameter.setPkId(returnData.get("id"));
        Object copyId = returnData.get("copyId");
        // A copyId overrides the pk set just above. For example, data {id: 10, copyId: 7} opens
        // record 7 with iscopy true.
        if (copyId != null) {
            formShowParameter.setPkId(copyId);
            formShowParameter.setCustomParam("iscopy", true);
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(this, REFRESH));
        getView().showForm(formShowParameter);
    }

    /**
     * Opens the quick-start wizard modally and passes through the six fields the base-info form
     * returned. The list refreshes on close through REFRESH.
     */
    private void openQuickStartForm(Map<String, Object> data) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("epdm_etl_quick_start");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setParentPageId(this.getView().getPageId());
        param.setCustomParam("id", data.get("id"));
        param.setCustomParam("number", data.get("number"));
        param.setCustomParam("name", data.get("name"));
        param.setCustomParam("remark", data.get("remark"));
        param.setCustomParam("sourcetype", data.get("sourcetype"));
        param.setCustomParam("tartype", data.get("tartype"));
        param.setCloseCallBack(new CloseCallBack(this, REFRESH));
        this.getView().showForm(param);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if ("number".equals(args.getFieldName())) {
            // The default navigation is cancelled, and the task editor opens instead in a new tab.
            args.setCancel(true); //不跳转默认
            BaseShowParameter formShowParameter = new BaseShowParameter();
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), getBizAppId());
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.setFormId("epdm_etl_task");
            // With no focused row, the editor opens without a pk or the edit parameters.
            if (this.getFocusRowPkId() != null) {
                formShowParameter.setPkId(this.getFocusRowPkId());
                // The page id is the list page id followed by the task id, for example "abc" and
                // 123 give "abc123". Clicking the same task again therefore targets the same page
                // id.
                formShowParameter.setPageId(this.getView().getPageId() + this.getFocusRowPkId());
                formShowParameter.setCustomParam("id", this.getFocusRowPkId());
                formShowParameter.setCustomParam("actType", "edit");
                // The cast needs the focused pk to be a Long. The call is made before the form is
                // shown.
                EPDMETLTaskHelper.upgradeVcId((Long) this.getFocusRowPkId());
            }
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "refresh_list"));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // Delete is logged here, before it runs, so the selected rows' numbers can still be read;
        // their tasks are disabled in afterDoOperation once the delete succeeded.
        // afterDoOperation skips its own log entry for delete so the operation is not logged twice.
        if ("delete".equals(operateKey)) {
            // Read before the delete runs, while the selected rows can still be resolved for the
            // log entry.
            Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
            String operateName = ResManager.loadKDString("删除", "EtlTaskListPlugin_4", "epm-epml-formplugin", new Object[0]);
            writeLog("epdm_etl_task", new OpCodeInfo(operateKey, operateName), primaryKeyValues);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // A failed operation returns here with no follow-up and no log. A null result is treated
        // as success.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        String operateKey = args.getOperateKey();
        FormOperate formOperate = (FormOperate) args.getSource();
        // The log name comes from the operation's "operatename" variable, not from a resource
        // string.
        String operatename = formOperate.getOption().getVariableValue("operatename");

        // Stays null for branches that never set it, such as export, import, startbtn, iscx_debug,
        // openvar, monitor and unknown keys, so their log entries carry no ids.
        Object[] primaryKeyValues = null;
        switch (operateKey) {
            //运行参数修改
            case "running_conf":
                primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                // Exactly one row is required. The selection is captured before this check, so the
                // log below still records it even when only the tip is shown.
                if (getSelectedRows().size() != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EtlTaskListPlugin_5", "epm-epml-formplugin", new Object[0]));
                    break;
                }
                Map<String, Object> param = new HashMap<>(16);
                param.put("id", primaryKeyValues[0]);
                // The dialog's action id is the operation key "running_conf", so its close reaches
                // closedCallBack only through the generic refresh on returned data.
                FormOpener.showForm(this, "epdm_etl_running_conf", ResManager.loadKDString("启动方案修改", "EtlTaskListPlugin_6", "epm-epml-formplugin", new Object[0]), param, operateKey);
                break;
            case "export": //导出
                export();
                break;
            case "import": //导入
                Map<String, Object> params = new HashMap<>(16);
                params.put("entityName", "epdm_etl_task");
                FormOpener.showForm(this, "epdm_etl_task_import", "", params, "refresh_list", ShowType.MainNewTabPage, "epdm_etl_task_import" + this.getView().getPageId());
                break;
            case "deploy_lst": // 部署任务
                primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                // Deploy hands the inherited act the selected ids, the accepted current status
                // ToBeDeployed and the target Deployed.
                act(primaryKeyValues, "deploy", ResManager.loadKDString("部署任务", "EtlTaskListPlugin_7", "epm-epml-formplugin", new Object[0]), new ETLStatusEnum[]{ETLStatusEnum.ToBeDeployed}, ETLStatusEnum.Deployed);
                break;
            case "startbtn":
                showVoucherCollectionPage();
                break;
            case "copy":
                // If the count is not one, primaryKeyValues stays null and copy is logged without
                // ids.
                if (getSelectedRows().size() != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EtlTaskListPlugin_5", "epm-epml-formplugin", new Object[0]));
                    break;
                }
                Object primaryKeyValue = getSelectedRows().get(0).getPrimaryKeyValue();
                primaryKeyValues = new Object[]{primaryKeyValue};
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("epdm_etl_info");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The base-info form opens in add-new mode with iscopy and the source id. Its
                // "base_add" callback leads into the same path as a new task, where the returned
                // copyId selects the record the editor loads.
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                Map<String, Object> customParams = formShowParameter.getCustomParams();
                customParams.put("iscopy", true);
                customParams.put("id", primaryKeyValue);
                customParams.put("actType", "new");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "base_add"));
                this.getView().showForm(formShowParameter);
                break;
            case "delete":
                primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                // The deleted tasks are disabled, and clear-data configurations whose collecttask is
                // one of them are deleted as well. This is skipped when nothing is selected.
                if (primaryKeyValues != null && primaryKeyValues.length > 0) {
                    disableAfterDel(primaryKeyValues);//删除之后，禁用
                    QFilter delfilter = new QFilter("collecttask", "in", primaryKeyValues);
                    DeleteServiceHelper.delete("epdm_cleardataconfig", delfilter.toArray());
                }
                break;
            case BTN_ADD:
            case LIT_ADD:
                primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                // The selection is read only for the log. The base-info form opens empty, and its
                // close continues in the "base_add" branch of closedCallBack.
                DataQueryUtil.openBaseInfoForm(this, null, "base_add");
                break;
            case NOTICE_BTN:
                primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                // Opens the notice-send list. The two numbers are passed to the helper as given.
                DataQueryUtil.openBaseList(this, 1000, 600, "epdm_etl_notice_send");
                break;
            case "iscx_debug":
                FormOpener.showForm(this, "epdm_etl_iscx_debug", "", null, operateKey);
                break;
            case "openvar":
                FormOpener.openBaseList(this, "epdm_etl_task_var", null, "40%", "60%", null, null);
                break;
            case "monitor":
                openMonitorForm();
                break;
            case "disable":
                primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                // Disable accepts only tasks whose current state is Enabled. Enable, below,
                // accepts only Disabled ones. Both pass an extra true flag to the inherited act.
                // The matching rows come from getRowsByStatus, which checks the usable field for
                // these two states.
                act(primaryKeyValues, "disable", ResManager.loadKDString("禁用", "EtlTaskListPlugin_12", "epm-epml-formplugin", new Object[0]), new ETLStatusEnum[]{ETLStatusEnum.Enabled}, ETLStatusEnum.Disabled, true);
                break;
            case "enable":
                primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                act(primaryKeyValues, "enable", ResManager.loadKDString("启用", "EtlTaskListPlugin_13", "epm-epml-formplugin", new Object[0]), new ETLStatusEnum[]{ETLStatusEnum.Disabled}, ETLStatusEnum.Enabled, true);
                break;
            default:
        }
        if (!"delete".equals(operateKey)) {
            writeLog("epdm_etl_task", new OpCodeInfo(operateKey, operatename), primaryKeyValues);
        }
    }

    /**
     * Opens the running-status list in a new main tab, passing the selected task ids as strings
     * under "taskIds". With no selection nothing opens.
     */
    private void openMonitorForm() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (selectedRows != null && !selectedRows.isEmpty()) {
            List<String> taskIds = selectedRows.stream().map(row -> row.getPrimaryKeyValue().toString()).collect(Collectors.toList());
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setFormId("bos_list");
            listShowParameter.setBillFormId("epdm_etl_running_status");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listShowParameter.setCustomParam("taskIds", taskIds);
            this.getView().showForm(listShowParameter);
        }
    }

    private void export() {
        // Loads the full task objects for the selected rows. Everything below changes only these
        // in-memory copies before they are written to the export file.
        Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(primaryKeyValues, MetadataServiceHelper.getDataEntityType("epdm_etl_task"));
        List<String> numbers = Arrays.stream(dynamicObjects).map(e -> e.getString("number")).collect(Collectors.toList());
        // The file name is the task numbers joined by "&" and cut to 30 characters. For example,
        // three 12-character numbers give 38 characters, cut to 30, and ".dts" is appended later.
        String fileName = String.join("&", numbers);
        if (fileName.length() > 30) {
            fileName = fileName.substring(0, 30);
        }

        List<Long> refDataModelIds = new ArrayList<>(10);
        for (DynamicObject dynamicObject : dynamicObjects) {
            long dataModelSrcId = dynamicObject.getLong("datamodesrc_id");
            // Ids of zero or less are skipped, so tasks without a source or target data model add
            // nothing to the reference list.
            if (dataModelSrcId > 0) {
                refDataModelIds.add(dataModelSrcId);
            }

            long dataModelTarId = dynamicObject.getLong("datamodetar_id");
            if (dataModelTarId > 0) {
                refDataModelIds.add(dataModelTarId);
            }
        }

        List<DynamicObject> refList = new ArrayList<>(10);
        if (!refDataModelIds.isEmpty()) {
            // Finds the preset records that point at the referenced data models, then fully loads
            // them so they are exported as reference objects next to the tasks.
            DynamicObjectCollection collection = QueryServiceHelper.query("epdm_dm_preset", "id", new QFilter[]{new QFilter("datamodel", "in", refDataModelIds)});
            List<Long> ids = collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            DynamicObject[] refs = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("epdm_dm_preset"));
            refList.addAll(Arrays.asList(refs));
        }

        QFilter qFilter = new QFilter("number", "in", CataLogPresetEnum.allNumbers());
        DynamicObjectCollection cataLogs = QueryServiceHelper.query("iscx_catalog", "id", qFilter.toArray());
        // Catalog ids whose numbers appear in the preset catalog enum are turned into keys of the
        // form "iscx_catalog_<id>". The set is passed to the export as its last argument.
        Set<String> cataLogIds = cataLogs.stream().map(o -> "iscx_catalog_" + o.getLong("id")).collect(Collectors.toSet());
        Set<String> igPkSet = new HashSet<>(16);
        igPkSet.addAll(cataLogIds);


        // Member-map links and datamodelmid are cleared before export, so these references are not
        // carried into the file.
        clearMemberMap(dynamicObjects);
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("datamodelmid", null);
        }

        // Has to run before the export call, because it writes the model numbers into
        // show_srcmodel on the objects being exported.
        saveBizModelNumWhenExport(dynamicObjects);

        ExportDynamicParamVo exportDynamicParamVo = new ExportDynamicParamVo(this.getView(), fileName + ".dts", dynamicObjects, refList.toArray(new DynamicObject[0]), null, igPkSet);
        ExportDynamicUtil.export(exportDynamicParamVo);
    }

    /**
     * Runs only after a successful delete. Each deleted task id is converted to a long and passed
     * to disableAnyway with the fixed argument 5.
     */
    private void disableAfterDel(Object[] primaryKeyValues) {
        IscxService iscxService = new IscxService();
        for (Object primaryKeyValue : primaryKeyValues) {
            iscxService.disableAnyway(D.l(primaryKeyValue), 5);
        }
    }

    /**
     * Nulls the membermap reference on every mapping_entries row and the mid2_membermap reference
     * on every mid_to_tar row of each task.
     */
    private void clearMemberMap(DynamicObject[] dynamicObjects) {
        for (DynamicObject etlTask : dynamicObjects) {
            for (DynamicObject mapping : etlTask.getDynamicObjectCollection("mapping_entries")) {
                mapping.set("membermap", null);
            }

            for (DynamicObject midToTarMapping : etlTask.getDynamicObjectCollection("mid_to_tar")) {
                midToTarMapping.set("mid2_membermap", null);
            }
        }
    }

    /**
     * 导出数据集成任务时保存业务模型、系统模型标识、目标模型、系统模型标识到数据集成任务。
     *
     * @param dynamicObjects <p>数据集成任务元数据<p/>
     */
    public void saveBizModelNumWhenExport(DynamicObject[] dynamicObjects) {
        for (DynamicObject etlTask : dynamicObjects) {
            // 下标0-2：源的类型、体系编码、业务模型编码；3-5：目标的类型、体系编码、业务模型或扩展模型编码
            List<String> showModelNumList = Lists.newArrayList(" ", " ", " ", " ", " ", " ");
            // 多源任务，且源系统为EMR系统
            if (EPDMETLTaskHelper.isMultiDsSrc(etlTask)) {
                // Only an EMR source app fills the slots here. The business model is looked up by
                // bizmodelsrcid, and when no record is found the slots stay blank.
                if (AppTypeEnum.EMR.getAppNum().equals(etlTask.getString("appsrc"))) {
                    QFilter qFilter = new QFilter("id", "=", etlTask.getLong("bizmodelsrcid"));
                    DynamicObject bizModel = QueryServiceHelper.queryOne("emr_bizmodel", "number", new QFilter[]{qFilter});
                    if (null != bizModel) {
                        showModelNumList.set(0, "MULTI");
                        showModelNumList.set(1, D.s(IDataModelUtils.getEntityValue(etlTask, "modelsrc", "shownumber")));
                        showModelNumList.set(2, bizModel.getString("number"));
                    }
                }
            } else if (EPDMETLTaskHelper.isEmrRelationSrc(etlTask)) {
                Long mainModelId = etlTask.getLong("datamodesrc_id");
                // The source data model id is mapped to its main id, and the business-model
                // extension is queried with that main id. A null MDModel leaves the source slots
                // blank.
                Map<Long, Long> idMap = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(mainModelId));
                MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExt(idMap.get(mainModelId));
                if (mdModel != null) {
                    // The model cache supplies both the system model's show number and the
                    // business model number for the "EMR_REL" marker.
                    EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(mdModel.getModelId());
                    BizModelBean bizModelBean = epbsModelCache.getBizModelById(mdModel.getBusModelId());
                    showModelNumList.set(0, "EMR_REL");
                    showModelNumList.set(1, epbsModelCache.getModel().getShowNumber());
                    showModelNumList.set(2, bizModelBean.getNumber());
                }
            }
            if (EPDMETLTaskHelper.isMultiDsTarget(etlTask)) {
                // An EMR target reads emr_bizmodel. A CM target reads the extension model from
                // bcm_extendsmodel, only for a positive id, and marks it "EXTBCM". Any other
                // target app leaves slots 3 to 5 blank.
                if (AppTypeEnum.EMR.getAppNum().equals(etlTask.getString("apptar"))) {
                    QFilter qFilter = new QFilter("id", "=", etlTask.getLong("bizmodeltarid"));
                    DynamicObject bizModel = QueryServiceHelper.queryOne("emr_bizmodel", "number", new QFilter[]{qFilter});
                    if (null != bizModel) {
                        showModelNumList.set(3, "MULTI");
                        showModelNumList.set(4, D.s(IDataModelUtils.getEntityValue(etlTask, "modeltar", "shownumber")));
                        showModelNumList.set(5, bizModel.getString("number"));
                    }
                } else if (AppTypeEnum.CM.getAppNum().equals(etlTask.getString("apptar"))) {
                    long bizModelTarId = etlTask.getLong("bizmodeltarid");
                    if (bizModelTarId > 0) {
                        DynamicObject bizModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "number", new QFilter[]{new QFilter("id", "=", bizModelTarId)});
                        if (null != bizModel) {
                            showModelNumList.set(3, "EXTBCM");
                            showModelNumList.set(4, D.s(IDataModelUtils.getEntityValue(etlTask, "modeltar", "shownumber")));
                            showModelNumList.set(5, bizModel.getString("number"));
                        }
                    }
                }
            } else if (EPDMETLTaskHelper.isEmrRelationTarget(etlTask)) {
                // Same lookup as the EMR relation source branch, but it starts from the target
                // data model id and fills slots 3 to 5.
                Long mainModelId = etlTask.getLong("datamodetar_id");
                Map<Long, Long> idMap = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(mainModelId));
                MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExt(idMap.get(mainModelId));
                if (mdModel != null) {
                    EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(mdModel.getModelId());
                    BizModelBean bizModelBean = epbsModelCache.getBizModelById(mdModel.getBusModelId());
                    showModelNumList.set(3, "EMR_REL");
                    showModelNumList.set(4, epbsModelCache.getModel().getShowNumber());
                    showModelNumList.set(5, bizModelBean.getNumber());
                }
            }

            StringJoiner showModelNumJoiner = new StringJoiner(",");
            for (String s : showModelNumList) {
                showModelNumJoiner.add(s);
            }
            // Written onto the task object itself, so the numbers travel with the exported task.
            etlTask.set("show_srcmodel", showModelNumJoiner.toString());
        }
    }

    /**
     * Opens the task-start form modally in add-new mode with the selected task ids. Its "startbtn"
     * callback hands the result to the ETL task helper in closedCallBack.
     */
    protected void showVoucherCollectionPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("epdm_vouchercollection");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCaption(ResManager.loadKDString("任务启动", "EtlTaskListPlugin_8", "epm-epml-formplugin", new Object[0]));
        DynamicObject[] tasks = getFirstFromSelectedRows(this.getSelectedRows());
        if (ArrayUtils.isNotEmpty(tasks)) {
            for (DynamicObject task : tasks) {
                String status = D.s(task.get("status"));
                String number = D.s(task.get("number"));
                // Every selected task must be Deployed. The first one that is not shows an error
                // with its number and status name, and the method returns without logging or
                // opening the form.
                if (!ETLStatusEnum.Deployed.getNumber().equals(status)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前选择的任务%1$s，状态为%2$s，不满足执行条件。", "EtlTaskListPlugin_9", "epm-epml-formplugin", new Object[0]), number, ETLStatusEnum.getName(status)));
                    return;
                }
            }
            // The ids come from the list selection and are cast to Long. With no selection the
            // form opens with no "id" parameter.
            List<Long> ids = this.getSelectedRows().stream().map(e -> (Long) e.getPrimaryKeyValue()).collect(Collectors.toList());
            showParameter.setCustomParam("id", ids);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, "startbtn"));
        // A failure while writing the start-task log is only logged as a warning, so the start
        // form still opens.
        try {
            writeLog(new OperationTypeInfo("starttask", new MultiLangEnumBridge("启动任务", "EtlTaskListPlugin_10", "epm-epml-formplugin")), null);
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Loads every selected task, not only the first, with just the id, number, status and run_type
     * fields. It returns null for a null or empty selection, which the caller's isNotEmpty check
     * handles.
     */
    public DynamicObject[] getFirstFromSelectedRows(ListSelectedRowCollection selectedRows) {
        if (null != selectedRows && !selectedRows.isEmpty()) {
            QFilter filter = new QFilter("id", "in", selectedRows.stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toList()));
            return BusinessDataServiceHelper.load("epdm_etl_task", "id,number,status,run_type", new QFilter[]{filter});
        } else {
            return null;
        }
    }

    @Override
    public DynamicObject[] getRowsByStatus(List<ETLStatusEnum> currList, Object[] primaryKeyValues) {
        List<String> statusList = currList.stream().map(ETLStatusEnum::getNumber).collect(Collectors.toList());
        QFilter filterStatus = new QFilter("status", "in", statusList);
        QFilter filter = new QFilter("id", "in", primaryKeyValues);
        // Enabled and Disabled are matched on the usable field, because deployment state is kept
        // in status. For example, currList [Enabled] filters usable, while [ToBeDeployed] filters
        // status.
        if (currList.contains(ETLStatusEnum.Disabled) || currList.contains(ETLStatusEnum.Enabled)) {
            filterStatus = new QFilter("usable", "in", statusList);
        }
        DynamicObjectCollection ids = QueryServiceHelper.query("epdm_etl_task", "id", new QFilter[]{filter, filterStatus});
        List<Long> idList = new ArrayList<>(10);
        ids.forEach(dy -> idList.add(dy.getLong("id")));
        return BusinessDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("epdm_etl_task"));
    }

    /**
     * 重新执行
     */
    @Override
    public void retry(DynamicObject[] objects, ETLStatusEnum tar, IscxService iscxService, List<DynamicObject> updates) {
    }

    /**
     * 禁用任务
     */
    @Override
    public void disable(DynamicObject[] objects, ETLStatusEnum tar, IscxService iscxService, List<DynamicObject> updates) {
        // Null entries are skipped. Every other task gets the target usable value and is appended
        // to updates for the caller.
        for (DynamicObject obj : objects) {
            if (null != obj) {
                obj.set("usable", tar.getNumber());
                // A deployed task is also disabled through the service, with the fixed argument 5,
                // and set back to ToBeDeployed, so it has to be deployed again after re-enabling.
                if (ETLStatusEnum.Deployed.getNumber().equals(obj.getString("status"))) {
                    long id = obj.getLong("id");
                    iscxService.disableAnyway(id, 5);
                    obj.set("status", ETLStatusEnum.ToBeDeployed.getNumber());
                }
                updates.add(obj);
            }
        }
    }

    /**
     * 尝试终止
     */
    @Override
    public void tryTerminate(DynamicObject[] objects, ETLStatusEnum tar, IscxService iscxService, List<DynamicObject> updates) {
    }

    /**
     * Returns the opening form's id, but for a list show parameter it returns the bill form id.
     * For example, a "bos_list" showing "epdm_etl_task" yields "epdm_etl_task".
     */
    public String getFormId(PreOpenFormEventArgs e) {
        String formId = ((FormShowParameter) e.getSource()).getFormId();
        if (e.getFormShowParameter() instanceof ListShowParameter) {
            formId = ((ListShowParameter) e.getFormShowParameter()).getBillFormId();
        }
        return formId;
    }
}
