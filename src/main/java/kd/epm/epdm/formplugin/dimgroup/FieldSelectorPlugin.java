/*
 * Backs a dialog that edits a list of value conditions for one field, with each entry row pairing
 * a condition type with a condition value. On open it reads the field name and a Base64-serialized
 * list of FieldRange objects from the show parameters and turns each range into a row. Whenever a
 * type changes, a row is added or rows are deleted, condition cells for null and not-null types
 * are cleared and disabled. The OK button checks values against the field's data type, converts
 * the usable rows back into FieldRange objects, returns that list to the caller and closes.
 */
package kd.epm.epdm.formplugin.dimgroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.fieldrange.FieldRange;

public class FieldSelectorPlugin extends AbstractBaseListPlugin {
    // 用于校验字符串是否为数值的正则表达式
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^-?\\d+(\\.\\d+)?$");

    static final String ENTRYENTITY = "entryentity";

    static final String BTN_OK = "btnok";

    static final String COL_TYPE = "type";

    static final String COL_CONDITION = "condition";

    static final String Col_EXCEPT = "except";

    static final String BTN_ADD_ROW = "addrow";

    
    static final String FIELD = "textfield";

    static final String COL_NAME = "name";

    /**
     * Names the show parameter that carries the serialized preset ranges.
     */
    static final String ColFieldStr = "ColFieldStr";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_OK,COL_CONDITION,COL_TYPE,Col_EXCEPT,BTN_ADD_ROW,ENTRYENTITY});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List<FieldRange> selRange = getSelRange();
        // The ranges are deserialized again here; only whether the list is non-empty matters.
        if(CollectionUtils.isNotEmpty(selRange)){
            ((EntryGrid) getControl(ENTRYENTITY)).selectRows(0);
        }

    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if(COL_TYPE.equals(key)){
            //下拉菜单变化时校验是否需要修改输入框非空范围
            lockOrUnLockCondition();

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Shows the field name passed by the caller in the text field.
        String name = (String) getView().getFormShowParameter().getCustomParam(this.COL_NAME);
        getModel().setValue(FIELD, name);
        List<FieldRange> valueList = getSelRange();
        if (CollectionUtils.isNotEmpty(valueList)) {
            //回显数据
            doFillMappingData(valueList);
        }
    }

    /**
     * Returns an empty list when no ranges were passed, so callers need only test for emptiness.
     * Otherwise it deserializes the Base64 string into the list.
     */
    private List<FieldRange> getSelRange(){
        String fieldStr = (String) getView().getFormShowParameter().getCustomParam(ColFieldStr);
        if (fieldStr==null) {
            return Collections.emptyList();
        }
        List<FieldRange> valueList = SerializationUtils.deSerializeFromBase64(fieldStr);
        return valueList;
    }
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String item = source.getKey();
        if (item.equals(BTN_OK)) {
            btnOk();
        } else if (BTN_ADD_ROW.equals(item)) {
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
            DynamicObject dynamicObject = dynamicObjectCollection.addNew();
            // New rows start with type 0. The lock pass then runs over all rows, so the new row's
            // enabled state is set at once.
            dynamicObject.set(this.COL_TYPE, "0");
            lockOrUnLockCondition();
            this.getView().updateView(ENTRYENTITY);
        }
    }




    private void doFillMappingData(List<FieldRange> includes) {
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        // Clearing first makes the rows mirror the passed list exactly, with none left from
        // before.
        entryEntity.clear();
        includes.forEach(fieldRange -> {
            DynamicObject addNew = entryEntity.addNew();
            addNew.set(this.COL_TYPE, fieldRange.getScope());
            addNew.set(this.COL_CONDITION, fieldRange.getValueStr());
        });
        getView().updateView(ENTRYENTITY);

    }
    void btnOk() {
        try {
        	DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
            if(entryEntity != null) {
                List<FieldRange> fieldRangeList = new ArrayList<>(16);
                // The caller's datatype parameter decides which values must be numeric.
                String dataType = (String) getView().getFormShowParameter().getCustomParam("datatype");
                BizModelErDataTypeEnum typeEnum = BizModelErDataTypeEnum.getBizModelErTypeEnum(dataType);
                int rowNum = 0;
                for(DynamicObject dynamicObject : entryEntity){
                    String condition = dynamicObject.getString("condition");
                    // The first bad row stops the whole save. Its message gives the 1-based row
                    // number and the type description, and the dialog stays open.
                    if (!checkFieldValue(typeEnum,condition,dynamicObject.getString("type"))){
                        getView().showErrorNotification(ResManager.loadKDString("第%1$s行字段的类型是“%2$s”，请检查数据的正确性。","FieldSelectorPlugin_2","epm-epml-formplugin",
                                new Object[]{rowNum + 1,typeEnum.getDesc().loadKDString()}));
                        return;
                    }
                    String type = dynamicObject.getString("type");
                    String value = dynamicObject.getString("condition");
                    //输入条件值为空，不算作数据范围内
                    if(!StringUtils.isNotBlank(value)){
                        if (!(FieldConditionEnum.IS_NULL.getCode().equals(type) || FieldConditionEnum.IS_NOT_NULL.getCode().equals(type))) {
                            rowNum++;
                            continue;
                        }
                    }
                    FieldRange fieldRange = new FieldRange();
                    // Type codes must parse as integers. A code that does not raises an exception,
                    // which the catch below handles.
                    fieldRange.setScope(Integer.parseInt(type));
                    fieldRange.setValueStr(value);
                    fieldRangeList.add(fieldRange);
                    rowNum++;
                }
            	// Data is returned only when the entry collection exists, but the dialog closes
            	// either way unless something throws.
            	getView().returnDataToParent(fieldRangeList);
            }
            getView().close();
        } catch (Exception e) {
            String msg = ResManager.loadKDString("保存失败：","FieldSelectorPlugin_1","epm-epml-formplugin",new Object[0]);
        	getView().showErrorNotification(msg + e.getMessage());
        }
    }

    /**
     * 校验数值型
     * @param bizModelErDataTypeEnum
     * @param fieldValue
     * @return
     */
    public boolean checkFieldValue(BizModelErDataTypeEnum bizModelErDataTypeEnum,String fieldValue,String scopeType){
        // Blank values always pass here; btnOk decides whether a blank row is kept.
        if(StringUtils.isBlank(fieldValue)){
            return true;
        }
        switch (bizModelErDataTypeEnum){
            case NUMBER: case CURRENCY: case RATIO: {
                // For the IN type the value is a comma list, and each part must be numeric. For
                // example, 1,2.5 passes, but 1, 2 fails because of the space. split drops trailing
                // empty parts, so 1,2, passes.
                if (FieldConditionEnum.IN.getCode().equals(scopeType)) {
                    String[] split = fieldValue.split(",");
                    for (String s : split) {
                        if (!isNumeric(s)) {
                            return false;
                        }
                    }
                } else {
                    if (!isNumeric(fieldValue)) {
                        return false;
                    }
                }
                break;
            }
            // Other data types accept any text.
            default:
                break;
        }
        return true;
    }

    private static boolean isNumeric(String str) {
        return NUMBER_PATTERN.matcher(str).matches();
    }

    /**
     *当下拉菜单选中空值时，输入框内容置空且为非编辑状态
     */
    private void lockOrUnLockCondition(){
        // rowNum follows the index of each row, so setValue and setEnable act on the row being
        // read.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        int rowNum=0;
        for (DynamicObject dynamicObject : entryEntity) {
            String type = dynamicObject.getString("type");
            boolean isNullCondition = FieldConditionEnum.IS_NULL.getCode().equals(type) || FieldConditionEnum.IS_NOT_NULL.getCode().equals(type);
            if (isNullCondition) {
                // Null and not-null take no value, so any leftover value is cleared.
                getModel().setValue(COL_CONDITION,null,rowNum);
            }
            // Other types re-enable the cell, so switching away from a null type unlocks it again.
            getView().setEnable(!isNullCondition,rowNum++,new String[]{COL_CONDITION});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After rows are deleted, the enabled state is applied again to the rows that remain.
        if ("deleteentry".equals(operateKey)) {
            lockOrUnLockCondition();
        }
    }
}
