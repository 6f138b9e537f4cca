/*
 * Checks the base-info dialog for creating a collection task. The number must be new, an
 * org-structure plan is required, and the scenario needs an elimination model.
 */
package kd.epm.epdm.formplugin.check.elim;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Client;

public class CheckElimEltTaskBaseInfoPluginTest {

    @Test
    public void numberMustBeNewAndAPlanIsNeeded() {
        Client s = Client.start("seed/check-balance.json");
        // TASK01 is already in the seed. orgstructplan 0 is taken as no plan, so the next confirm
        // fails on the missing plan.
        String out = s.run("open epml_etltaskbaseinfo {\"scenarioId\": 1, \"orgstructplan\": 0}\nset number TASK01\nclick btnok");
        assertTrue(out, out.contains("notify error: 任务编码TASK01已经存在。"));
        out = s.run("set number TASK09\nclick btnok");
        assertTrue(out, out.contains("notify tip: 采集任务创建失败，失败原因为：请选择组织架构方案。"));
        // With plan 20 the form shows P01. Scenario 2 then fails because it has no elimination
        // model.
        out = s.run("close\nopen epml_etltaskbaseinfo {\"scenarioId\": 2, \"orgstructplan\": 20}\nset number TASK09\nclick btnok");
        assertTrue(out, out.contains("value: orgstructplan P01") && out.contains("失败原因为：情景未配置抵销模型。"));
    }
}
