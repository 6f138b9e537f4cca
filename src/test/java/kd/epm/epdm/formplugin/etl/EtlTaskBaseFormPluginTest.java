/*
 * Tests the base-info form for creating and editing ETL tasks: saving writes name, number, target
 * type and status to the stored task, the number is checked before anything is saved, and quick
 * start either hands over to a follow-up form or returns the task to the caller. Results are
 * checked in the printed output and by reading tasks back from the Store.
 */
package kd.epm.epdm.formplugin.etl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Client;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class EtlTaskBaseFormPluginTest {

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/etl-lists.json");
    }

    @Test
    public void editSavesTheBaseInfoAndAsksForADeploy() {
        // Editing existing task 502 locks its number, and saving sets the status to tobedeployed
        // so the change needs a new deploy.
        String out = s.run("open epdm_etl_info {\"id\":502,\"actType\":\"edit\"}\nset name 改名\nop save");
        assertTrue(out, out.contains("enable: false number"));
        assertTrue(out, out.contains("close: epdm_etl_info"));
        DynamicObject task = Store.load("epdm_etl_task", 502L);
        assertEquals("改名", task.getString("name"));
        assertEquals("tobedeployed", task.getString("status"));
    }

    @Test
    public void checklistTaskGetsTheOtherTargetAndTheGivenModel() {
        // A checklist task has its target type fixed to other and takes its target model from the
        // datamodetar parameter.
        String out = s.run("open epdm_etl_info {\"ischecklist\":true,\"datamodetar\":102,\"actType\":\"new\"}\n"
                + "set number C01\nop save");
        assertTrue(out, out.contains("enable: false tartype"));
        // The new task has no known id, so it is looked up by its number.
        DynamicObject task = Store.query("epdm_etl_task", new QFilter("number", "=", "C01")).get(0);
        assertEquals("other", task.getString("tartype"));
        assertEquals(102L, task.getDynamicObject("datamodetar").getLong("id"));
        assertEquals("enable", task.getString("usable"));
        assertEquals("draft", task.getString("status"));
    }

    @Test
    public void numberMustBeNewWellFormedAndPresent() {
        String open = "open epdm_etl_info {\"actType\":\"new\"}\n";
        // The three runs share one open form: first a number that already exists, then one
        // containing a space, then an empty one.
        assertTrue(s.run(open + "set number T001\nop save").contains("notify error: 任务编码T001已经存在。"));
        assertTrue(s.run("set number T 1\nop save").contains("notify tip: 编码只能由字母、数字和下划线组成。"));
        String out = s.run("set number\nop save");
        assertTrue(out, out.contains("notify error: 任务编码不能为空。"));
        // The empty number must stop the save entirely.
        assertTrue(out, !out.contains("saved:"));
    }

    @Test
    public void quickStartGoesOnForATableTask() {
        // A table source with a multi-dataset target goes on to the quick-start form and carries
        // tartype along.
        String out = s.run("open epdm_etl_info {\"actType\":\"new\"}\nclick s_table\nclick t_multids\nset number Q01\n"
                + "op quick_start");
        assertTrue(out, out.contains("\"nextFormId\":\"epdm_etl_quick_start\""));
        assertTrue(out, out.contains("\"tartype\":\"multids\""));
        // A web API source with target other instead returns the task straight to the caller, with
        // no follow-up form.
        out = s.run("open epdm_etl_info {\"actType\":\"new\"}\nclick s_webapi\nclick t_other\nset number Q02\nop quick_start");
        assertTrue(out, out.contains("return: {\"number\":\"Q02\""));
        assertTrue(out, !out.contains("nextFormId"));
    }
}
