/*
 * Edits the value range of each field in a list passed in through the form's "RangeFormParam"
 * custom parameter, one entry row per field, and returns the edited list to the parent form as
 * JSON. Each row gets its value either from a field-value selector, through Item.openF7, or from a
 * process variable picked in a separate selection form. The two sources exclude each other:
 * choosing one clears the other's cell. Edits are kept per field number in the page cache under
 * "NewFieldVal", separately from the original list. On confirm, the cached edits are merged into
 * the original items, then required rows and variable codes are checked.
 */
package kd.epm.epdm.formplugin.dimgroup;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epdm.business.fieldrange.FieldRange;
import kd.epm.epdm.business.fieldrange.FieldRangeFormParam;
import kd.epm.epdm.business.fieldrange.FieldRangeValueResolver;
import kd.epm.epdm.business.fieldrange.Item;
import kd.epm.epdm.business.fieldrange.ItemF7Param;
import kd.epm.epdm.business.fieldrange.Range;

public class FieldValRangePlugin extends AbstractBaseFormPlugin {
    private static final Log log = LogFactory.getLog(FieldValRangePlugin.class);

    private static final String fieldBackId = "fieldRangeSetting";// F7回调标识后缀
    /**
     * Lazily filled by getFields from the form parameter and reused afterwards; entries are
     * replaced with edited value lists in checkBeforeClose.
     */
    private List<Item> fields;

    private static final String itemEntryKey = "itementry";
    private static final String itemNumber = "number";
    private static final String itemName = "name";
    private static final String itemType = "type";
    private static final String itemVal = "value";
    private static final String itemParamVal = "paramvalue";

    private static final String PARAM_SELECT_BACK = "paramSelectBack";

    /**
     * 规则的可用流程变量编码列表，弹出流程变量选择页面时使用
     */
    private List<String> paramNumbers;

    /**
     * 流程变量编码与名称的映射，用于展示
     */
    private Map<String, String> paramNames;



    @Override
    public void initialize() {
        super.initialize();
        // Both variable fields come from the same deserialized parameter and may be null when the
        // parameter lacks them; openParamSelectForm handles a null paramNames.
        FieldRangeFormParam rangeFormParam = getRangeFormParam();
        this.paramNumbers = rangeFormParam.getParamNumbers();
        this.paramNames = rangeFormParam.getParamNames();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{itemVal, itemParamVal});
        this.addItemClickListeners(new String[]{"toolbarap"});
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        initItemEntry();

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null || actionId == null) {
            return;
        }

        // An action id such as "Currency" + "fieldRangeSetting" comes from the callback key set in
        // buildF7Param, and stripping the suffix recovers the field number "Currency".
        if (actionId.endsWith(fieldBackId)) {// 维度字段返回
            String fid = actionId.replace(fieldBackId, "");
            dealFieldSettingBack(fid, returnData);
        } else if (PARAM_SELECT_BACK.equals(actionId)) {
            dealParamSelectBack(returnData);
        }
    }


    public void dealFieldSettingBack(String fieldKey, Object returnData) {

        // Starts from the original item, not from any cached edit, so a new selection replaces the
        // whole previous edit for this field.
        Item item = getItem(fieldKey);// 根据key找field

        if (item != null) {
            item.setValue(returnData);
            String valShowStr = item.getValShowStr(false);
            getModel().setValue("value", valShowStr); // 显示用
            item.setValue(returnData);

            // The map read from the cache is rebuilt from JSON, so the updated entry only persists
            // once the map is passed back in to be written.
            Map<String, Item> newFieldVal = getOrCacheNewFieldVal(null);
            newFieldVal.put(fieldKey, item);
            getOrCacheNewFieldVal(newFieldVal);
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (itemVal.equals(key)) {
            openF7();
        } else if (itemParamVal.equals(key)) {
            openParamSelectForm();
        }
    }


    private void openF7() {
        //根据dimnumber打开对应的f7
        String currRowFieldNumber = getCurrRowFieldNumber();// 当前行
        Map<String, Item> newFieldVal = getOrCacheNewFieldVal(null);
        // Prefers the cached edit so the selector opens with the current values; getItem is still
        // evaluated on every call, because getOrDefault takes its default eagerly.
        Item item = newFieldVal.getOrDefault(currRowFieldNumber, getItem(currRowFieldNumber));
        if (item != null) {
            try {
                ItemF7Param f7Param = buildF7Param(item);
                item.openF7(f7Param, this);// 调用表单插件提供的公共方法
            } catch (Exception e) {
                log.error("openF7", e);
                getView().showErrorNotification(ResManager.loadKDString("打开F7失败：%1$s", "FieldValRangePlugin_2", "epm-epml-formplugin", e.getMessage()));
            }
        }
    }


    private void openParamSelectForm() {
        if (CollectionUtils.isEmpty(this.paramNumbers)) {
            getView().showTipNotification(ResManager.loadKDString("无可选参数。", "FieldValRangePlugin_3", "epm-epml-formplugin"));
            return;
        }
        // The row index travels through customData, so the callback can write to this row even if
        // the current row changes while the selection form is open.
        int row = this.getModel().getEntryCurrentRowIndex(itemEntryKey);
        // 构造一个简易字段树列表：每个流程变量作为一个"字段"
        List<Map<String, Object>> fieldList = new ArrayList<>(this.paramNumbers.size());
        // Ids run 1..n and every entry has pid 0, so the selection form sees a flat list of leaf
        // roots, one per variable code.
        long fieldId = 0L;
        for (String paramNumber : this.paramNumbers) {
            Map<String, Object> fieldMap = new HashMap<>(16);
            fieldMap.put("id", ++fieldId);
            fieldMap.put("pid", 0L);
            fieldMap.put("fullnumber", paramNumber);
            fieldMap.put("field", paramNumber);
            fieldMap.put("data_type", "varchar");
            // paramNames 可能为 null，此时标签用空串
            String label = (this.paramNames == null) ? "" : this.paramNames.get(paramNumber);
            fieldMap.put("label", label);
            // A code ending in "_in" is offered as multi-valued, for example "org_in", while "org"
            // is single-valued.
            fieldMap.put("is_multiple", paramNumber.endsWith("_in"));
            fieldMap.put("is_required", false);
            fieldMap.put("is_primary_key", false);
            fieldMap.put("is_private", false);
            fieldMap.put("isLeaf", true);
            fieldList.add(fieldMap);
        }

        Map<String, Object> param = new HashMap<>(16);
        param.put("fieldList", fieldList);
        // customData 用于弹窗回调时定位"当前行"，弹窗需原样回传 customData
        Map<String, Object> customData = new HashMap<>(8);
        customData.put("$row", row);
        param.put("customData", customData);

        // 默认选中已存在的参数：用逗号分隔的编码串
        String currentParamVal = D.s(this.getModel().getValue(itemParamVal, row));
        if (StringUtils.isNotEmpty(currentParamVal)) {
            // For a cell holding "a,b" this pre-selects the codes "a" and "b".
            param.put("chooseList", Arrays.asList(currentParamVal.split(",")));
        }

        FormOpener.showForm(this, "epdm_etl_field_select", "", param, PARAM_SELECT_BACK);
    }


    private void dealParamSelectBack(Object returnData) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> returnList = (List<Map<String, Object>>) returnData;
        if (CollectionUtils.isNotEmpty(returnList)) {
            // 先从customData里拿回行号，这是本插件特有的透传数据
            int row = 0;
            Object customDataObj = returnList.get(0).get("customData");
            if (customDataObj instanceof Map) {
                row = D.i(((Map<?, ?>) customDataObj).get("$row"));
            }
            // 此处只需处理单选，直接取第一个字段回显
            String fieldValue = D.s(returnList.get(0).get("fullnumber"));
            this.getModel().setValue(itemParamVal, fieldValue, row);
        }
    }


    private ItemF7Param buildF7Param(Item item) {
        FieldRangeFormParam rangeFormParam = getRangeFormParam();

        ItemF7Param f7Param = new ItemF7Param();
        f7Param.setBizModelId(rangeFormParam.getBizModelId());
        f7Param.setModelId(rangeFormParam.getModelId());
        f7Param.setAppNumber(rangeFormParam.getAppNumber());
        f7Param.setParamNumbers(rangeFormParam.getParamNumbers());
        f7Param.setParamNames(rangeFormParam.getParamNames());
        // Only for the CM application's "Currency" field are the two listed member numbers hidden
        // in the selector.
        if (AppTypeEnum.CM.getAppNum().equals(f7Param.getAppNumber()) && "Currency".equals(item.getNumber())) {
            Set<String> excludeNumbers = Sets.newHashSet("EC","DC");
            f7Param.setExcludeNumbers(excludeNumbers);
        }
        f7Param.setF8(true);
        // The key is the field number plus the suffix that closedCallBack uses to route the result
        // back to dealFieldSettingBack.
        f7Param.setCloseCallBackKey(item.getNumber() + fieldBackId);
        return f7Param;
    }


    private FieldRangeFormParam getRangeFormParam() {
        // The JSON is parsed again on every call, so each caller gets its own object; an absent
        // parameter yields an empty FieldRangeFormParam instead of null.
        String paramStr = (String) getView().getFormShowParameter().getCustomParam("RangeFormParam");
        if (paramStr != null) {
            FieldRangeFormParam formParam = SerializationUtils.fromJsonString(paramStr, FieldRangeFormParam.class);
            return formParam;
        }
        return new FieldRangeFormParam();
    }


    private String getCurrRowFieldNumber() {
        int rowIndex = getModel().getEntryCurrentRowIndex(itemEntryKey);
        // A negative index means no current row, and callers then look up a null field number.
        if (rowIndex >= 0) {
            return (String) getModel().getValue(itemNumber, rowIndex);
        }
        return null;
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("bar_sure".equals(evt.getItemKey())) {
            returnData();
        }
    }


    private void returnData() {
        Map<String, Item> newFieldVal = getOrCacheNewFieldVal(null);
        List<Item> itemList = getFields();

        boolean checkBeforeClose = checkBeforeClose(itemList, newFieldVal);
        // Nothing is returned and the form stays open when a required row is empty or a variable
        // code fails validation.
        if (checkBeforeClose) {
            getView().returnDataToParent(ObjectSerialUtil.toJson4Nested(itemList, List.class, Item.class));
            getView().close();
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change in the set is read, and the new value is assumed to be a String.
        ChangeData changeData = e.getChangeSet()[0];
        String newValue = (String) changeData.getNewValue();// 新值
        // 当选择流程变量时，清空字段值；当选择字段值时，清空流程变量
        if (name.equals(itemVal)) {
            if (StringUtils.isEmpty(newValue)) {
                // 值清空，清除对应的value设置
                dealDelRangeVal();
            } else {
                // 选了字段值后清空流程变量
                int row = this.getModel().getEntryCurrentRowIndex(itemEntryKey);
                this.getModel().setValue(itemParamVal, "", row);
            }
        } else if (name.equals(itemParamVal)) {
            if (StringUtils.isEmpty(newValue)) {
                // paramvalue被清空：清掉内存里的 value
                dealDelRangeVal();
            } else {
                // 选了参数后清空字段值，并把参数值写入内存 FieldRange
                int row = this.getModel().getEntryCurrentRowIndex(itemEntryKey);
                this.getModel().setValue(itemVal, "", row);
                String currRowFieldNumber = getCurrRowFieldNumber();
                Map<String, Item> newFieldVal = getOrCacheNewFieldVal(null);
                // An edit made earlier in this session is kept; otherwise the original item is
                // copied into the cache map.
                Item item = newFieldVal.computeIfAbsent(currRowFieldNumber, k -> getItem(k));
                if (item != null) {
                    // Any earlier ranges are dropped; the variable becomes the only range, with IN
                    // scope, which is exactly the shape getItemParamValue recognises.
                    item.setValList(null);
                    // IN 原子：单值 + In
                    FieldRange fieldRange = new FieldRange();
                    fieldRange.setParamValue(newValue);
                    fieldRange.setScope(D.i(FieldConditionEnum.IN.getCode()));
                    item.setValList(Collections.singletonList(fieldRange));
                    // Writes back only when the field was found; a row whose number matches no
                    // field leaves the cache untouched.
                    getOrCacheNewFieldVal(newFieldVal);
                }
            }

        }
    }

    /**
     * 值清空时，清除对应的value设置
     */
    private void dealDelRangeVal() {
        String currRowFieldNumber = getCurrRowFieldNumber();
        Map<String, Item> newFieldVal = getOrCacheNewFieldVal(null);
        // Clears the ranges on the cached copy, so the original item keeps its values until
        // checkBeforeClose merges the empty list in.
        Item item = newFieldVal.computeIfAbsent(currRowFieldNumber, k -> getItem(k));
        if (item != null) {
            item.setValList(null);
            getOrCacheNewFieldVal(newFieldVal);
        }
    }


    /**
     * 当前行在缓存中的新值是否走流程变量取值
     */
    private boolean isCurrRowHasParamValue() {
        // Answers only from the cached edits: a row whose original item holds a variable but has
        // no edit returns false.
        String currRowFieldNumber = getCurrRowFieldNumber();
        if (currRowFieldNumber == null) {
            return false;
        }
        Map<String, Item> newFieldVal = getOrCacheNewFieldVal(null);
        Item item = newFieldVal.get(currRowFieldNumber);
        if (item == null) {
            return false;
        }
        return StringUtils.isNotEmpty(getItemParamValue(item));
    }


    /**
     * 检查关闭前的准备，判断是否允许关闭
     */
    private boolean checkBeforeClose(List<Item> itemList, Map<String, Item> newFieldVal) {
        List<String> emptyField = new ArrayList<>();
        // Merges cached edits into the original items as it goes, so a later validation failure
        // leaves the items already updated.
        for (Item item : itemList) {
            Item newVal = newFieldVal.get(item.getNumber());
            // 若该字段为必选行，并且原值没有值，并且新的没值
            if (item.isMustInput() && ((newVal == null && CollectionUtils.isEmpty(item.getValList())) || (newVal != null && CollectionUtils.isEmpty(newVal.getValList())))) {
                emptyField.add(item.getName());
            } else {
                if (newVal != null) {
                    item.setValList(newVal.getValList());
                }
            }
        }
        if (!emptyField.isEmpty()) {
            // All empty required rows are reported together, by name, in one notification.
            getView().showTipNotification(ResManager.loadKDString("%s为必录行。", "FieldValRangePlugin_1", "epm-epml-formplugin", emptyField.toString()));
            return false;
        }
        // 校验流程变量编码是否在可用列表中
        String paramError = validateParamValues(itemList);
        if (paramError != null) {
            getView().showErrorNotification(paramError);
            return false;
        }
        return true;
    }


    /**
     * 校验所有字段的流程变量取值是否在可用的流程变量编码列表内。
     * 仅当字段走的是流程变量取值（fieldrange 仅一条且带 paramvalue）才会校验。
     *
     * @param itemList 全部字段列表
     * @return 错误提示文案；null 表示通过
     */
    private String validateParamValues(List<Item> itemList) {
        for (Item item : itemList) {
            // Items whose ranges are plain values, or more than one range, return null here and
            // are skipped.
            String paramVal = getItemParamValue(item);
            if (StringUtils.isEmpty(paramVal)) {
                continue;
            }
            try {
                // Validation failure is signalled by IllegalArgumentException, and its message is
                // shown; the first failing row ends the loop.
                FieldRangeValueResolver.validateParam(paramVal, this.paramNumbers);
            } catch (IllegalArgumentException e) {
                return ResManager.loadKDString("行[%1$s]的流程变量校验失败：%2$s", "FieldValRangePlugin_4",
                        "epm-epml-formplugin", item.getName(), e.getMessage());
            }
        }
        return null;
    }


    @SuppressWarnings("unchecked")
    public List<Item> getFields() {
        // Parsed once; when the parameter has no field list, an empty list is kept so the entry
        // stays empty.
        if (fields == null) {
            // 页面初始化时传递过来的字段信息
            FieldRangeFormParam rangeFormParam = getRangeFormParam();
            String fieldsStr = rangeFormParam.getFieldListStr();
            if (fieldsStr != null) {
                fields = (List<Item>) ObjectSerialUtil.parseObject4Nested(fieldsStr, List.class, Item.class);
            } else {
                fields = new ArrayList<>(1);
            }
        }
        return fields;
    }


    private Item getItem(String fieldKey) {
        // Linear search by field number in the original list; returns null when no field matches.
        for (Item field : getFields()) {
            if (field.getNumber().equals(fieldKey)) {
                return field;
            }
        }
        return null;
    }


    private void initItemEntry() {
        List<Item> itemList = getFields();
        if (!itemList.isEmpty()) {
            // Creates one row per field, then fills the rows by index, so row i always describes
            // field i; the loop is bounded by both sizes.
            getModel().batchCreateNewEntryRow(itemEntryKey, itemList.size());
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(itemEntryKey);
            for (int i = 0; i < itemList.size() && i < entryEntity.size(); i++) {
                Item item = itemList.get(i);
                DynamicObject entryRow = entryEntity.get(i);
                entryRow.set(itemNumber, item.getNumber());
                entryRow.set(itemName, item.getName());
                entryRow.set(itemType, item.getType());
                // 若 item 的值是流程变量取值（fieldrange 仅一条且带 paramvalue），
                // 回显到"流程变量取值"列，而非把 paramvalue 当普通字段值写回值列
                String paramVal = getItemParamValue(item);
                if (StringUtils.isNotEmpty(paramVal)) {
                    // Only one of the two value columns is filled for each row, matching the
                    // exclusion that propertyChanged keeps while editing.
                    entryRow.set(itemParamVal, paramVal);
                } else {
                    entryRow.set(itemVal, item.getValShowStr(false));
                }
            }

            // Needed so the values set directly on the entry's data objects show in the grid.
            getView().updateView(itemEntryKey);
        }
    }


    /**
     * 提取 item 的流程变量取值：fieldrange 有且仅有一条且为 FieldRange 时，取其 paramvalue。
     *
     * @param item item 对象
     * @return 流程变量编码字符串，没有时返回 null
     */
    private String getItemParamValue(Item item) {
        // fieldrange 非单条或非 FieldRange 时返回 null
        if (!CollectionUtils.isEmpty(item.getValList()) && item.getValList().size() == 1) {
            Range range = item.getValList().get(0);
            if (range instanceof FieldRange) {
                return ((FieldRange) range).getParamValue();
            }
            return null;
        }
        return null;
    }


    @SuppressWarnings("unchecked")
    private Map<String, Item> getOrCacheNewFieldVal(Map<String, Item> valMap) {

        // Passing null reads the map, and passing a map writes it; a written map is returned
        // unchanged, so callers can chain a read-modify-write.
        if (valMap == null) {
            // 未给定值时从缓存读取
            String cacheStr = getPageCache().get("NewFieldVal");
            if (cacheStr != null) {
                valMap = (Map<String, Item>) ObjectSerialUtil.parseObject4Nested(cacheStr, HashMap.class, String.class, Item.class);
            } else {
                // With no cache yet an empty map is returned, so callers can look up and add
                // without null checks.
                valMap = new HashMap<>(1);
            }
        } else {
            // 给定了值则写入缓存
            String cacheVal = ObjectSerialUtil.toJson4Nested(valMap, HashMap.class, String.class, Item.class);
            getPageCache().put("NewFieldVal", cacheVal);
        }

        return valMap;
    }


}
