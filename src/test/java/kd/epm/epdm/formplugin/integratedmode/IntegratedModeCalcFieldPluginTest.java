/*
 * Covers the calculated-field dialog. Opening it copies the passed field, name, return type, model
 * id, row and field list into the form and builds the field and function trees. Confirming returns
 * the script together with those parameters, and an empty field number or name is refused before
 * anything is returned.
 */
package kd.epm.epdm.formplugin.integratedmode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

public class IntegratedModeCalcFieldPluginTest {

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/im-model.json");
    }

    /**
     * Opens the dialog with one available field, ffaccount, and the given field and name;
     * returntype decimal, modelid 100 and row 2 are fixed and come back in the returned JSON.
     */
    private String open(String field, String name) {
        return s.run("open epdm_analysis_func_undm {\"field\":\"" + field + "\",\"fieldname\":\"" + name
                + "\",\"returntype\":\"decimal\",\"modelid\":100,\"$row\":2,\"fields\":[{\"field\":\"ffaccount\",\"name\":\"科目\",\"mp_number\":\"ACC\"}]}");
    }

    @Test
    public void openCopiesParamsAndBuildsTrees() {
        String out = open("fcalc", "计算");
        // Field-tree node ids join group and field with #, and labels show the name with the field
        // in parentheses.
        assertTrue(out, out.contains("tree: fieldstreeviewap fields#ffaccount 科目(ffaccount)"));
        assertTrue(out, out.contains("tree: funcstreeviewap ISHIERARCHY ISHIERARCHY"));
        assertTrue(out, out.contains("value: fieldname 计算\nvalue: modelid 100"));
    }

    @Test
    public void confirmReturnsTheScript() {
        open("fcalc", "计算");
        // Clicking the field node writes ffaccount into the script; the script set afterwards
        // replaces it and is what btnok returns.
        String out = s.run("node fieldstreeviewap fields#ffaccount\nset script CONCAT(ffaccount, 'x')\nop btnok");
        assertTrue(out, out.contains("value: script ffaccount"));
        assertTrue(out, out.contains("return: {\"fieldname\":\"计算\",\"field\":\"fcalc\",\"$row\":2,\"modelid\":100,\"returntype\":\"decimal\",\"script\":\"CONCAT(ffaccount, 'x')\"}"));
    }

    @Test
    public void emptyNumberOrNameIsRefused() {
        // An empty field gives the number error and an empty name the name error, and neither run
        // sends a return.
        open("", "计算");
        String out = s.run("set script ABS(1)\nop btnok");
        assertTrue(out, out.contains("notify error: 编码不能为空。"));
        s.run("close");
        open("fcalc", "");
        out = s.run("set script ABS(1)\nop btnok");
        assertTrue(out, out.contains("notify error: 名称不能为空。"));
        assertFalse(out, out.contains("return:"));
    }
}
