/*
 * Tests the balance query list opened for data model 1002. It covers permission-filtered listing
 * and export, starting a collection task, and opening the import page with the model's id.
 */
package kd.epm.epdm.formplugin.balance;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Client;

public class EPMLBalanceQueryListPluginTest {

    /**
     * The list is opened with dataModelId 1002 before returning, so the caller's commands act on
     * it.
     */
    private static Client open() {
        Client s = Client.start("seed/ledger.json");
        s.run("open epml_balancequery {\"dataModelId\":1002}");
        return s;
    }

    @Test
    public void listAndExportKeepTheModelsPermission() {
        Client s = Client.start("seed/ledger.json");
        String out = s.run("open epml_balancequery {\"dataModelId\":1002}\nop btn_export\nyes");
        // As on the balance list, only the permitted rows B11 and B12 appear.
        assertTrue(out, out.contains("list: billlistap 2 rows\nlist: 11 B11 null fentity=E01") && out.contains("\nlist: 12 B12 null fentity=E01"));
        // The export confirmation counts the same 2 permitted rows, so the export keeps the
        // model's permission.
        assertTrue(out, out.contains("confirm: 确认导出2条记录吗？\ndownload: epdm_balance_"));
    }

    @Test
    public void collectionStartsTaskLogsAndRefreshes() {
        String out = open().run("op btn_collection\nf7 collectiontask\npick 601\nclick btnok");
        // After a successful start, the success message is logged and the list reloads.
        assertTrue(out, out.contains("notify success: 采集任务启动成功：BAL01。\nlog: epdm_balance 采集: 采集任务启动成功：BAL01。\nlist: billlistap 2 rows"));
    }

    @Test
    public void importOpensThePageOfTheModel() {
        String out = open().run("op btn_import\nset data [{\"number\":\"B15\",\"fentity\":\"E01\"}]\nclick btnok");
        // The import page gets the model id and the balance entity, and the submitted row is then
        // saved.
        assertTrue(out, out.contains("show: epdm_importstart {\"dataModelId\":1002,\"entity\":\"epdm_balance\"} Modal"));
        assertTrue(out, out.contains("saved: epdm_balance"));
    }
}
