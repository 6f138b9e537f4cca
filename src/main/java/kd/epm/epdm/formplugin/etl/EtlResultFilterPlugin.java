/*
 * Edits a list of result-filter conditions in the "filterentry" grid and hands them back to the
 * form that opened it. When new data is created, the grid is rebuilt from a JSON array passed in
 * the custom parameter "resultFilterStr". Clicking the field cell opens a field selector for the
 * data model id read from the custom parameter "dataModelId", and closedCallBack copies the
 * selector's return data into the grid. On "btnok", beforeDoOperation checks bracket nesting and
 * cancels the operation on a mismatch. Only when that operation succeeds does afterDoOperation
 * return the whole entry collection and close the view.
 */
package kd.epm.epdm.formplugin.etl;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.analytics.QueryDesignerControlHelper;
import kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper;
import kd.epm.epdm.business.etl.vo.ResultFilterRange;
import kd.epm.epdm.common.util.IDataModelUtils;

public class EtlResultFilterPlugin extends AbstractFormPlugin {
    /**
     * Read once in initialize and reused by every click; while it is zero or negative, clicking
     * the field cell does nothing.
     */
    private long dataModelId;
    public static final String FILTER_ENTRY_NAME="filterentry";
    public static final String key_field="filter_field";

    @Override
    public void initialize() {
        super.initialize();
        dataModelId=D.l(this.getView().getFormShowParameter().getCustomParam("dataModelId"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(key_field);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String resultFilterStr=(String)this.getView().getFormShowParameter().getCustomParam("resultFilterStr");
        if(StringUtils.isEmpty(resultFilterStr)){
            return;
        }
        // Existing rows are cleared only when a filter string was passed; if that string then
        // parses to an empty list, the grid stays empty.
        this.getModel().deleteEntryData(FILTER_ENTRY_NAME);
        DynamicObjectCollection entryEntity=this.getModel().getEntryEntity(FILTER_ENTRY_NAME);
        List<ResultFilterRange> rangeList=JSONUtils.parseArray(resultFilterStr,ResultFilterRange.class);
        if(CollectionUtils.isEmpty(rangeList)){
            return;
        }
        for(ResultFilterRange range:rangeList){
            // Each parsed range becomes one new row, copying its id, field, name, data type,
            // compare type, value, brackets and link into columns of the same meaning.
            DynamicObject row=entryEntity.addNew();
            row.set("id",range.getId());
            row.set(key_field,range.getField());
            row.set("name",range.getName());
            row.set("datatype",range.getDataType());
            row.set("compare_type",range.getCompareType());
            row.set("value",range.getValue());
            row.set("left_bracket",range.getLeftBracket());
            row.set("right_bracket",range.getRightBracket());
            row.set("link",range.getLink());
        }

    }



    @Override
    public void click(EventObject evt) {
        super.click(evt);
        TextEdit source=(TextEdit)evt.getSource();
        String fieldKey=source.getFieldKey();
        if (fieldKey.equals(key_field)){
            if(dataModelId<=0){
                return;
            }
            // The focused row index goes to the selector; closedCallBack only handles a close
            // whose action id equals FILTER_ENTRY_NAME.
            int row=IDataModelUtils.getEntryRowIndex(this,FILTER_ENTRY_NAME);
            EtlFieldSelectFormPluginHelper.showFieldSelectorForm(this,this.getModel(),
                    D.l(dataModelId),null,FILTER_ENTRY_NAME,null,
                    null,row,null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if(null==event.getReturnData()){
            return;
        }
        String actionId = event.getActionId();
        if (actionId.equals(FILTER_ENTRY_NAME)){
            // Maps grid columns to keys in the selector's return data: filter_field takes
            // fullnumber, name takes label and datatype takes type.
            Map<String,String> mapping=new HashMap<String,String>(8);
            mapping.put(key_field,"fullnumber");
            mapping.put("name","label");
            mapping.put("datatype","type");
            QueryDesignerControlHelper.fieldsFullCallBack(this.getModel(),this.getView(),
                    event,mapping
            );
            // Refreshes the grid so that values written into the model by the callback helper
            // become visible.
            this.getView().updateView(FILTER_ENTRY_NAME);
        }


    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!(args.getSource() instanceof FormOperate)) {
            return;
        }
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // Bracket validation runs only for the OK button; any other operation passes through
        // unchecked.
        if ("btnok".equals(operateKey)) {
            validateBrackets(args);
        }
    }

    /**
     * 校验左右括号配对是否正确
     */
    private void validateBrackets(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(FILTER_ENTRY_NAME);
        // depth is the running count of '(' in the left column minus ')' in the right column,
        // taken in row order. For rows "(", "" and ")" it goes 1, 1, 0 and passes; a first row
        // holding ")" makes it -1 and cancels at once. Other characters in those columns are
        // ignored.
        int depth = 0;
        for (DynamicObject row : entryEntity) {
            String leftBracket = row.getString("left_bracket");
            String rightBracket = row.getString("right_bracket");
            if (StringUtils.isNotEmpty(leftBracket)) {
                depth += countChar(leftBracket, '(');
            }
            if (StringUtils.isNotEmpty(rightBracket)) {
                depth -= countChar(rightBracket, ')');
            }
            if (depth < 0) {
                getView().showTipNotification(ResManager.loadKDString("右括号没有匹配的左括号，请检查括号配置。",
                        "EtlResultFilterPlugin_1", "epm-epml-formplugin"));
                args.setCancel(true);
                return;
            }
        }
        // A positive depth after the last row means at least one '(' was never closed, so OK is
        // cancelled.
        if (depth > 0) {
            getView().showTipNotification(ResManager.loadKDString("左括号没有匹配的右括号，请检查括号配置。",
                    "EtlResultFilterPlugin_2", "epm-epml-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Counts exact matches of ch one character at a time; an empty string gives 0.
     */
    private int countChar(String str, char ch) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == ch) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey=args.getOperateKey();
        if (operateKey.equals("btnok")){
            OperationResult operationResult = args.getOperationResult();
            // A failed result keeps the dialog open; a null result is treated as success.
            if (operationResult !=null && ! operationResult.isSuccess()){
                return;
            }
            DynamicObjectCollection filterEntry=this.getModel().getEntryEntity(FILTER_ENTRY_NAME);
            JSONObject result=new JSONObject();
            // The live entry collection is returned under the key "collection", with one element
            // per grid row.
            result.put("collection",filterEntry);
            this.getView().returnDataToParent(result);
            this.getView().close();
        }

    }
}
