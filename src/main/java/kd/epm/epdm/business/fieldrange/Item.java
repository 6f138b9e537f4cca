/*
 * Represents a field or dimension with its list of value ranges. It formats those ranges as
 * display text and opens the field value-range dialog with the current ranges serialized into the
 * form parameters. Ranges enter either directly through setValList or through setValue with what
 * an F7 returned. Display text is built per range, where member ranges show their name and field
 * ranges show a sign from the scope table followed by the value.
 */
package kd.epm.epdm.business.fieldrange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.common.form.FormOpener;

/**
 * A field or dimension with its value ranges.
 */
public class Item implements Serializable {
    private String number;
    private String name;
    /**
     * Always a private ArrayList copy or null, since setValList copies its argument.
     */
    private List<Range> valList;
    private String type;
    /**
     * Only stored here; nothing in this class reads it.
     */
    private boolean mustInput;

    public Item() {
    }

    public Item(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Range> getValList() {
        return valList;
    }

    public void setValList(List<? extends Range> valList) {
        // Copying lets a list of a Range subtype be kept as List<Range> and stops later changes to
        // the caller's list from reaching this item.
        this.valList = valList == null ? null : new ArrayList<>(valList);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Takes the ranges an F7 returned. */
    @SuppressWarnings("unchecked")
    public void setValue(Object value) {
        // Anything other than a List is ignored and leaves the current ranges unchanged. The list
        // elements are not checked, so a non-Range element fails only when it is used as a Range.
        if (value instanceof List) {
            setValList((List<? extends Range>) value);
        }
    }

    /** The ranges as display text, e.g. "=100;in:1,2;is null"; with withName the item name leads. */
    public String getValShowStr(boolean withName) {
        // With no ranges the text is just the name (or empty), with no trailing colon.
        if (valList == null || valList.isEmpty()) {
            return withName ? name : "";
        }
        // Ranges that are neither member nor field ranges add an empty part, so a ";;" sequence
        // can appear in the text.
        String vals = valList.stream().map(Item::showStr).collect(Collectors.joining(";"));
        return withName ? name + ":" + vals : vals;
    }

    private static String showStr(Range r) {
        if (r instanceof MemberRange) {
            return ((MemberRange) r).getShowStr();
        }
        if (r instanceof FieldRange) {
            FieldRange f = (FieldRange) r;
            // A process-variable reference wins over the condition and is shown as is.
            if (f.getParamValue() != null) {
                return f.getParamValue();
            }
            // The int scope is compared as text with the enum codes, because the sign table is
            // keyed by those codes.
            String scope = String.valueOf(f.getScope());
            boolean nullCheck = FieldConditionEnum.IS_NULL.getCode().equals(scope) || FieldConditionEnum.IS_NOT_NULL.getCode().equals(scope);
            // Null checks show only their sign. A scope missing from the table shows just the
            // value, and a null value adds nothing. Example: EQUAL with "100" gives "=100", and
            // IS_NULL with "5" gives "is null".
            return SCOPE_SIGNS.getOrDefault(scope, "") + (nullCheck || f.getValueStr() == null ? "" : f.getValueStr());
        }
        return "";
    }

    /**
     * Filled by the static block below when the class is initialised, which happens before showStr
     * can first run.
     */
    private static final Map<String, String> SCOPE_SIGNS = new HashMap<>();

    static {
        SCOPE_SIGNS.put(FieldConditionEnum.EQUAL.getCode(), "=");
        SCOPE_SIGNS.put(FieldConditionEnum.IN.getCode(), "in:");
        SCOPE_SIGNS.put(FieldConditionEnum.IS_NULL.getCode(), "is null");
        SCOPE_SIGNS.put(FieldConditionEnum.IS_NOT_NULL.getCode(), "is not null");
    }

    /** Opens the value-range dialog of this field with its current ranges. */
    public void openF7(ItemF7Param param, AbstractFormPlugin plugin) {
        // Only name, data type and the current ranges are passed; param supplies only the
        // close-callback key.
        Map<String, Object> params = new HashMap<>(8);
        params.put("name", name);
        params.put("datatype", type);
        if (valList != null) {
            // Member ranges are left out, so the dialog only receives field ranges. The result is
            // collected into an ArrayList so it can be serialized as a Serializable list.
            ArrayList<FieldRange> ranges = valList.stream().filter(FieldRange.class::isInstance)
                    .map(FieldRange.class::cast).collect(Collectors.toCollection(ArrayList::new));
            params.put("ColFieldStr", SerializationUtils.serializeToBase64(ranges));
        }
        // The field name is also the dialog caption. The result comes back to the plugin's close
        // callback under the given key.
        FormOpener.showForm(plugin, "epdm_field_selector", name, params, param.getCloseCallBackKey());
    }
}
