/*
 * Drives the function-expression designer form through text commands and checks the lines it
 * prints. OPEN opens the form with a JSON parameter holding the target field, the return type, the
 * model id, the row and the fields to offer. Every test runs OPEN first, because the later
 * commands act on the form it opened. The tests cover filling the field and function trees,
 * filtering them by search, inserting text by clicking tree nodes, and the checks and returned
 * payload when the form is confirmed.
 */
package kd.epm.epdm.formplugin.analytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

public class QueryDesignerFuncPluginTest {

    /**
     * Each offered field has a key, a display name and an mp_number. The ISHIERARCHY test relies
     * on amount mapping to AMT. The trailing newline lets a test append more commands to OPEN.
     */
    private static final String OPEN = "open epdm_analysis_func {\"field\":\"amt2\",\"script\":\"\",\"returntype\":\"decimal\","
        + "\"modelid\":7,\"$row\":3,\"fields\":[{\"field\":\"amount\",\"name\":\"金额\",\"mp_number\":\"AMT\"},"
        + "{\"field\":\"org\",\"name\":\"组织\",\"mp_number\":\"ORG\"}]}\n";

    private Client s;

    @Before
    public void setUp() {
        // The null seed means the form gets its data only from OPEN's parameter.
        s = Client.start(null);
    }

    @Test
    public void openFillsTreesAndFields() {
        String out = s.run(OPEN);
        assertTrue(out, out.contains("tree: fieldstreeviewap fields#org 组织(org)"));
        assertTrue(out, out.contains("tree: funcstreeviewap ISHIERARCHY ISHIERARCHY"));
        assertTrue(out, out.contains("value: field amt2") && out.contains("value: returntype decimal"));
    }

    @Test
    public void searchFiltersTheTrees() {
        s.run(OPEN);
        // The spaces around org still leave only the org node, so the search does not match on the
        // padded text as given.
        String out = s.run("search searchapfield  org \nsearch searchapfunc ROUND");
        assertTrue(out, out.contains("fields#org") && !out.contains("fields#amount"));
        assertTrue(out, out.contains("tree: funcstreeviewap ROUND ROUND") && !out.contains("ABS"));
    }

    @Test
    public void treeClicksInsertFieldsAndFunctions() {
        s.run(OPEN);
        // A field node click appends its key to the script, and the ABS click appends ABS() after
        // it. The group_math node is a category, not a function.
        String out = s.run("node fieldstreeviewap fields#amount\nnode funcstreeviewap ABS\nnode funcstreeviewap group_math");
        assertTrue(out, out.contains("value: script amount"));
        // endsWith proves the group_math click printed nothing after the ABS remark and script
        // update.
        assertTrue(out, out.endsWith("value: funcremark ABS(数值)<br/>返回数值的绝对值。\nvalue: script amountABS()"));
    }

    @Test
    public void confirmReturnsTheScriptWithModelAndRow() {
        s.run(OPEN);
        String out = s.run("set script ABS(amount)\nop btnok");
        // The returned JSON carries modelid 7 and $row 3 from OPEN, so the caller can tell which
        // row the script belongs to.
        assertTrue(out, out.contains("return: {") && out.contains("\"$row\":3") && out.contains("\"modelid\":7")
            && out.contains("\"script\":\"ABS(amount)\""));
        assertTrue(out, out.contains("close: epdm_analysis_func") && out.contains("log: epdm_analysis_func btnok: 字段：amt2"));
    }

    @Test
    public void confirmChecksNameTypeAndScript() {
        s.run(OPEN);
        // Four confirms, each meant to fail. The name amount is already an offered field. The
        // empty script from OPEN is rejected. "ABS(" is unbalanced. An empty return type is
        // rejected while the script is still "ABS(". The name error comes with an empty script,
        // and the type error with an unbalanced one, so both are checked before the script.
        String out = s.run("set field amount\nop btnok\nset field amt2\nop btnok\nset script ABS(\nop btnok"
            + "\nset returntype \"\"\nop btnok");
        assertTrue(out, out.contains("notify tip: 字段名称：amount，已经存在。"));
        assertTrue(out, out.contains("notify tip: 表达式未配置。"));
        assertTrue(out, out.contains("notify tip: 表达式括号或引号不匹配。"));
        assertTrue(out, out.contains("notify tip: 字段类型未选择。"));
        // No confirm in the sequence produced a returned payload.
        assertFalse(out, out.contains("return:"));
    }

    @Test
    public void ishierarchyTakesADimensionShortCode() {
        s.run(OPEN);
        // The lower-case call with a bare x is rejected. The quoted field key "amount" is accepted
        // and rewritten to its mp_number.
        String out = s.run("set script ishierarchy(x, 'A')\nop btnok\nset script ISHIERARCHY(\"amount\", 'A')\nop btnok");
        assertTrue(out, out.contains("notify tip: ISHIERARCHY函数的维度编码参数无效，请从字段树中选择或输入正确的维度简码。"));
        // The quotes are escaped because the script sits inside the returned JSON.
        assertTrue(out, out.contains("\"script\":\"ISHIERARCHY(\\\"AMT\\\", 'A')\""));
    }
}
