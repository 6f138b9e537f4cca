/*
 * Tests the push-entry configuration dialog. The task picker lists the scene's entry tasks, the
 * process defaults to EJE, and confirming with an empty process is rejected.
 */
package kd.epm.epdm.formplugin.check.elim;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Client;

public class ElimCollectionConfigPluginTest {

    @Test
    public void offersEntryTasksOfTheSceneAndNeedsAProcess() {
        Client s = Client.start("seed/check-balance.json");
        // Scene 1 with plan 20 lists both entry tasks, including TASK02, which has no mapping.
        String out = s.run("open epml_elimpushentry {\"scene\": 1, \"orgstructplan\": 20}\nf7 collectiontask");
        assertTrue(out, out.contains("value: process EJE"));
        assertTrue(out, out.contains("list: billlistap 2 rows\nlist: 501 TASK01 抵销分录采集") && out.contains("list: 502 TASK02 未配置映射"));
        // The process is cleared after a parameter is set on row 0. "yes" answers the confirm
        // prompt, and the empty process is then reported.
        out = s.run("close\nset collectiontask 502\nsetrow entryentity 0 param_value \"B01\"\nset process \"\"\nclick btnok\nyes");
        assertTrue(out, out.contains("error: 推送过程：参数赋值不能为空。"));
    }
}
