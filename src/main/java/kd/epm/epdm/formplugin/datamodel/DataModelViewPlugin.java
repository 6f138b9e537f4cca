/*
 * Edits a data view resource and keeps its main data model in step with it. On open,
 * beforeBindData loads the existing iscx_resource record named by the id custom parameter and
 * fills the header, the SQL and the field rows. Clicking the SQL field opens a modal editor, and
 * closedCallBack writes its result back into the form. The autofill operation rebuilds the field
 * rows from the SELECT list of sql_tag. After a successful save operation, save() writes the
 * resource and then the main data model in two separate new transactions, returns the id to the
 * parent and closes the form.
 */
package kd.epm.epdm.formplugin.datamodel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.ResEditorUtil;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;
import kd.epm.epdm.common.enums.form.EpdmDatamodelTableEnum;
import kd.epm.epdm.common.enums.form.EpdmDatamodelViewEnum;
import kd.epm.epdm.common.util.MetadataUtil;

public class DataModelViewPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(DataModelViewPlugin.class);

    /**
     * Keys copied from each stored field object into the fields entry rows; they match the keys
     * save() writes per row.
     */
    private final String[] showFieldNames = new String[] {"field", "data_type", "label", "is_required",
            "is_primary_key", "is_private"};

    @Override
    public void beforeBindData(EventObject e) {
        // Without show parameters no custom parameters can be read, so nothing is filled.
        if(null == getView().getFormShowParameter()){
            return;
        }
        getModel().setValue(EpdmDatamodelViewEnum.source_app.s(), D.s(getView().getFormShowParameter().getCustomParam("source_app")));
        // Only a positive id loads an existing resource to edit or copy; otherwise the form starts
        // empty.
        long resModelId = this.getResMainId();
        if(resModelId > 0){
            DynamicObject resDy= BusinessDataServiceHelper.loadSingle(resModelId,"iscx_resource");
            this.fillViewModelField(resDy);
            // Name and number stay editable only when copying, so an edited view keeps its
            // identity.
            this.getView().setEnable(isCopy(), EpdmDatamodelViewEnum.name.s(), EpdmDatamodelViewEnum.number.s());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The click listener makes click() fire for the SQL field, and the F7 listener routes
        // catalog selection to beforeF7Select.
        this.addClickListeners("view_sql_editor");
        EpbsControlUtils.addF7SelectListener(this.getView(), this, EpdmDatamodelTableEnum.catalog.s());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        HashMap<String, Object> params = new HashMap<>();
        if (src instanceof FieldEdit) {
            String key = ((FieldEdit) src).getKey();
            if ("view_sql_editor".equals(key)) {
                params.put("remark", this.getModel().getValue("sql"));
                params.put("script", this.getModel().getValue("sql_tag"));
                params.put("field", "view_sql");
                // The action id "get_sql" makes closedCallBack pick up what the editor returns.
                FormOpener.showForm(this, "isc_sql_editor", ResManager.loadKDString("SQL编辑", "DataModelViewPlugin_1", "epm-epml-formplugin", new Object[0]), params, "get_sql");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String action = e.getActionId();
        if("get_sql".equals(action)){
            // The editor returns script, which goes to sql_tag, and remark, which fills both sql
            // and the visible editor field; with no return data nothing changes.
            Map<String, Object> params = (Map)e.getReturnData();
            if(params != null){
                this.getModel().setValue("sql_tag", params.get("script"));
                this.getModel().setValue("sql", params.get("remark"));
                this.getModel().setValue("view_sql_editor", params.get("remark"));
                this.getView().updateView("sql_tag");
                this.getView().updateView("sql");
                this.getView().updateView("view_sql_editor");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("autofill".equals(e.getOperateKey())) {
            // Rows are cleared here because autoFilling returns early on empty or unparsable SQL,
            // so a failed parse still leaves the table empty.
            this.getModel().deleteEntryData("fields");
            this.autoFilling();
        }else if ("save".equals(e.getOperateKey())) {
            // The resource and model are only written once the platform save has succeeded.
            if(e.getOperationResult().isSuccess()){
                this.save();
            }
        }

    }

    private void save() {
        long resMainId = this.getResMainId();
        // A copy or a new view gets a fresh id, which the new resource takes. Otherwise the id
        // passed in is reused.
        long id = this.isCopy() || resMainId == 0 ? IDService.get().genLongId() : resMainId;
        // Uses the same test as the id choice above, so a new id always pairs with creating rather
        // than updating.
        boolean isAdd = resMainId == 0 || this.isCopy();
        String type = ResourceTypeEnum.DataView.getNumber();
        String number = D.s(this.getModel().getValue(EpdmDatamodelViewEnum.number.s()));
        Object name = this.getModel().getValue(EpdmDatamodelViewEnum.name.s());
        String remark = D.s(this.getModel().getValue(EpdmDatamodelViewEnum.remark.s()));
        String digestFormat = D.s(getModel().getValue("digest_format"));
        String sql = D.s(this.getModel().getValue(EpdmDatamodelViewEnum.sql.s()));
        String sqlTag = D.s(this.getModel().getValue("sql_tag"));
        //分组
        DynamicObject catalog = (DynamicObject) this.getModel().getValue(EpdmDatamodelViewEnum.catalog.s());
        //字段
        DynamicObjectCollection entries = this.getModel().getEntryEntity(EpdmDatamodelViewEnum.fields.s());
        // details is stored with the resource and read back by fillViewModelField, so its keys
        // must stay aligned with that method.
        Map<String, Object> details = new HashMap<>(16);
        details.put("id", id);
        details.put("field", number);
        details.put("label", D.s(name));
        details.put("data_type", "STRUCT");
        details.put("digest_format", digestFormat);
        details.put("sql", sql);
        details.put("sql_tag", sqlTag);
        LinkedList<Map<String, Object>> fields = new LinkedList<>();
        for (DynamicObject dy : entries) {
            Map<String, Object> data = new HashMap<>();
            // Every field row gets a newly generated id on each save, so row ids are not kept
            // across updates.
            data.put("id", IDService.get().genLongId());
            data.put("field", dy.getString("field"));
            data.put("data_type", dy.getString("data_type"));
            data.put("label", dy.getString("label"));
            data.put("is_required", dy.getBoolean("is_required"));
            data.put("is_primary_key", dy.getBoolean("is_primary_key"));
            data.put("is_private", dy.getBoolean("is_private"));
            fields.add(data);
        }
        details.put("fields", fields);

        // The resource write commits in its own transaction, so it stays saved even if the model
        // step below fails.
        TXUtils.requiresNew(tx->{
            if (isAdd) {
                Map<String, Object> params = new HashMap<>(4);
                params.put("source_app", "epm");
                params.put("customResId", id);
                ResEditorUtil.createResourceWithParam(type, number, (Map<String, String>) name, remark, catalog, details, params);
            }else{
                ResEditorUtil.updateResource(resMainId, number, (Map<String, String>) name, remark, catalog, details);
            }
        });
        //更新model
        Map<Long, Long> modelIdMap = DataModelPresetHelper.getDataModelMainIdMap(Lists.newArrayList(id));
        DynamicObject epmDataModel = MainModelCreateServiceHelper.getDataModel(number);
        try{
            TXUtils.requiresNew(tx->{
                // A model is created only when neither lookup finds one; otherwise the linked
                // model id is preferred and the model found by number is the fallback.
                if(modelIdMap.isEmpty() && epmDataModel == null){
                    Map<String, Object> viewInfos = MainModelCreateServiceHelper.fillViewInfo(number, name, catalog.getLong("id"), remark, sql, sqlTag, entries);
                    viewInfos.put("resMainId",id);
                    MainModelCreateServiceHelper.saveModel(viewInfos);
                }else{
                    Long mainModelId = modelIdMap.get(id);
                    if(mainModelId == null || mainModelId == 0){
                        mainModelId = epmDataModel.getLong("id");
                    }
                    MainModelCreateServiceHelper.updateView(mainModelId, id, name, catalog, remark, entries);
                }

            });
        }catch (Exception e){
            log.warn(e);
        }

        // The parent receives the resource id and saveSuccess = 1.
        Map<String, Object> result = new HashMap<>(2);
        result.put("id", id);
        result.put("saveSuccess", 1);
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    /**
     * Builds column rows from the SELECT list in sql_tag. For "select t.a as x, b from tab" it
     * gives row "a" with label "x" and row "b" with an empty label.
     */
    public void autoFilling() {
        String sqlString = (String)this.getModel().getValue("sql_tag");
        if (StringUtils.isEmpty(sqlString)) {
            return;
        }
        // Replacing each whitespace character with one space keeps string length, so fromStart is
        // still a valid index into the original text; for "select a\nfrom t" it is 8.
        int selectStart = sqlString.toLowerCase(Locale.ROOT).indexOf("select");
        int fromStart = sqlString.toLowerCase(Locale.ROOT).replaceAll("\\s", " ").indexOf(" from ");
        if (selectStart < 0 || fromStart < 0) {
            return;
        }
        // LinkedHashMap keeps SELECT order; a repeated column name collapses to one row, and its
        // last alias wins.
        Map<String, String> fieldMap = new LinkedHashMap<>(16);
        // Adding 6 skips the word "select", leaving only the column list.
        String selectField = sqlString.substring(selectStart + 6, fromStart);
        selectField = selectField.replace("\n", "");
        selectField = selectField.replace("'", "");
        selectField = selectField.replace("\"", "");
        String[] fieldArray = selectField.split(",");
        for (String field : fieldArray) {
            // A lowercase " as " at index 0 or not found falls through to the uppercase " AS "
            // search.
            int asStart = field.indexOf(" as ") > 0 ? field.indexOf(" as ") : field.indexOf(" AS ");
            if (asStart < 0) {
                // No alias: the text up to the first dot is dropped, so "t.b" gives "b", and "b"
                // also gives "b", since indexOf is -1.
                fieldMap.put(field.trim().substring(field.trim().indexOf(".") + 1), "");
            } else {
                String f = field.substring(0, asStart).trim();
                // With an alias, the key is the column without its prefix, and the value is the
                // trimmed text after " as ".
                fieldMap.put(f.indexOf(".") >= 0 ? f.substring(f.indexOf(".") + 1) : f, field.substring(asStart + 4).trim());
            }
        }
        if (fieldMap.isEmpty()) {
            return;
        }
        DynamicObjectCollection fieldsColl = this.getModel().getEntryEntity("fields");
        // Only field and label are set, so other columns of rebuilt rows start blank.
        fieldsColl.clear();
        for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
            DynamicObject dy = fieldsColl.addNew();
            dy.set("field", entry.getKey());
            dy.set("label", entry.getValue());
        }
        this.getView().updateView("fields");
    }

    private void fillViewModelField(DynamicObject resDy) {
        // Copies every enum property that also exists on iscx_resource, except id, so the form's
        // own id is not overwritten.
        Map<String, String> propertyMap = MetadataUtil.getAllProperties("iscx_resource");
        for(EpdmDatamodelViewEnum viewEnum : EpdmDatamodelViewEnum.values()){
            if(viewEnum != EpdmDatamodelViewEnum.id && propertyMap.containsKey(viewEnum.s())){
                this.getModel().setValue(viewEnum.s(), resDy.get(viewEnum.s()));
            }
        }
        JSONObject details = ModelUtils.getDataModelDetails(resDy);
        this.getModel().setValue("sql_tag", details.getString("sql_tag"));
        this.getModel().setValue("sql", details.getString("sql"));
        this.getModel().setValue("view_sql_editor", details.getString("sql"));
        JSONArray fieldArray = details.getJSONArray("fields");
        if(fieldArray.size() > 0){
            // Rows are created in one batch, and then row i is filled from field object i.
            this.getModel().batchCreateNewEntryRow("fields", fieldArray.size());
            for(int i = 0; i < fieldArray.size(); i++){
                JSONObject field = (JSONObject)fieldArray.get(i);
                for(String name : this.showFieldNames){
                    this.getModel().setValue(name, field.getString(name), i);
                }
            }
        }
        this.getModel().setValue("digest_format",details.getString("digest_format"));
        // A copy gets the localized copy suffix on its name and an empty number, which the user
        // must enter anew.
        if(this.isCopy()){
            this.getModel().setValue(EpdmDatamodelViewEnum.name.s(), String.format(ResManager.loadKDString("%s（复制）", "DataModelViewPlugin_2", "epm-epml-formplugin", new Object[0]), resDy.getString(EpdmDatamodelViewEnum.name.s())));
            this.getModel().setValue(EpdmDatamodelViewEnum.number.s(), "");
        }
    }

    private long getResMainId() {
        return D.l(this.getView().getFormShowParameter().getCustomParam(EpdmDatamodelViewEnum.id.s()));
    }

    private boolean isCopy() {
        return D.x(this.getView().getFormShowParameter().getCustomParam("is_copy"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

        // Catalog selection filtering is delegated to the shared catalog helper.
        CatalogF7SelectListener.catalogF7CommonSelect(event);
    }
}
