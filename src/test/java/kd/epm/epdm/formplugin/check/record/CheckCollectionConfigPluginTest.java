/*
 * Drives the collection-config form for check records through a scripted client and asserts on the
 * text transcript it returns. One path picks a collection task, sees its value fill the parameter
 * grid and gets the task parameters back on OK. The other covers a task with no field mapping and
 * a task that lacks a required field.
 */
package kd.epm.epdm.formplugin.check.record;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

public class CheckCollectionConfigPluginTest {
    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/check-balance.json");
    }

    @Test
    public void okReturnsTheTaskParameters() {
        // The required-parameter map given on open must come back unchanged in the OK result, next
        // to the picked entity and the record id.
        String out = s.run("open epml_checkcollection {\"id\": 501, \"tartype\": [42], \"mustInputParam\": {\"fperiod_eq\": \"2026-01\", "
            + "\"forgstructplanid_eq\": \"20\", \"fbatchno_eq\": \"1\", \"fpushstatus_eq\": \"0\", \"freporttype_eq\": \"2\"}}\nf7 collectiontask");
        assertTrue(out, out.contains("value: param_value[1] A01") && out.contains("list: billlistap 1 rows"));
        out = s.run("close\nclick btnok");
        assertTrue(out, out.contains("\"fperiod_eq\":\"2026-01\"") && out.contains("\"entity\":\"A01\"") && out.contains("\"id\":501"));
        assertTrue(out, out.contains("close: epml_checkcollection"));
    }

    @Test
    public void unmappedTaskAsksFirstAndEmptyValueIsRefused() {
        // Task 502 has no field mapping, so OK asks for confirmation first; answering yes then
        // fails because the entity parameter is still empty.
        String out = s.run("open epml_checkcollection {\"id\": 502}\nclick btnok");
        assertTrue(out, out.contains("confirm: TASK02:未配置字段映射，仍要启动吗？"));
        assertTrue(s.run("yes").contains("error: entity：参数赋值不能为空。"));
        // Task 502 does not contain the required key fbatchno_eq, so setting it only raises a tip
        // naming that key.
        out = s.run("open epml_checkcollection {\"mustInputParam\": {\"fbatchno_eq\": \"x\"}}\nset collectiontask 502");
        assertTrue(out, out.contains("notify tip: 采集任务必须包含如下字段：[fbatchno_eq]。"));
    }
}
