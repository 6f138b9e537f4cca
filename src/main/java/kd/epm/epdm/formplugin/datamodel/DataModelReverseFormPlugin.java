/*
 * Reverse-engineers data models from tables of a chosen data source into a chosen catalog. The
 * user fills databaselink, catalog and a comma-separated table field. When the ok operation
 * succeeds, afterDoOperation rejects preset tables, then looks up models that already carry the
 * derived numbers. It either asks for overwrite confirmation or calls save directly, and
 * confirmCallBack reaches save only on a Yes to that prompt. The lookup and save both derive their
 * names through addTableNameSuffix, so they work on the same names.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.DBTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.datamodel.helper.ResEditorUtil;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;

/**
 * 数据模型反向工程
 */
public class DataModelReverseFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(DataModelReverseFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The catalog picker gets its own listener, bound to the data entity resource type; the
        // data source picker is handled by this class's beforeF7Select.
        BeforeF7SelectListener listener = new CatalogF7SelectListener(this,ResourceTypeEnum.DataEntity.getNumber());
        BasedataEdit catalogF7 = getView().getControl("catalog");
        if(catalogF7 != null){
            catalogF7.addBeforeF7SelectListener(listener);
        }


        BasedataEdit databaselinkF7 = getView().getControl("databaselink");
        databaselinkF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        this.getModel().setValue("tip", ResManager.loadKDString("注意事项：逆向工程仅支持指定数据源/数据表从数据源中加载对应元数据至数据模型列表中，如您需要对原数据表进行修改（如指定数据表的隐私字段等），请在反向建模完成后，在数据模型列表打开对应的模型进行修改。","DataModelReverseFormPlugin_1","epm-epml-formplugin",new Object[0]));

        // The catalog field is preset from the opener's custom parameter 'catalog', so the dialog
        // can open inside a known catalog.
        Object catalog = this.getView().getFormShowParameter().getCustomParam("catalog");
        this.getModel().setValue("catalog",catalog);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        //操作失败，则不进行处理
        if(operationResult != null && !operationResult.isSuccess()){
            return;
        }

        if("ok".equals(operateKey)) {

            DynamicObject dataBaseLink = (DynamicObject)this.getModel().getValue("databaselink");
            Long catalogId = (Long) this.getModel().getValue("catalog_id");
            String table = (String)this.getModel().getValue("table");
            // split neither trims nor drops inner blanks, so 'a, b' yields 'a' and ' b'; the raw
            // names are checked against presets, while the lookup and save use the derived names.
            String[] tables = table.split(",");

            // 校验选择表中是否存在预置模型
            DynamicObject cataLogDy = BusinessDataServiceHelper.loadSingle(catalogId,"iscx_catalog","number");
            String cataLogNumber = cataLogDy.getString("number");
            // Stops at the first preset table, so only that name appears in the notice and nothing
            // is looked up or saved.
            for (String tableName : tables) {
                DataModelPresetEnum dataModelPresetEnum = DataModelPresetEnum.getDataModelPreset(tableName,cataLogNumber);
                if (null != dataModelPresetEnum) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("表%s不允许生成数据模型。",
                            "DataModelReverseFormPlugin_2", "epm-epml-formplugin", new Object[0]), tableName));
                    return;
                }
            }


            // Finds data-table models in the same catalog whose number equals a derived table
            // name; any hit means save would overwrite an existing model, so the user must confirm
            // first.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epdm_dm",
                    "number,catalog",
                    new QFilter[]{new QFilter("number", "in", addTableNameSuffix(tables, dataBaseLink)),
                            new QFilter("type", "=", ResourceTypeEnum.DataTable.getNumber()),
                            new QFilter("catalog", "=", catalogId)}
            );
            List<String> existNumbers = dynamicObjects.stream().map(o->o.getString("number")).collect(Collectors.toList());
            if(!existNumbers.isEmpty()){

                // The callback id btnok routes the answer to confirmCallBack, which calls save
                // only on Yes; No leaves the dialog open with nothing saved.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btnok",this);
                this.getView().showConfirm(String.format(ResManager.loadKDString("当前模型集下已经存在编码为：%s的数据模型，此操作会将所填数据表的最新表结构覆盖到对应数据模型中，请确认是否更新覆盖。",
                                "DataModelReverseFormPlugin_3",
                                "epm-epml-formplugin",new Object[0]),
                        String.join("、", existNumbers)),
                        "",MessageBoxOptions.YesNo, ConfirmTypes.Default,confirmCallBacks);
            }else {
                save();
            }
        }

    }

    /**
     * Maps each entered table name to the name used as a model number, chosen by the data source's
     * database_type compared case-insensitively. Types other than SELF and CURRENTDB keep the
     * name. CURRENTDB cuts everything from the first '@', so 't_a@x' becomes 't_a'. SELF keeps a
     * name containing '@' and otherwise appends the helper's suffix. A null database_type matches
     * neither constant and takes the first branch. Output order and length match the input.
     */
    private List<String> addTableNameSuffix(String[] tables, DynamicObject dataBaseLink){

        String dataBaseType = dataBaseLink.getString("database_type");
        String tableNameSuffix = MainModelCreateServiceHelper.getTableNameSuffix();

        List<String> tableNameList = new ArrayList<>(tables.length);
        Arrays.stream(tables).forEach(t->{

            if(!DBTypeEnum.SELF.name().equalsIgnoreCase(dataBaseType) && !DBTypeEnum.CURRENTDB.name().equalsIgnoreCase(dataBaseType)){
                tableNameList.add(t);

            }else if(DBTypeEnum.CURRENTDB.name().equalsIgnoreCase(dataBaseType)){
                int pos = t.indexOf("@");
                if (pos >= 0){
                    tableNameList.add(t.substring(0, pos));
                }else {
                    tableNameList.add(t);
                }
            } else if(t.indexOf("@") >= 0){
                tableNameList.add(t);
            }else {
                tableNameList.add(t + tableNameSuffix);
            }
        });
        return tableNameList;
    }

    /**
     * Re-reads the form fields instead of taking arguments, so it can run both directly from
     * afterDoOperation and later from confirmCallBack.
     */
    private void save() {
        DynamicObject dataBaseLink = (DynamicObject)this.getModel().getValue("databaselink");
        Long catalogId = (Long) this.getModel().getValue("catalog_id");

        String table = (String)this.getModel().getValue("table");
        String[] tables = table.split(",");

        StringBuilder msg = new StringBuilder();
        try {
            String databaselink = dataBaseLink.getString("number");
            List<Map<String, Object>> response = ResEditorUtil.buildResModel(dataBaseLink,
                    addTableNameSuffix(tables, dataBaseLink),
                    catalogId);
            // An entry without id is a failure: its error text, with blank-line pairs collapsed to
            // single line breaks, is numbered by position plus one. An entry with id is loaded and
            // copied into the epdm data model at once, so successful entries are copied even when
            // other entries fail.
            for (int i = 0; i < response.size(); i++) {
                Map<String, Object> map = response.get(i);
                Long id = (Long) map.get("id");
                if (id == null) {
                    msg.append(i + 1).append(".").append(((String) map.get("error")).replace("\r\n\r\n", "\r\n")).append("\n\n");
                } else {
                    DynamicObject iscxDataModelObject = DataModelServiceHelper.get().queryDataModel(id);
                    MainModelCreateServiceHelper.saveEpdmDataModelFromIscx(iscxDataModelObject, true, databaselink, false);
                }
            }
        } catch (Exception e) {
            log.error("save error", e);
            throw new KDBizException(e.getMessage());
        }


        // With any failure the dialog stays open and shows the collected list; only a run with no
        // failed entry returns {msg: success} to the parent and closes.
        if (msg.length() > 0) {
            //错误提示
            this.getView().showMessage(ResManager.loadKDString("存在失败" , "DataModelReverseFormPlugin_4","epm-epml-formplugin",new Object[0]), msg.toString(), MessageTypes.Default);
        } else {
            Map<String, Object> returnData = new HashMap<>(16);
            returnData.put("msg", "success");
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        super.confirmCallBack(messageBoxClosedEvent);

        if("btnok".equals(messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()) ){

            save();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Only the data source picker is handled here; the custom parameter travels to the
        // selection form, and other properties pass through untouched.
        if ("databaselink".equals(name)) {
            //只筛选出epm引用的数据源
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("source_app","epm");
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The returned map is passed to CatalogF7SelectListener.checkCatalog before its id is
        // written into the catalog field; a null map leaves the field as it was.
        if ("catalog_select".equals(actionId)) {
            Map<String, String> data = (Map<String, String>) closedCallBackEvent.getReturnData();
            CatalogF7SelectListener.checkCatalog(data);
            if(data != null){
                this.getModel().setValue("catalog",data.get("id"));
            }
        }
    }
}
