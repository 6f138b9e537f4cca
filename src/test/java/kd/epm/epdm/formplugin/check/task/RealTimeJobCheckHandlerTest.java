/*
 * Runs the real-time check job handler as a task, with a serialized CheckParam that holds one
 * scenario, one period, two templates and two organisations, and asserts the progress and data
 * lines it emits.
 */
package kd.epm.epdm.formplugin.check.task;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Client;
import kd.epm.epdm.business.check.model.record.CheckParam;

public class RealTimeJobCheckHandlerTest {

    @Test
    public void eachTemplateIsCheckedOnThePool() {
        String out = Client.start("seed/check-balance.json").run("task " + RealTimeJobCheckHandler.class.getName()
            + " {\"checkparam\":{\"$type\":\"" + CheckParam.class.getName() + "\",\"checkScenario\":{\"p1\":1,\"p2\":\"S01\"},"
            + "\"period\":{\"p1\":102,\"p2\":\"2026-02\"},\"checkTmplList\":[{\"p1\":201,\"p2\":\"T01\"},{\"p1\":203,\"p2\":\"C01\"}],"
            + "\"myOrgList\":[{\"p1\":22,\"p2\":\"A01\"},{\"p1\":23,\"p2\":\"B01\"}]}}");
        // Both templates count as successful even though T01 reports a difference between A01 and
        // B01, so a difference is reported as data and not as a failure.
        assertTrue(out, out.startsWith("progress: 0 开始执行任务\n") && out.contains("progress: 100 执行任务完成\ndata: count 2\n"
            + "data: successCount 2\ndata: checkResult {\"messageText\":\"对账方案T01存在差异：A01|B01。\""));
    }
}
