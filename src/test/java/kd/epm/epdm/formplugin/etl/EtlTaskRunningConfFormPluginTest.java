/*
 * Opens the running configuration of task 501 from the list and checks that schedule, run type and
 * parameter references are written back to the task on save, and that invalid settings block the
 * save. The schedule dialog's return fills the cron, and the reference dialog opened from a params
 * cell sets that row's display text and reference type.
 */
package kd.epm.epdm.formplugin.etl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Client;
import kd.bos.host.Store;

public class EtlTaskRunningConfFormPluginTest {

    /**
     * Every script starts from the list with task 501 selected, so the running-config form edits
     * that task.
     */
    private static final String OPEN = "list epdm_etl_task\nselect 501\nop running_conf\n";

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/etl-dialogs.json");
    }

    @Test
    public void scheduleAndParameterReferenceAreSavedToTheTask() {
        // The cron returned by the schedule dialog becomes the task schedule, and the Enum
        // reference named 币种 lands in params row 0, whose value O1 also shows in the output.
        String out = s.run(OPEN + "click schedule\nreturn {\"cron_expr\":\"0 0 2 * * ?\"}\nset run_type scheduled\n"
                + "cell params param_refshow 0\nclick param_refshow\nset reftype Enum\nset name 币种\nop ok\nop save");
        assertTrue(out, out.contains("value: param_value[0] O1"));
        assertTrue(out, out.contains("value: param_refshow[0] 币种"));
        // Saving returns the task id to the list and stores the cron and param_reftype Enum on the
        // task's first params entry.
        assertTrue(out, out.contains("return: {\"taskId\":501}"));
        assertTrue(out, out.contains("notify success: 保存成功。"));
        DynamicObject task = Store.load("epdm_etl_task", 501L);
        assertEquals("0 0 2 * * ?", task.getString("schedule"));
        assertEquals("Enum", task.getDynamicObjectCollection("params").get(0).getString("param_reftype"));
    }

    @Test
    public void settingsAreCheckedBeforeSaving() {
        // A scheduled run without a cron, 20 threads outside 1 to 16, and work area size 0 give
        // three messages joined into one error, and the stored run_type stays manual.
        String out = s.run(OPEN + "set run_type scheduled\nset max_threads 20\nset work_area_size 0\nop save");
        assertTrue(out, out.contains("notify error: 保存失败，错误信息如下：执行计划不能为空。最大线程数取值区间是[1-16]。请填写工作区大小。。"));
        assertEquals("manual", Store.load("epdm_etl_task", 501L).getString("run_type"));
    }
}
