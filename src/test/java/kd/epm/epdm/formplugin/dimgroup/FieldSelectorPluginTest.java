/*
 * Tests the field range selector dialog, which edits a list of FieldRange rows for a given data
 * type. open() passes two ranges serialized to base64 as ColFieldStr: scope 0 with value 100, and
 * scope 2 with no value. The dialog shows each range as an entry row, checks the values against
 * the data type on confirm, and returns the rows as JSON.
 */
package kd.epm.epdm.formplugin.dimgroup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Client;
import kd.epm.epdm.business.fieldrange.FieldRange;

public class FieldSelectorPluginTest {

    private Client s;

    @Before
    public void setUp() {
        // No seed is loaded, because the dialog needs only its open parameters.
        s = Client.start(null);
    }

    private String open(String datatype) {
        ArrayList<FieldRange> ranges = new ArrayList<>();
        ranges.add(range(0, "100"));
        // Scope 2 carries a null value, and the reopened row shows its condition disabled.
        ranges.add(range(2, null));
        return s.run("open epdm_field_selector {\"name\":\"金额\",\"datatype\":\"" + datatype + "\",\"ColFieldStr\":\""
            + SerializationUtils.serializeToBase64(ranges) + "\"}");
    }

    private static FieldRange range(int scope, String value) {
        FieldRange r = new FieldRange();
        r.setScope(scope);
        r.setValueStr(value);
        return r;
    }

    @Test
    public void openShowsTheRanges() {
        String out = open("2") + s.run("model");
        assertTrue(out, out.contains("value: textfield 金额"));
        assertTrue(out, out.contains("value: entryentity[0].condition 100") && out.contains("value: entryentity[1].type 2"));
    }

    @Test
    public void addRowAndNullChecksLockTheCondition() {
        open("2");
        String out = s.run("click addrow\nsetrow entryentity 2 condition 5\nsetrow entryentity 2 type \"3\"");
        assertTrue(out, out.contains("enable: false [1] condition") && out.contains("enable: true [2] condition"));
        // Setting type 3 on the new row clears its condition and locks it.
        assertTrue(out, out.endsWith("value: condition[2] null\nenable: false [2] condition"));
    }

    @Test
    public void confirmReturnsTheRanges() {
        open("2");
        // The empty row added last is left out of the returned list, which holds three ranges.
        String out = s.run("click addrow\nsetrow entryentity 2 type \"1\"\nsetrow entryentity 2 condition 1,2.5\n"
            + "click addrow\nclick btnok");
        assertTrue(out, out.contains("return: [{\"rangeType\":\"field\",\"scope\":0,\"valueStr\":\"100\"},"
            + "{\"rangeType\":\"field\",\"scope\":2},{\"rangeType\":\"field\",\"scope\":1,\"valueStr\":\"1,2.5\"}]"));
        assertTrue(out, out.contains("close: epdm_field_selector"));
    }

    @Test
    public void numericFieldsNeedNumbers() {
        open("3");
        String out = s.run("click addrow\nsetrow entryentity 2 condition 1,x\nclick btnok");
        // With datatype 3 the value 1,x is rejected, naming row 3 and the amount type, and nothing
        // is returned.
        assertTrue(out, out.contains("notify error: 第3行字段的类型是“金额”，请检查数据的正确性。"));
        assertFalse(out, out.contains("return:"));
        s.run("close");
        open("1");
        // Datatype 1 accepts a plain text condition.
        out = s.run("click addrow\nsetrow entryentity 2 condition x\nclick btnok");
        assertTrue(out, out.contains("\"valueStr\":\"x\"") && out.contains("close:"));
        // Opened with no parameters, the dialog still returns a new row with scope 0.
        s.run("open epdm_field_selector {}\nclick addrow\nsetrow entryentity 0 condition y");
        out = s.run("click btnok");
        assertTrue(out, out.contains("return: [{\"rangeType\":\"field\",\"scope\":0,\"valueStr\":\"y\"}]"));
    }
}
