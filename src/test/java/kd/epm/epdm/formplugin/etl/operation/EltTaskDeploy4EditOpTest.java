/*
 * Checks the deploy operation inside the task editor: a tobedeployed task is deployed, its flow
 * saved and the editor refreshed, while a disabled task is refused and keeps its status.
 */
package kd.epm.epdm.formplugin.etl.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;
import kd.bos.host.Store;

public class EltTaskDeploy4EditOpTest {

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/etl-lists.json");
    }

    @Test
    public void editorDeploysTheTaskAndReloads() {
        // Opens task 501 in edit mode. After deploy, the success notice is followed directly by a
        // refresh log entry for T001.
        String out = s.run("edit epdm_etl_task 501 {\"number\":\"T001\",\"actType\":\"edit\",\"id\":501}\nop deploy");
        assertTrue(out, out.contains("saved: iscx_data_flow 501"));
        assertTrue(out, out.contains("notify success: 部署成功。\nlog: epdm_etl_task refresh: 编码：T001"));
        assertEquals("deployed", Store.load("epdm_etl_task", 501L).getString("status"));
    }

    @Test
    public void disabledTaskIsNotDeployed() {
        // 503 is disabled, so deploy gives the same refusal as in the list and its status stays
        // tobedeployed.
        String out = s.run("edit epdm_etl_task 503 {\"number\":\"T003\",\"actType\":\"edit\",\"id\":503}\nop deploy");
        assertTrue(out, out.contains("notify error: 禁用任务不允许部署，请启用任务后再操作。"));
        assertEquals("tobedeployed", Store.load("epdm_etl_task", 503L).getString("status"));
    }
}
