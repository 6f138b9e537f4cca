/*
 * Exercises the balance list form against the ledger seed: permission-filtered rows, export to a
 * temporary file, grouped mode, tracing, collection tasks, initial-period import, the default
 * period filter and trace mode. Most tests open the list through list() and then issue commands
 * against it.
 */
package kd.epm.epdm.formplugin.balance;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import kd.bos.host.Client;
import kd.bos.host.Store;

public class EPMDBalanceListPluginTest {
    /**
     * COLLECT opens the collection dialog, picks a task through F7 and confirms. Replacing 601
     * with 605 gives the failing variant.
     */
    private static final String COLLECT = "op btn_collection\nf7 collectiontask\npick 601\nclick btnok";

    /**
     * The list is opened before returning, so the caller's commands act on it.
     */
    private static Client list(String seed) {
        Client s = Client.start(seed);
        s.run("list epdm_balance");
        return s;
    }

    @Test
    public void listShowsOnlyPermittedRows() {
        String out = Client.start("seed/ledger.json").run("list epdm_balance");
        // Only B11 and B12 are listed. The seed's B13 is filtered out by permission.
        assertTrue(out, out.contains("list: billlistap 2 rows\nlist: 11 B11 null fentity=E01 faccount=1001 accountname=库存现金 fperiod=2026-01 fendingbalance=100\nlist: 12 B12"));
        assertFalse(out, out.contains("B13"));
    }

    @Test
    public void exportWritesFileAfterConfirm() throws Exception {
        String out = list("seed/ledger.json").run("select 11\nop btn_export\nyes");
        assertTrue(out, out.contains("confirm: 确认导出1条记录吗？\ndownload: epdm_balance_"));
        // The offset of 10 skips "download: ", and the split keeps the file name up to the end of
        // the line.
        String file = out.substring(out.indexOf("download: ") + 10).split("\n")[0];
        // The export lands in the system temp directory under epdm-export, so the test reads it
        // back to check the account name column.
        assertTrue(new String(Files.readAllBytes(Paths.get(System.getProperty("java.io.tmpdir"), "epdm-export", file)), "UTF-8").contains(",库存现金"));
    }

    @Test
    public void groupedListExportsOnlyAllAndTracesTheGroup() {
        Client s = Client.start("seed/ledger-group.json");
        String out = s.run("list epdm_balance");
        // Grouped rows have an empty number and account, and the ending balance is summed per
        // entity (150 for E01).
        assertTrue(out, out.contains("list: 1  null fentity=E01 faccount= accountname=null fperiod= fendingbalance=150\nlist: 2  null fentity=E02"));
        out = s.run("select 1\nop btn_export");
        // When grouped, exporting a selection is refused, because only the full set can be
        // exported.
        assertTrue(out, out.contains("notify tip: 分组查询时，暂不支持选择部分记录进行导出，只支持全量导出。"));
        // A trace of a grouped row sends isGroupBy true and the group's data rather than a single
        // id.
        assertTrue(s.run("op btn_search").contains("show: epdm_vouchertrace {\"filter\":1,\"isGroupBy\":true,\"balanceData_group\":"));
    }

    @Test
    public void traceOpensComputeTraceForComputedRows() {
        Client s = list("seed/ledger.json");
        // Tracing needs exactly one selected row.
        assertTrue(s.run("op btn_search").contains("notify tip: 请选择一行记录进行操作。"));
        // Row 12 is a computed balance, so its trace opens the compute trace. Row 11 opens the
        // voucher trace with a single-row filter.
        assertTrue(s.run("select 12\nop btn_search").contains("show: epml_balance_computetrace {\"id\":12} Modal"));
        assertTrue(s.run("select 11\nop btn_search").contains("show: epdm_vouchertrace {\"filter\":11,\"isGroupBy\":false} Modal"));
    }

    @Test
    public void collectionStartsTheChosenTask() {
        String out = list("seed/ledger.json").run(COLLECT);
        // The dialog returns the list's period together with the chosen task id.
        assertTrue(out, out.contains("return: {\"period\":\"2026-01\",\"id\":601}"));
        assertTrue(out, out.contains("saved: iscx_data_stream"));
        assertTrue(out, out.contains("notify success: 采集任务启动成功。\nlog: epdm_balance 余额采集: 采集任务启动成功。 编码：BAL01。"));
        out = list("seed/ledger.json").run(COLLECT.replace("601", "605"));
        // Task 605 exists but cannot start because it is not deployed or not enabled.
        assertTrue(out, out.contains("notify error: 采集任务启动失败：采集任务未部署或未启用。\n"));
    }

    @Test
    public void importedRowsBecomeInitialPeriodBalances() {
        Client s = list("seed/ledger.json");
        // The second row has no usable fields, so it counts as one failure next to one success.
        String out = s.run("op btn_import_initperiod\nset data [{\"number\":\"B14\",\"fcurperiod\":20,\"fendingbalance\":120},{\"bad\":1}]"
            + "\nclick btnok");
        assertTrue(out, out.contains("notify success: 导入完成：成功1条，失败1条。"));
        assertTrue(out, out.contains("notify success: 余额初始化成功。\nlog: epdm_balance 余额初始化导入: 操作成功。"));
        // 100000000001 is the id given to the imported B14 row. Its fbpbalance of 100 equals
        // fendingbalance 120 less fcurperiod 20, and the row is flagged initperiod.
        out = s.run("edit epdm_balance 100000000001\nmodel");
        assertTrue(out, out.contains("value: fbpbalance 100") && out.contains("value: initperiod true"));
        // If every row fails, the import logs a failure and shows no success notice.
        out = s.run("close\nop btn_import_initperiod\nset data [{\"bad\":1}]\nclick btnok");
        assertTrue(out, out.contains("log: epdm_balance 余额初始化导入: 操作失败。"));
        assertFalse(out, out.contains("余额初始化成功"));
    }

    @Test
    public void filterPanelDefaultsToTheLatestPeriodExceptInTraceMode() {
        Client s = Client.start("seed/ledger.json");
        // A saved user setting on fperiod for model 1002 plus an older B14 row in 2025-12. The
        // list still shows 2 rows, because it defaults to the latest period.
        Store.loadSeed("{\"epdm_dm_usersetting\":[{\"id\":951,\"datamodel\":1002,\"user\":1,\"field\":\"fperiod\"}],"
            + "\"epdm_balance\":[{\"id\":14,\"number\":\"B14\",\"fentity\":\"E01\",\"fperiod\":\"2025-12\"}]}");
        String out = s.run("list epdm_balance\nop btn_export");
        assertTrue(out, out.contains("list: billlistap 2 rows") && out.contains("confirm: 确认导出2条记录吗？"));
        // In trace mode the default period is not applied, so B14 appears.
        assertTrue(s.run("close\nlist epdm_balance {\"istrace\":true}").contains("list: 14 B14"));
    }

    @Test
    public void traceModeHidesActionsAndComputeOpensPlans() {
        String out = Client.start("seed/ledger.json").run("list epdm_balance {\"istrace\":true}\nop btn_compute");
        // Trace mode hides collection, export and import. btn_compute opens the balance plan
        // picker.
        assertTrue(out, out.contains("visible: false btn_collection,btn_export,btn_export_list,btn_import"));
        assertTrue(out, out.contains("show: epml_balance_plan {} Modal"));
    }
}
