/*
 * Tests the field value-range form, which lists fields with their ranges or process variables and
 * returns them on confirm. setUp builds three items: a required Currency with no range, famount
 * with value 100, and forg bound to process variable p_org. It passes them, with the variable
 * numbers and names, under RangeFormParam. Values are picked in the field selector dialog and
 * variables in the field-select dialog, whose answer is routed back by the $row custom data.
 */
package kd.epm.epdm.formplugin.dimgroup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.business.fieldrange.FieldRange;
import kd.epm.epdm.business.fieldrange.Item;

public class FieldValRangePluginTest {

    private Client s;

    @Before
    public void setUp() {
        s = Client.start(null);
        Item cur = item("Currency", "币种", null);
        cur.setMustInput(true);
        FieldRange amount = new FieldRange();
        amount.setValueStr("100");
        FieldRange org = new FieldRange();
        // The org range carries scope 1 and process variable p_org, so its row shows the variable
        // and an empty value.
        org.setScope(1);
        org.setParamValue("p_org");
        JSONObject param = new JSONObject();
        // The items are serialized as a nested JSON list, each element typed as Item.
        param.put("fieldListStr", ObjectSerialUtil.toJson4Nested(Arrays.asList(cur, item("famount", "金额", amount),
            item("forg", "组织", org)), List.class, Item.class));
        // p_cur_in is listed as a variable number but has no name entry.
        param.put("paramNumbers", Arrays.asList("p_org", "p_cur_in"));
        param.put("paramNames", Collections.singletonMap("p_org", "组织变量"));
        param.put("appNumber", "cm");
        JSONObject show = new JSONObject();
        show.put("RangeFormParam", param.toJSONString());
        s.run("open epdm_field_valrange " + show.toJSONString());
    }

    private static Item item(String number, String name, FieldRange range) {
        Item item = new Item(number, name);
        item.setType("1");
        // An item without a range gets a null list, not an empty one.
        item.setValList(range == null ? null : Collections.singletonList(range));
        return item;
    }

    /**
     * Opens the selector on row 0, adds one range with condition EUR and confirms.
     */
    private String pickCurrency() {
        return s.run("cell itementry value 0\nclick value\nclick addrow\nsetrow entryentity 0 condition EUR\nclick btnok");
    }

    @Test
    public void rowsShowValuesOrProcessVariables() {
        String out = s.run("model");
        // Literal values are displayed with a leading = sign.
        assertTrue(out, out.contains("value: itementry[1].value =100") && out.contains("value: itementry[2].paramvalue p_org"));
        assertTrue(out, out.endsWith("value: itementry[2].value "));
    }

    @Test
    public void valuePickedInTheRangeDialog() {
        String out = pickCurrency();
        assertTrue(out, out.contains("show: epdm_field_selector {\"datatype\":\"1\",\"name\":\"币种\"} Modal"));
        assertTrue(out, out.endsWith("close: epdm_field_selector\nvalue: value[0] =EUR"));
    }

    @Test
    public void rangesShowTheirCondition() {
        String out = s.run("cell itementry value 0\nclick value\nclick addrow\nsetrow entryentity 0 type \"1\"\n"
            + "setrow entryentity 0 condition 0.5,0.75\nclick addrow\nsetrow entryentity 1 type \"2\"\nclick btnok");
        // Type 1 is rendered as in: followed by its list and type 2 as is null, joined by a
        // semicolon.
        assertTrue(out, out.endsWith("value: value[0] in:0.5,0.75;is null"));
    }

    @Test
    public void processVariablePickedReplacesTheValue() {
        String out = s.run("cell itementry value 1\nclick paramvalue");
        // $row 1 travels out and back, so the answer lands on row 1.
        assertTrue(out, out.contains("show: epdm_etl_field_select {\"customData\":{\"$row\":1},\"fieldList\":["));
        assertTrue(out, out.contains("\"fullnumber\":\"p_cur_in\"") && out.contains("\"is_multiple\":true"));
        out = s.run("return [{\"fullnumber\":\"p_cur_in\",\"customData\":{\"$row\":1}}]");
        // Picking a variable clears the row's value.
        assertTrue(out, out.endsWith("value: paramvalue[1] p_cur_in\nvalue: value[1] "));
    }

    @Test
    public void confirmChecksRequiredRowsAndVariables() {
        String out = s.run("item toolbarap bar_sure");
        // Confirm stops first on the required Currency row.
        assertTrue(out, out.contains("notify tip: [币种]为必录行。"));
        pickCurrency();
        out = s.run("setrow itementry 2 paramvalue p_bad\nitem toolbarap bar_sure");
        // p_bad is not in paramNumbers, so the variable check fails and nothing is returned.
        assertTrue(out, out.contains("notify error: 行[组织]的流程变量校验失败：流程变量p_bad不存在。"));
        assertFalse(out, out.contains("return:"));
        out = s.run("setrow itementry 2 paramvalue p_org\nitem toolbarap bar_sure");
        assertTrue(out, out.contains("return: ") && out.contains("EUR") && out.contains("p_org"));
        assertTrue(out, out.contains("close: epdm_field_valrange"));
    }

    @Test
    public void valuePickedOnAVariableRowIsKept() {
        pickCurrency();
        String out = s.run("cell itementry value 2\nclick value\nclick addrow\nsetrow entryentity 0 condition E01\nclick btnok\n"
            + "item toolbarap bar_sure");
        // Picking a value on the variable row clears its paramvalue, and the returned JSON holds
        // E01.
        assertTrue(out, out.contains("value: paramvalue[2] \n") && out.contains("\\\"valueStr\\\":\\\"E01\\\""));
    }

    @Test
    public void noVariablesToPick() {
        // Opened without parameters, the form has no variables to offer.
        s.run("close\nopen epdm_field_valrange {}");
        String out = s.run("click paramvalue");
        assertTrue(out, out.contains("notify tip: 无可选参数。"));
    }
}
