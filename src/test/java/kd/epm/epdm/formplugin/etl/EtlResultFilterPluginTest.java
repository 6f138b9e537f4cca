/*
 * Drives the result-filter dialog through scripted client sessions and checks the printed output:
 * picking a field for a filter row, returning the edited rows, sending a filter built in the task
 * editor back to the task, and refusing unbalanced brackets. OPEN seeds the dialog with data model
 * 101 and one stored row, so rows added by a test start at index 1.
 */
package kd.epm.epdm.formplugin.etl;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

public class EtlResultFilterPluginTest {

    /**
     * The filter rows are JSON nested as a string inside the JSON parameters, hence the doubled
     * escaping; the single row opens a bracket and never closes it, which the bracket test relies
     * on.
     */
    private static final String OPEN = "open epdm_etl_result_filter {\"dataModelId\":101,\"resultFilterStr\":"
            + "\"[{\\\"id\\\":1,\\\"field\\\":\\\"amount\\\",\\\"name\\\":\\\"金额\\\",\\\"dataType\\\":\\\"decimal\\\","
            + "\\\"compareType\\\":\\\">\\\",\\\"value\\\":\\\"100\\\",\\\"leftBracket\\\":\\\"(\\\",\\\"link\\\":\\\"and\\\"}]\"}\n";

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/etl-dialogs.json");
    }

    @Test
    public void pickedFieldFillsTheRowAndTheRowsAreReturned() {
        // Row 1 takes its field from picker row 0 (order_no, typed varchar) and gets a closing
        // bracket, so the brackets balance before the final OK returns the rows.
        String out = s.run(OPEN + "addrow filterentry\ncell filterentry filter_field 1\nclick filter_field\n"
                + "select entryentity 0\nop btnok\nsetrow filterentry 1 right_bracket )\nop btnok");
        assertTrue(out, out.contains("value: filter_field[1] order_no"));
        assertTrue(out, out.contains("value: datatype[1] varchar"));
        assertTrue(out, out.contains("return: {\"collection\":[{\"id\":1,"));
        assertTrue(out, out.contains("\"filter_field\":\"order_no\""));
    }

    @Test
    public void filterChosenFromTheEditorGoesBackToTheTask() {
        String out = Client.start("seed/etl-lists.json").run("edit epdm_etl_task 503 {\"id\":503}\n"
                + "click result_filter_script\naddrow filterentry\ncell filterentry filter_field 0\nclick filter_field\n"
                + "select entryentity 1\nop btnok\nsetrow filterentry 0 compare_type >\nsetrow filterentry 0 value 100\nop btnok");
        // Task 503 passes its model 101 and an empty filter string, so the dialog opens with no
        // rows.
        assertTrue(out, out.contains("show: epdm_etl_result_filter {\"dataModelId\":101,\"resultFilterStr\":\"\"} Modal"));
        assertTrue(out, out.contains("value: result_filter_script 金额 > 100"));
    }

    @Test
    public void bracketsMustMatch() {
        // The stored row alone leaves one left bracket open, so OK is refused.
        assertTrue(s.run(OPEN + "op btnok").contains("notify tip: 左括号没有匹配的右括号，请检查括号配置。"));
        // Continues the same dialog: row 0 now has two right brackets for one left bracket, so the
        // check reports a right bracket with no partner.
        assertTrue(s.run("setrow filterentry 0 right_bracket ))\nop btnok")
                .contains("notify tip: 右括号没有匹配的左括号，请检查括号配置。"));
    }
}
