/*
 * Tests the cash-flow list against the ledger seed: hidden-field notice, latest-period default,
 * CSV export to a temp file, starting a collection task, and opening the import page. list()
 * starts the seed and opens the list before returning.
 */
package kd.epm.epdm.formplugin.cashflow;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import kd.bos.host.Client;
import kd.bos.host.Store;

public class EPMLCashFlowListPluginTest {

    private static Client list() {
        Client s = Client.start("seed/ledger.json");
        s.run("list epml_cashflow");
        return s;
    }

    @Test
    public void listTellsTheHiddenFieldsAndShowsTheLatestPeriod() {
        Client s = Client.start("seed/ledger.json");
        // The added C23 is in an older period, so the 2 rows listed confirm the latest-period
        // default.
        Store.loadSeed("{\"epml_cashflow\":[{\"id\":23,\"number\":\"C23\",\"fentity\":\"E01\",\"fperiod\":\"2025-12\"}]}");
        String out = s.run("list epml_cashflow");
        // The notice naming the field the user may not see comes before the rows.
        assertTrue(out, out.contains("notify tip: 无权限查看的字段：fbcendingbalance。\nlist: billlistap 2 rows"));
    }

    @Test
    public void exportWritesFileAfterConfirm() throws Exception {
        String out = list().run("op btn_export_list\nyes");
        assertTrue(out, out.contains("confirm: 确认导出2条记录吗？\ndownload: epml_cashflow_"));
        // The offset of 10 skips "download: ". The CSV is then read from tmpdir/epdm-export.
        String file = out.substring(out.indexOf("download: ") + 10).split("\n")[0];
        assertTrue(new String(Files.readAllBytes(Paths.get(System.getProperty("java.io.tmpdir"), "epdm-export", file)), "UTF-8").contains(",销售商品收到的现金"));
    }

    @Test
    public void collectionStartsTheTask() {
        String out = list().run("op btn_collection\nf7 collectiontask\npick 602\nclick btnok");
        assertTrue(out, out.contains("notify success: 编码：CF01，采集任务启动成功。\nlog: epml_cashflow 现金流余额采集: 编码：CF01，采集任务启动成功。"));
    }

    @Test
    public void importOpensThePage() {
        // Model id 1003 is the cash-flow model, as opposed to 1002 for balances.
        assertTrue(list().run("op btn_import").contains("show: epdm_importstart {\"dataModelId\":1003,\"entity\":\"epml_cashflow\"} Modal"));
    }
}
