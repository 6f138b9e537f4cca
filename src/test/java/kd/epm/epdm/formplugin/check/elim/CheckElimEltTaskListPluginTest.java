package kd.epm.epdm.formplugin.check.elim;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

/**
 * Tests the elimination task list. Adding needs a scenario. An entry-type task is created through
 * the base-info dialog and opened for editing, while the voucher type opens the task-info dialog
 * instead.
 */
public class CheckElimEltTaskListPluginTest {
    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/check-balance.json");
    }

    @Test
    public void addCreatesAnEntryTaskAndOpensIt() {
        String out = s.run("open epml_elimetltask\nop btnadd");
        // With no scenario the list is empty and add is refused.
        assertTrue(out, out.contains("list: billlistap 0 rows") && out.contains("notify tip: 请先选择情景。"));
        out = s.run("set checkscenario 1\nop btnadd\nset number TASK09\nset name 新任务\nset orgstructplan 20\nclick btnok");
        assertTrue(out, out.contains("list: billlistap 2 rows\nlist: 501 TASK01"));
        // The new task's id comes back from the dialog and is used to open its edit tab.
        assertTrue(out, out.contains("return: {\"pkid\":100000000000}"));
        assertTrue(out, out.contains("show: epdm_etl_task {\"actType\":\"edit\",\"id\":100000000000} MainNewTabPage"));
    }

    @Test
    public void voucherTasksOpenTheTaskInfo() {
        String out = s.run("open epml_elimetltask\nset checkscenario 1\nset tasktype \"1\"\nop btnadd");
        assertTrue(out, out.contains("list: billlistap 0 rows"));
        // Task type "1" opens the task-info dialog in new mode, with target model 62 and the
        // check-list flag, and the list is not added to.
        assertTrue(out, out.contains("show: epdm_etl_info {\"datamodetar\":62,\"actType\":\"new\",\"ischecklist\":true} Modal"));
    }
}
