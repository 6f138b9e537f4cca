/*
 * Backs the data model list page. A custom list data provider narrows every query, and for each
 * fetched page it loads side maps (model to main model id, table existence, display names) that
 * packageData then uses to format the preset, table-exists, name and type columns.
 * afterDoOperation dispatches toolbar operations by key, mostly by opening child forms whose
 * results come back through closedCallBack by action id, usually "refresh_list" to refresh the
 * list. Deleting takes three calls in order: beforeDoOperation cancels if any selected row is
 * preset, afterDoOperation asks for confirmation, and confirmCallBack runs the delete. The
 * model-to-main mapping passes from the data provider to openResourceEditor through the page cache
 * as JSON, so editors see the mapping of the most recently loaded page.
 */
package kd.epm.epdm.formplugin.datamodel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataimport.FileResourceImportHelper;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.common.bean.OpCodeInfo;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.elasticsearch.ESUtils;
import kd.epm.epbs.common.enums.epdm.CataLogPresetEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.tree.TreeBuilderUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.datamodel.helper.ImportMetaToIscxResourceHelper;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;
import kd.epm.epdm.common.enums.ResourceTypeGroupEnum;
import kd.epm.epdm.common.enums.form.EpdmDatamodelTableEnum;
import kd.epm.epdm.common.util.CatalogUtil;

public class DataModelListPlugin extends AbstractBaseListPlugin implements IOperationResult {

    private static final Log log = LogFactory.getLog(DataModelListPlugin.class);

    /**
     * Page cache key for the JSON map from data model id to main model id. getData writes it for
     * each loaded page and openResourceEditor reads it.
     */
    private static final String MODEL_MAPPING_CACHE = "dataModelToMain";

    /**
     * Per-page map from data model id to whether its table exists. It is replaced whenever getData
     * receives rows and is read only for the tableexists column, which shows false while the map
     * is null.
     */
    private Map<Long, Boolean> dataModelTableExist;
    /**
     * Per-page display names keyed by data model id. packageData uses a non-empty entry in place
     * of the stored name and otherwise keeps the default value.
     */
    private Map<Long, String> dataModelNames;

    /**
     * Ids excluded from every list query through the "not in" filter built in setQueryBuilder.
     */
    private Long[] filterEntity = DataModelServiceHelper.CkFilterEntity;

    /**
     * Page cache key whose value is passed as the node id parameter when the sync structure form
     * opens.
     */
    protected static String NODE_ID = "nodeId";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Hides the control keyed "syncstruct" once new data is created.
        getView().setVisible(false, "syncstruct");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        DynamicObject dyObject = e.getRowData();
        AbstractColumnDesc column = (AbstractColumnDesc) e.getSource();
        // A row is shown as preset only when its catalog number is the EPM business preset catalog
        // and its id maps to a preset enum entry. Rows in any other catalog show false even if
        // their id is a preset id.
        if (EpdmDatamodelEnum.ispreset.s().equals(column.getFieldKey())) {
            String catalogNumber = dyObject.getDynamicObject("catalog").getString("number");
            if (CataLogPresetEnum.EPM_BUSINESS.getNumber().equals(catalogNumber)) {
                DataModelPresetEnum dataModelPresetEnum = DataModelPresetEnum.getDataModelPreset((Long) dyObject.getPkValue());
                e.setFormatValue(dataModelPresetEnum != null);
            } else {
                e.setFormatValue(false);
            }
        } else if (EpdmDatamodelEnum.tableexists.s().equals(column.getFieldKey())) {
            // Reads the map built in getData. Before getData has received rows the map is null and
            // the column shows false.
            e.setFormatValue(null != dataModelTableExist && dataModelTableExist.get((Long) dyObject.getPkValue()));
        } else if (EpdmDatamodelEnum.name.s().equals(column.getFieldKey())) {
            // When the name is missing or empty, the default formatted value is left as it is.
            String name = MapUtils.isNotEmpty(dataModelNames) ? dataModelNames.get((Long) dyObject.getPkValue()) : null;
            if (StringUtils.isNotEmpty(name)) {
                e.setFormatValue(name);
            }
        } else if (e.getColKey().equals("type.name")) {
            // Replaces the stored type name with the name of the enum matched by the row's type
            // number.
            ResourceTypeEnum typeEnum = ResourceTypeEnum.get(dyObject.getString("type.number"));
            e.setFormatValue(typeEnum.getName());
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The provider keeps the page's own filters but adjusts them before each query. After each
        // fetch it refreshes the per-page cache and maps that packageData and openResourceEditor
        // depend on.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public void setQueryBuilder(QueryBuilder queryBuilder) {
                QFilter entityFilter = new QFilter("id", "not in", filterEntity);
                QFilter[] filters = queryBuilder.getFilters();
                // A type.name search filter whose text contains the DataComb or DataStruct enum
                // name is rewritten to the matching localized label. DataComb is tested first, so
                // text containing both names gets the DataComb label.
                for (QFilter filter : filters) {
                    if ("type.name".equals(filter.getProperty()) && filter.getValue() instanceof String && filter.getValue().toString().contains(ResourceTypeEnum.DataComb.getName())) {
                        filter.__setValue(ResManager.loadKDString("数据组合", "DataModelListPlugin_10", "epm-epml-formplugin"));
                    } else if ("type.name".equals(filter.getProperty()) && filter.getValue() instanceof String && filter.getValue().toString().contains(ResourceTypeEnum.DataStruct.getName())) {
                        filter.__setValue(ResManager.loadKDString("数据结构", "DataModelListPlugin_12", "epm-epml-formplugin"));
                    }
                }
                // The excluded-id filter and the hidden-model filter are appended after the user's
                // filters, so they apply to every search.
                List<QFilter> filterList = Lists.newArrayList(filters);
                filterList.add(entityFilter);
                filterList.add(CataLogPresetEnum.hideModelFilter());
                queryBuilder.setFilters(filterList.toArray(new QFilter[0]));
                super.setQueryBuilder(queryBuilder);
            }

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection dys = super.getData(start, limit);
                if (dys != null) { //对应现在的资源中心的记录
                    // The ids are collected in page order so the helpers can build maps for
                    // exactly the rows on this page.
                    List<Long> ids = new ArrayList<>(dys.size());
                    for (DynamicObject dy : dys) {
                        ids.add(dy.getLong("id"));
                    }
                    // Each fetch overwrites the cache entry and both field maps with data for the
                    // current page only. For example, loading page two replaces the maps built for
                    // page one.
                    Map<Long, Long> dataModelToMain = DataModelPresetHelper.getDataModelMainIdMap(ids);
                    DataModelListPlugin.this.getPageCache().put(MODEL_MAPPING_CACHE, JSON.toJSONString(dataModelToMain));
                    dataModelTableExist = DataModelPresetHelper.getDataModelTableExistMap(ids, dataModelToMain);
                    dataModelNames = DataModelPresetHelper.getDataModelNameMap(dataModelToMain);
                } else {
                    // A null page stores an empty JSON object, which openResourceEditor treats as
                    // having no mapping. The two field maps keep their previous values.
                    DataModelListPlugin.this.getPageCache().put(MODEL_MAPPING_CACHE, "{}");
                }
                return dys;
            }
        });
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Default hyperlink handling is always cancelled. Only the number column opens anything.
        args.setCancel(true);
        if ("number".equals(args.getFieldName())) {
            Long id = (Long) getFocusRowPkId();
            // There are three destinations. Combined models open the integrated-mode form, preset
            // models that have an entity open that entity in a new main tab, and all other models
            // go to openResourceEditor in non-copy mode.
            if (isDataComb(id)) { //为组合模型，打开组合模型的配置界面
                IntegratedModeUtils.openForm(this, null, id);
            } else {
                DataModelPresetEnum dataModelPresetEnum = DataModelPresetEnum.getDataModelPreset(id);
                if (dataModelPresetEnum != null && dataModelPresetEnum.getEntity() != null) {
                    Map<String, Object> params = new HashMap<>(16);
                    params.put("source_app", "epm");
                    params.put("datamodel", id);
                    // The tab's page id joins the entity key and this page's id.
                    FormOpener.showForm(this, dataModelPresetEnum.getEntity(), "", params, "",
                            ShowType.MainNewTabPage, dataModelPresetEnum.getEntity() + getView().getPageId());
                } else {
                    this.openResourceEditor(id.longValue(), false);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Stops at the first preset key among the selected rows and cancels the whole operation
        // with a tip. A selection that mixes preset and ordinary rows therefore deletes nothing.
        if ("delete".equals(operateKey)) {
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            boolean hasPreset = false;
            for (Object pkid : primaryKeyValues) {
                DataModelPresetEnum dataModelPresetEnum = DataModelPresetEnum.getDataModelPreset((Long) pkid);
                if (dataModelPresetEnum != null) { //为预置数据不允许删除
                    hasPreset = true;
                    break;
                }
            }
            if (hasPreset) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("预置数据模型不允许删除。", "DataModelListPlugin_1", "epm-epml-formplugin"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        FormOperate formOperate = (FormOperate) args.getSource();
        // The operation name is read from the option variables and used only for the log written
        // at the end.
        String operatename = formOperate.getOption().getVariableValue("operatename");
        // Stays null for operations that do not act on specific rows. Each branch that does sets
        // the keys passed to writeLog.
        Object[] primaryKeyValues = null;

        Map<String, Object> params = new HashMap<>(16);
        params.put("source_app", "epm");

        // The catalog id from the page cache is added as a Long only when non-empty, and is shared
        // by every branch that passes params.
        String catalogId = this.getCatalogId();
        if (StringUtils.isNotEmpty(catalogId)) {
            params.put("catalog", IDUtils.toLong(catalogId));
        }

        if ("select_type".equals(operateKey)) { //新增资源
            params.put("group", ResourceTypeGroupEnum.DataModel.value());
            FormOpener.showForm(this, "epdm_dm_type_select", "", params, "select_resource");
        } else if ("frommetadata".equals(operateKey)) { //源数据表新增
            params.putAll(CatalogUtil.getCatalogParam());
            FormOpener.showForm(this, "iscx_import_meta2resource", null, params, "get_meta");
        } else if ("copy_model".equals(operateKey)) { //复制资源
            // getSelectedId throws unless exactly one row is selected, so the copy, topology and
            // history branches stop before opening any form or writing the log.
            Long id = this.getSelectedId();
            primaryKeyValues = new Object[]{id};
            if (id != null) {
                this.openResourceEditor(id.longValue(), true);
            }
        } else if ("reverse".equals(operateKey)) { //实体建模
            FormOpener.showForm(this, "epdm_dm_reverse", null, params, "refresh_list");
        } else if ("topology".equals(operateKey)) {  //查看血缘
            long id = this.getSelectedId();
            primaryKeyValues = new Object[]{id};
            this.showTopologyView(id);
        } else if ("show_history".equals(operateKey)) {//查看历史日志
            Long selectedId = this.getSelectedId();
            primaryKeyValues = new Object[]{selectedId};
            // Opens the history list for the selected resource, filtered on resid equal to its id,
            // in a main tab with rights checking set.
            ListShowParameter param = new ListShowParameter();
            //动态表单id
            param.setBillFormId("isc_res_history");
            //列表
            param.setFormId("bos_list");
            //加入过滤 ，resid = selected 的资源id
            QFilter qFilter = new QFilter("resid", "=", selectedId);
            List<QFilter> qFilterList = Collections.singletonList(qFilter);
            param.getListFilterParameter().setQFilters(qFilterList);
            // 默认是模态展示 需要转换成 桌面新标签页展示
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(param, this.getView(), this.getBizAppId());
            param.setHasRight(true);
            getView().showForm(param);
        } else if ("import".equals(operateKey)) { //导入资源
            Map<String, Object> importParams = new HashMap<>(16);
            importParams.put("entityName", "epdm_dm");
            FormOpener.showForm(this, "epdm_dm_import", "", importParams, "import",
                    ShowType.MainNewTabPage, "epdm_dm_import" + getView().getPageId());
        } else if ("export".equals(operateKey) || "export_batch".equals(operateKey)) {
            // Export only records the selected keys for the operation log here.
            primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
        } else if ("delete".equals(operateKey)) {
            // The delete itself does not run here. The confirmation with callback id "delete"
            // triggers it in confirmCallBack, and the prompt shows the row count, so three
            // selected rows put 3 into the message.
            primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("delete", this);
            this.getView().showConfirm(String.format(ResManager.loadKDString(
                    "删除选中的%s条记录后将无法恢复，确定要删除该记录吗？", "DataModelListPlugin_2",
                    "epm-epml-formplugin"), primaryKeyValues.length), "", MessageBoxOptions.YesNo,
                    ConfirmTypes.Delete, confirmCallBacks);
        } else if ("excuteddl".equals(operateKey)) { //执行DDL
            // If any selected row is a combined model, an error is shown and the method returns
            // before the DDL form opens and before the log is written.
            for (ListSelectedRow selectedRow : this.getSelectedRows()) {
                if (isDataComb((Long) selectedRow.getPrimaryKeyValue())) {
                    this.getView().showErrorNotification(ResManager.loadKDString("组合模型需要在部署时执行DDL。", "DataModelListPlugin_13", "epm-epml-formplugin"));
                    return;
                }
            }
            // The DDL form receives the selected ids as a JSON string under "datamodel" when any
            // rows are selected.
            this.buildExcuteddlParams(params);
            FormOpener.showForm(this, "epdm_dm_excuteddl", null, params, "refresh_list");
        } else if ("load_entity".equals(operateKey)) { //导入本地预置文件 ck表、实体模型
            loadEntityFiles();
        } else if ("syncstruct".equals(operateKey)) { //同步多维模型
            // Passes on the node id previously stored under NODE_ID in the page cache; it is null
            // if nothing was stored.
            params.put(NODE_ID, this.getPageCache().get(NODE_ID));
            FormOpener.showForm(this, "epdm_dm_syncstruct", null, params, operateKey);
        }

        // Reached by every path that does not return or throw earlier. It logs the operation key
        // and name together with whatever keys the branch collected.
        writeLog("epdm_dm", new OpCodeInfo(formOperate.getOperateKey(), operatename), primaryKeyValues);
    }

    /**
     * Reads the bundled resource text, passes it trimmed through GZIPUtils.unZipAndBase64, and
     * parses the result as a JSON array. Each map element names its entity in "$entityname", is
     * deserialized into a DynamicObject of that entity and imported; non-map elements are skipped.
     * The ClickHouse tables are prepared only after all imports, and their message, if any, is
     * shown as a tip in place of the success notice.
     */
    protected void loadEntityFiles() {
        try {
            String voucherEntity = ESUtils.getResourceFileAsString("epml/entity/t_epm_entity.dts");
            JSONArray jsonArray = (JSONArray) JSONUtils.parse(GZIPUtils.unZipAndBase64(voucherEntity.trim()), JSONArray.class);
            for (Object object : jsonArray) {
                if (object instanceof Map) {
                    String entityName = ((Map<?, ?>) object).get("$entityname").toString();
                    DynamicObject importObj = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj(entityName,
                            JSONObject.toJSONString(object));
                    FileResourceImportHelper.importByDynamic(importObj, entityName);
                }
            }
            Optional<String> result = this.ckCreateTable();
            if (result.isPresent()) {
                this.getView().showTipNotification(result.get());
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "DataModelListPlugin_9", "epm-epml-formplugin"));
            }
        } catch (Exception ex) {
            log.error("loadEntityFiles", ex);
            throw new KDBizException(ResManager.loadKDString("实体模型导入失败。",
                    "DataModelListPlugin_8", "epm-epml-formplugin"));
        }
    }

    //创建凭证、余额、现金流量的ck表
    protected Optional<String> ckCreateTable() {
        // Once past the db-link step, ensures that the voucher, balance and cash flow tables exist
        // on the ClickHouse link and returns empty. A message is returned only from the db-link
        // step.
        String databaselink = EPDMConstant.getClickHouseLinkNoCheck();
        //若本身就是ck库，则无需创建dblink
        boolean isSelfCk = EpbsDataSourceFactory.isClickhouse(EPDMConstant.getDWRoute());
        // The db link is created only when the voucher preset is configured for ClickHouse and the
        // data warehouse route is not itself ClickHouse. If that helper returns a message, no
        // table is checked.
        if (EPDMConstant.isClickHouseByPreset(DataModelPresetEnum.T_EPM_VOUCHER.getId())
                && !isSelfCk) {
            Optional<String> result = MainModelCreateServiceHelper.createDBLinkByClickHouse(databaselink);
            if (result.isPresent()) {
                return result;
            }
        }
        // Each table is checked on its own and created only if missing, so running this again when
        // all three exist creates nothing.
        if (!MainModelCreateServiceHelper.tableExistByClickHouse(DataModelPresetEnum.T_EPM_VOUCHER.getId(), databaselink)) {
            MainModelCreateServiceHelper.createTableByClickHouse(DataModelPresetEnum.T_EPM_VOUCHER.getId(), databaselink);
        }
        if (!MainModelCreateServiceHelper.tableExistByClickHouse(DataModelPresetEnum.T_EPM_BALANCE.getId(), databaselink)) {
            MainModelCreateServiceHelper.createTableByClickHouse(DataModelPresetEnum.T_EPM_BALANCE.getId(), databaselink);
        }
        if (!MainModelCreateServiceHelper.tableExistByClickHouse(DataModelPresetEnum.T_EPM_CASHFLOW.getId(), databaselink)) {
            MainModelCreateServiceHelper.createTableByClickHouse(DataModelPresetEnum.T_EPM_CASHFLOW.getId(), databaselink);
        }
        return Optional.empty();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Proceeds only for the delete confirmation answered Yes. The keys are read again from the
        // current selection at this point.
        if ("delete".equals(messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            // The delete runs on "iscx_resource" with the "ishasright" variable set to true.
            OperationResult operationResult = OperationServiceHelper.executeOperate("delete",
                    "iscx_resource", primaryKeyValues, option);
            ListView listView = (ListView) this.getView();
            if (operationResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DataModelListPlugin_3", "epm-epml-formplugin"));
                listView.clearSelection();
                listView.refresh();
            } else {
                // On partial failure the result is displayed, and the list is still cleared and
                // refreshed when at least one key was deleted, so the removed rows disappear.
                listView.showOperationResult(operationResult);
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (!successPkIds.isEmpty()) {
                    listView.clearSelection();
                    listView.refresh();
                }
            }
        }
    }

    /**
     * Requires exactly one selected row. Zero rows or more than one throws a business exception
     * with a message telling the user which case applies.
     */
    private Long getSelectedId() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (selectedRows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择一行数据。", "DataModelListPlugin_4", "epm-epml-formplugin"));
        } else if (selectedRows.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("只能选择一行数据。", "DataModelListPlugin_5", "epm-epml-formplugin"));
        } else {
            return (Long) selectedRows.get(0).getPrimaryKeyValue();
        }
    }

    private void showTopologyView(long id) {
        // Non-positive ids open nothing. Otherwise the resource's type number and id are passed to
        // the topology view.
        if (id > 0L) {
            DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
            String type = res.getDynamicObject("type").getString("number");
            Map<String, Object> params = new HashMap<>(16);
            params.put("type", type);
            params.put("id", id);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("iscx_topology_view");
            //设置桌面新标签页展现
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, getView(), this.getBizAppId());
            //设置标签页ID
            formShowParameter.setPageId("iscx_topology_view" + this.getView().getPageId() + id);
            formShowParameter.setCustomParams(params);
            formShowParameter.setHasRight(true);
            this.getView().showForm(formShowParameter);
        }

    }

    private void openResourceEditor(long id, boolean isCopy) {
        // Loads only the type, dev_tenant and name fields, then maps the type id to a
        // ResourceTypeEnum that selects the editor.
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "epdm_dm", "type,dev_tenant,name");
        ResourceTypeEnum type = ResourceTypeEnum.get(res.getString("type.id"));
        String json = (String) this.getPageCache().get(MODEL_MAPPING_CACHE);
        // The cached JSON is parsed only when it looks like an object. Otherwise the generic
        // editor opens with model id 0.
        if (!StringUtils.isEmpty(json) && json.startsWith("{") && json.endsWith("}")) {
            JSONObject jObj = JSON.parseObject(json);
            long dataModelId = D.l(jObj.get(id));
            // A data table with a non-empty mapped id opens the main model form. A combined model
            // opens a modal copy form with "add" set to true, whatever isCopy is, and that form
            // reports back through "to_integrated_model". Every other type opens the type's own
            // edit form with the mapped id.
            if (!jObj.isEmpty() && IDUtils.isNotEmptyLong(dataModelId) && ResourceTypeEnum.DataTable == type) {
                DataModelListPlugin.openMainModel(id, dataModelId, this, isCopy, "refresh_list");
            } else if (ResourceTypeEnum.DataComb == type) {// 组合模型实体
                Map<String, Object> params = new HashMap<>(16);
                params.put("datamodel", id);
                params.put("add", true);
                FormOpener.showForm(this, IntegratedModeUtils.getEmrCMModelEntityKey(id, null, true), ResManager.loadKDString("复制组合模型", "DataModelListPlugin_11", "epm-epml-formplugin"),
                        params, "to_integrated_model", ShowType.Modal);
            } else {
                DataModelListPlugin.openResourceEditor(id, dataModelId, this, isCopy, "refresh_list", type.getEditFormId());
            }
        } else {
            DataModelListPlugin.openResourceEditor(id, 0, this, isCopy, "refresh_list", type.getEditFormId());
        }
    }

    /**
     * 查看编辑资源表单
     *
     * @param id          资源ID
     * @param dataModelId 模型ID
     * @param form        插件
     * @param isCopy      复制时为true
     * @param callBack    返回值回调时的自定义参数
     * @param editFormId  编辑表单ID
     */
    private static void openResourceEditor(long id, long dataModelId, AbstractFormPlugin form, boolean isCopy, String callBack, String editFormId) {
        // The copy flag is sent under "is_copy", while openMainModel sends it under "isCopy", so
        // each receiving form reads a different key.
        Map<String, Object> params = new HashMap<>(16);
        params.put("id", id);
        params.put("datamodel", dataModelId);
        params.put("is_copy", isCopy);
        params.put("source_app", "epm");
        params.putAll(CatalogUtil.getCatalogParam());
        FormOpener.showForm(form, editFormId, null, params, callBack);
    }

    /**
     * 打开单据模型页面
     *
     * @param resMainId 资源ID
     * @param id        模型ID
     * @param form      插件
     * @param isCopy    复制时为true
     * @param callBack  返回值回调时的自定义参数
     */
    private static void openMainModel(long resMainId, long id, AbstractFormPlugin form, boolean isCopy, String callBack) {
        // The resource id goes under "datamodel" and the model id under "id", the reverse of the
        // parameter names' order.
        Map<String, Object> params = new HashMap<>(16);
        params.put("datamodel", resMainId);
        params.put("id", id);
        params.put("isCopy", isCopy);
        params.put("source_app", "epm");
        FormOpener.showForm(form, EpdmDatamodelTableEnum.getFormId(), null, params, callBack);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Routes each child form's result by its action id. Unknown action ids are ignored.
        Object returnData = e.getReturnData();
        if ("select_resource".equals(e.getActionId())) {
            // The type selector returns a form id. Either the DataComb edit form or
            // "emr_integrated_mode" opens the integrated-mode form for the current catalog; any
            // other form id opens with the catalog parameters and reports back through
            // "refresh_list".
            String formId = D.s(returnData);
            if (formId != null) {
                Map<String, Object> params = new HashMap<>(16);
                // Here the catalog is the raw cached string, unlike afterDoOperation, which
                // converts it to a Long.
                params.put("catalog", getCatalogId());
                params.put("source_app", "epm");
                params.putAll(CatalogUtil.getCatalogParam());
                if (ResourceTypeEnum.DataComb.getEditFormId().equalsIgnoreCase(formId) || "emr_integrated_mode".equals(formId)) { //组合模型打开组合模型的配置界面
                    IntegratedModeUtils.openForm(this, IDUtils.toLong(getCatalogId()), null);
                } else {
                    FormOpener.showForm(this, formId, null, params, "refresh_list");
                }
            }
        } else if ("get_meta".equals(e.getActionId())) {
            if (returnData instanceof Map) {
                // The returned metadata map is handed to the import helper, which is given
                // "refresh_list" as its callback id.
                ImportMetaToIscxResourceHelper.showImportModel((Map<String, Object>) returnData, this, "refresh_list");
            }
        } else if ("refresh_list".equals(e.getActionId())) {
            if (returnData instanceof Map) {
                Map<String, Object> data = (Map<String, Object>) returnData;
                String msg = (String) data.get("msg");
                // A positive returned id refreshes the list, and the save notice is shown only
                // when the "saveSuccess" key is present. Without an id, the list refreshes only
                // when msg contains "success".
                if (D.l(data.get("id")) > 0) {
                    this.getView().invokeOperation("refresh");//刷新
                    if (data.containsKey("saveSuccess")) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DataModelListPlugin_6", "epm-epml-formplugin"));
                    }
                } else if (msg != null && msg.contains("success")) {
                    this.getView().invokeOperation("refresh");//刷新
                }
            }
        } else if ("to_integrated_model".equals(e.getActionId())) { // 复制时，打开组合模型配置页签
            if (returnData instanceof Map) {
                Map<String, Object> params = (Map<String, Object>) returnData;
                // The returned map is reused as the parameter map for the combined model form.
                // That form opens in a main tab whose id joins the DataComb type number and the
                // model id.
                Long id = IDUtils.toLong(params.get("datamodel"));
                if (IDUtils.isNotNull(id)) {
                    FormOpener.showForm(this, IntegratedModeUtils.getEmrCMModelEntityKey(id, null, false), "", params, "refresh_list", ShowType.MainNewTabPage,
                            ResourceTypeEnum.DataComb.getNumber() + id);
                }
            }
        } else if ("syncstruct".equals(e.getActionId())) {
            this.syncStructCallBack(e.getReturnData());
        }
    }

    protected String getCatalogId() {
        // Reads the catalog id from the view's page cache. When it is absent or empty,
        // afterDoOperation adds no catalog parameter.
        return this.getView().getPageCache().get("catalogId");
    }

    protected void buildExcuteddlParams(Map<String, Object> params) {
        // When nothing is selected, params is left unchanged.
        List<Long> datamodelIds = this.getSelectedIds();
        if (CollectionUtils.isEmpty(datamodelIds)) {
            return;
        }

        if (CollectionUtils.isNotEmpty(datamodelIds)) {
            params.put("datamodel", SerializationUtils.toJsonString(datamodelIds));
        }
    }

    protected boolean isDataComb(Long id) {
        // Loads the record's type on each call, so the DDL check loads one record per selected row
        // until it finds the first combined model.
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "epdm_dm", "type,dev_tenant,name");
        ResourceTypeEnum type = ResourceTypeEnum.get(res.getString("type.id"));
        return ResourceTypeEnum.DataComb == type;
    }

    // 同步多维模型
    protected void syncStructCallBack(Object returnData) {
        // Only a String result counts as success. It is treated as a catalog id, and the
        // "treeviewap" tree is refreshed at that node when both the id and the control are
        // present; a null or other result shows nothing.
        if (returnData instanceof String) {
            this.getView().showSuccessNotification(ResManager.loadKDString("同步多维模型成功。", "DataModelListPlugin_14", "epm-epml-formplugin"));
            String catalogId = D.s(returnData);
            if (StringUtils.isNotEmpty(catalogId)) {
                TreeView tree = this.getView().getControl("treeviewap");
                if (null != tree) {
                    TreeBuilderUtils.refreshTree(tree, catalogId);
                }
            }
        }
    }
}
