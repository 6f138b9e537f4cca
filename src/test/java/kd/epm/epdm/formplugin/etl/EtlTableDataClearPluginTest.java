/*
 * Covers the clear-range dialog, whose rows limit which data a task clears before loading: process
 * variables and fields are picked from sub-dialogs, the rows are validated on OK, and an accepted
 * range is written back to the task editor. OPEN passes model 101, the variables org_in and
 * period_eq and one stored row, then adds an empty row at index 1.
 */
package kd.epm.epdm.formplugin.etl;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

public class EtlTableDataClearPluginTest {

    private static final String OPEN = "open epdm_cleardata_table {\"dataModelId\":101,\"paramNumbers\":[\"org_in\","
            + "\"period_eq\"],\"clearScope\":\"[{\\\"id\\\":1,\\\"field\\\":\\\"amount\\\",\\\"dataType\\\":\\\"decimal\\\","
            + "\\\"compareType\\\":\\\">\\\",\\\"value\\\":\\\"100\\\"}]\"}\naddrow filterentry\n";

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/etl-dialogs.json");
    }

    @Test
    public void variableRowIsReturnedWithTheRange() {
        // Picking variable org_in writes <%org_in%> to row 1 and switches its compare type to in;
        // after the field pick, the last OK returns the rows and closes the dialog.
        String out = s.run(OPEN + "cell filterentry params_value 1\nclick params_value\nselect entryentity 0\nop btnok\n"
                + "cell filterentry field 1\nclick field\nselect entryentity 0\nop btnok\nop btnok");
        assertTrue(out, out.contains("value: params_value[1] <%org_in%>"));
        assertTrue(out, out.contains("value: comparetype[1] in"));
        assertTrue(out, out.contains("\"params_value\":\"<%org_in%>\",\"field\":\"order_no\""));
        assertTrue(out, out.contains("close: epdm_cleardata_table"));
    }

    @Test
    public void rangeChosenFromTheEditorGoesBackToTheTask() {
        // preclear is switched on before clearrange is clicked, because the editor refuses to open
        // the range dialog without it.
        String out = Client.start("seed/etl-lists.json").run("edit epdm_etl_task 501 {\"id\":501}\nset preclear true\n"
                + "click clearrange\naddrow filterentry\ncell filterentry field 0\nclick field\nselect entryentity 1\nop btnok\n"
                + "setrow filterentry 0 comparetype >\nsetrow filterentry 0 value 100\nop btnok");
        // Task 501 sends its own target model 102, no variables and an empty scope.
        assertTrue(out, out.contains("show: epdm_cleardata_table {\"paramNumbers\":[],\"dataModelId\":102,\"clearScope\":\"\"} Modal"));
        assertTrue(out, out.contains("value: clearrange 金额 > 100"));
    }

    @Test
    public void rowRulesAreChecked() {
        // Later runs continue in the same dialog and change row 1 one value at a time, so each OK
        // trips the next rule.
        s.run(OPEN + "setrow filterentry 1 field order_no\nsetrow filterentry 1 params_value <%org_in%>");
        // A variable whose name ends in _in demands the IN compare type.
        assertTrue(s.run("setrow filterentry 1 comparetype =\nop btnok").contains("流程变量以_in结尾时，比较方式必须为IN。"));
        // like is outside the allowed compare types.
        assertTrue(s.run("setrow filterentry 1 comparetype like\nop btnok").contains("比较方式只能为等于、IN、大于"));
        // A fixed value and a variable may not both be filled.
        assertTrue(s.run("setrow filterentry 1 value 5\nop btnok").contains("比较值和流程变量不能同时填写。"));
        // IS_NULL takes neither a value nor a variable.
        assertTrue(s.run("setrow filterentry 1 comparetype IS_NULL\nop btnok").contains("比较值和流程变量不能填写。"));
        // With variable, value and field all cleared, the field check fires and names the row
        // 1-based, so index 1 is reported as row 2.
        String out = s.run("setrow filterentry 1 params_value\nsetrow filterentry 1 value\nsetrow filterentry 1 field\nop btnok");
        assertTrue(out, out.contains("error: 第2行的字段不能为空。"));
    }

    @Test
    public void noVariablesToPick() {
        // Without paramNumbers there is nothing to offer, so clicking the variable cell shows a
        // tip instead of a picker.
        String out = s.run("open epdm_cleardata_table {\"dataModelId\":101}\naddrow filterentry\n"
                + "cell filterentry params_value 0\nclick params_value");
        assertTrue(out, out.contains("notify tip: 无可选参数。"));
    }
}
