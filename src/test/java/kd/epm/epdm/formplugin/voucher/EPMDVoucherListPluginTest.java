/*
 * Tests the voucher list epdm_voucherdesc over the ledger seed: hyperlinks, copy, new and template
 * creation, posting, deletion and its limits, export, collection start and import. Most tests call
 * list(), which starts a new client and lists the vouchers. Later scripts on that client see the
 * state earlier ones left.
 */
package kd.epm.epdm.formplugin.voucher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import kd.bos.host.Client;
import kd.bos.host.Store;

public class EPMDVoucherListPluginTest {

    /**
     * Gives each test its own seeded client that already shows the list, so selections refer to
     * ids 31 to 35.
     */
    private static Client list() {
        Client s = Client.start("seed/ledger.json");
        s.run("list epdm_voucherdesc");
        return s;
    }

    @Test
    public void listShowsOneRowPerVoucher() {
        String out = Client.start("seed/ledger.json").run("list epdm_voucherdesc");
        // Four rows are listed. The first row prints its columns in list order, with empty columns
        // where a value is blank.
        assertTrue(out, out.contains("list: billlistap 4 rows\nlist: [31, 1001, 10, , E01, B, V001, B, 2026-01, 10, , 库存现金]"));
    }

    @Test
    public void hyperlinkOpensTheVoucherByItsKey() {
        Client s = list();
        String out = s.run("link numberrow 0");
        // The link opens the voucher by org, number and period in a new tab in VIEW mode, and logs
        // the view.
        assertTrue(out, out.contains("show: epdm_voucher {\"orgrow\":\"E01\",\"numberrow\":\"V001\",\"periodrow\":\"2026-01\",\"openType\":\"HYPER_LINK\"} MainNewTabPage VIEW"));
        assertTrue(out, out.contains("log: epdm_voucherdesc 查看: 查看成功，凭证编码：V001。"));
        // Row 3 (V004) must open with nothing after MainNewTabPage, unlike row 0.
        assertTrue(s.run("link numberrow 3").contains("\"numberrow\":\"V004\",\"periodrow\":\"2026-01\",\"openType\":\"HYPER_LINK\"} MainNewTabPage\n"));
        // After voucher 35 is deleted and the list is closed, following the row-3 link only gives
        // the "data changed, refresh" tip; endsWith ensures nothing is shown after it.
        out = s.run("list epdm_voucherdesc\nselect 35\nop btn_delete\nyes\nclose\nlink numberrow 3");
        assertTrue(out, out.endsWith("close: epdm_voucherdesc\nnotify tip: 数据已被修改，请刷新列表重试。"));
    }

    @Test
    public void copyNewAndTemplateOpenTheVoucherForm() {
        Client s = list();
        // Copying with no selected row gives a tip and opens nothing.
        assertTrue(s.run("op btn_copyvoucher").contains("notify tip: 请至少选择一行数据。"));
        // One script copies voucher 33 (V002), then opens a blank voucher, then creates one from
        // template 41. Each step is logged and shown in order.
        String out = s.run("select 33\nop btn_copyvoucher\nop btn_new\nop btn_templatevoucher\npick 41");
        assertTrue(out, out.contains("log: epdm_voucherdesc 复制: 操作成功，源凭证编码：V002。\nshow: epdm_voucher {\"orgrow\":\"E01\",\"numberrow\":\"V002\""));
        assertTrue(out, out.contains("show: epdm_voucher {\"openType\":\"NEW\"}"));
        assertTrue(out, out.contains("log: epdm_voucherdesc 按模板新增: 操作成功。\nshow: epdm_voucher {\"tempId\":41,\"openType\":\"TEMPLATE\"}"));
    }

    @Test
    public void postingMovesSubmittedVouchersOnly() {
        // Posting voucher 31 saves rows 31 and 32, then logs and notifies success.
        String out = list().run("select 31\nop btn_posting");
        assertTrue(out, out.contains("saved: epdm_voucherdesc 31\nsaved: epdm_voucherdesc 32\nlog: epdm_voucherdesc 过账: 过账成功，凭证编码：V001。\nnotify success: 过账成功。"));
        // Selecting 31 and 34 gives one success and one failure, because V003 is not in status B.
        out = list().run("select 31,34\nop btn_posting");
        assertTrue(out, out.contains("notify tip: 成功1张，失败1张。\n凭证：V003状态不是B，不能变更为D。"));
    }

    @Test
    public void deleteRemovesOnlyManualUnpostedVouchers() {
        Client s = list();
        // Four vouchers are confirmed for deletion. V002 fails as collected and V003 fails as
        // posted. The deleted rows reported are 31, 32 and 35.
        String out = s.run("select 31,33,34,35\nop btn_delete\nyes");
        assertTrue(out, out.contains("confirm: 删除选中的4条记录后将无法恢复，确定要删除该记录吗？"));
        assertTrue(out, out.contains("notify tip: 删除结果：成功2条，失败2条。"));
        assertTrue(out, out.contains("凭证：V002来源类型为凭证采集，不能删除。") && out.contains("凭证：V003状态为已过账，不能删除。"));
        assertTrue(out, out.contains("deleted: epdm_voucherdesc 31\ndeleted: epdm_voucherdesc 32\ndeleted: epdm_voucherdesc 35"));
        // Voucher 34 (V003) still cannot be deleted after confirming.
        out = s.run("select 34\nop btn_delete\nyes");
        assertFalse(out, out.contains("deleted:"));
    }

    @Test
    public void deleteStopsAboveFiveHundredVouchers() {
        Client s = Client.start("seed/ledger.json");
        StringBuilder rows = new StringBuilder();
        StringBuilder ids = new StringBuilder("31,33,34,35");
        // 497 extra rows plus the 4 listed ids make 501 selected, one over the 500 limit. The
        // refusal comes before any confirm dialog.
        for (int i = 1; i <= 497; i++) {
            rows.append(i > 1 ? "," : "").append("{\"id\":").append(1000 + i).append(",\"numberrow\":\"W").append(i)
                .append("\",\"orgrow\":\"E01\",\"periodrow\":\"2026-01\",\"sourcestyperow\":\"B\",\"billstatusrow\":\"A\"}");
            ids.append(',').append(1000 + i);
        }
        Store.loadSeed("{\"epdm_voucherdesc\":[" + rows + "]}");
        String out = s.run("list epdm_voucherdesc\nselect " + ids + "\nop btn_delete");
        assertTrue(out, out.contains("list: billlistap 501 rows") && out.contains("notify tip: 一次性删除凭证不能超过500张，当前已选501张。"));
        assertFalse(out, out.contains("confirm:"));
    }

    @Test
    public void exportWritesTheSelectedVouchers() throws Exception {
        String out = list().run("select 31\nop btn_export\nyes");
        assertTrue(out, out.contains("confirm: 确认导出1条记录吗？\ndownload: epdm_voucherdesc_"));
        // The file name follows the download line. The file is read as UTF-8 from the epdm-export
        // folder under the temp directory and must contain the account name.
        String file = out.substring(out.indexOf("download: ") + 10).split("\n")[0];
        assertTrue(new String(Files.readAllBytes(Paths.get(System.getProperty("java.io.tmpdir"), "epdm-export", file)), "UTF-8").contains(",库存现金"));
        assertTrue(out, out.contains("log: epdm_voucherdesc 导出: 操作成功。"));
    }

    @Test
    public void collectionStartsOrTellsWhyNot() {
        Client s = list();
        // Starting VC01 with its period filled both notifies and logs success.
        String out = s.run("op btn_vouchercollection\nf7 collectiontask\npick 603\nsetrow entryentity 0 param_value 2026-02\nclick btnok");
        assertTrue(out, out.contains("notify success: 编码VC01，采集任务启动成功。\nlog: epdm_voucherdesc 凭证采集: 编码VC01，采集任务启动成功。"));
        out = s.run("op btn_vouchercollection\nf7 collectiontask\npick 604\nclick btnok\nyes");
        // VC02 is refused with its reason. The check for a doubled full stop guards how the
        // message is joined to the reason.
        assertTrue(out, out.contains("notify error: 编码VC02，采集任务启动失败：采集任务未部署或未启用。") && !out.contains("。。"));
    }

    @Test
    public void importOpensThePage() {
        // Import opens the import page modally for data model 1001 and this entity.
        assertTrue(list().run("op btn_import").contains("show: epdm_importstart {\"dataModelId\":1001,\"entity\":\"epdm_voucherdesc\"} Modal"));
    }
}
