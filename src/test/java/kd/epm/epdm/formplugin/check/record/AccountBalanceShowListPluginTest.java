package kd.epm.epdm.formplugin.check.record;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

/**
 * Tests the account balance report against the check-balance seed. It covers balance generation
 * and its log, skipping disabled templates, the order of parameter checks, remembered filters,
 * scenario-bound pickers, tree search, paging with select-all export, column sort and header
 * filter, and columns that depend on the template type. OPEN selects scenario 1 and period 101,
 * and tests add an org node and range.
 */
public class AccountBalanceShowListPluginTest {
    private static final String OPEN = "open epml_balancereport\nset checkscenario 1\nset period 101\n";
    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/check-balance.json");
    }

    @Test
    public void genBalanceSumsSourceBalancesAndShowsThem() {
        String out = s.run(OPEN + "node treeviewap 21\nset range \"90\"\nitem toolbarap btn_genbalance");
        // The log names the org, scenario, period and template the generation ran for.
        assertTrue(out, out.contains("log: epml epml_balancereport 余额计算: org:G,scenario:S01,period:2026-01,tmpl:T01, 余额计算执行成功。"));
        assertTrue(out, out.contains("notify success: 余额计算执行成功。"));
        assertTrue(out, out.contains("list: reportlistap 2 rows"));
        // This is the row for pair A01|B01 under template 201, with balances 50, 50 and 100.
        assertTrue(out, out.contains("A01|B01, 201, A01 甲公司, CNY, null, 1122, CNY, B01 乙公司, 50, 50, 100"));
    }

    @Test
    public void skipTipOfADisabledTemplateIsShown() {
        String out = s.run(OPEN + "node treeviewap 21\nset range \"90\"\nset checktmpls [201,202]\nitem toolbarap btn_genbalance");
        // T02 is disabled, so it is skipped with a message and no success notice appears.
        assertTrue(out, out.contains("message: 对账方案T02状态未启用，已跳过执行。") && !out.contains("余额计算执行成功"));
    }

    @Test
    public void refreshChecksEachParameterInTurn() {
        // Refresh asks for the scenario first, then the period, then the org, one at a time.
        assertTrue(s.run("open epml_balancereport\nitem toolbarap btn_refresh").contains("notify tip: 请先选择对账情景。"));
        assertTrue(s.run("set checkscenario 1\nitem toolbarap btn_refresh").contains("notify tip: 请先选择会计期间。"));
        assertTrue(s.run("set period 101\nitem toolbarap btn_refresh").contains("notify tip: 请先选择左树组织。"));
        // Scenario 2 with org 22 is reported as not fully modelled.
        String out = s.run("node treeviewap 22\nset checkscenario 2\nset period 101\nnode treeviewap 22");
        assertTrue(out, out.contains("notify tip: 建模不完整，请启用情景未建模。"));
    }

    @Test
    public void filterBarIsRememberedAndRestored() {
        // Closing after choosing saves the filter bar. Reopening restores the period, and refresh
        // then needs no prompt.
        s.run(OPEN + "node treeviewap 22\nclose");
        assertTrue(s.run("open epml_balancereport").contains("value: period 2026-01"));
        String out = s.run("item toolbarap btn_refresh");
        assertFalse(out, out.contains("notify"));
    }

    @Test
    public void f7FiltersFollowTheScenario() {
        // The period picker needs a scenario.
        assertTrue(s.run("open epml_balancereport\nf7 period").contains("notify tip: 请先选择对账情景。"));
        String out = s.run("set checkscenario 1\nf7 checktmpls");
        // The template picker shows only scenario 1's templates.
        assertTrue(out, out.contains("list: 201 T01") && out.contains("list: 202 T02") && !out.contains("C01"));
    }

    @Test
    public void treeSearchSelectsTheOrg() {
        String out = s.run(OPEN + "search search_box 乙\nitem toolbarap btn_genbalance");
        // Searching 乙 selects org B01, so generation runs on it.
        assertTrue(out, out.contains("org:B01,"));
        // A search with no match gives a tip.
        assertTrue(s.run("search search_box 丙").contains("notify tip: 未找到匹配的节点。"));
        // Next, then back twice, ends on node 23 B01. lastIndexOf reads the final focus.
        out = s.run("search search_box 公司\nclick searchnext\nclick searchbefore\nclick searchbefore");
        assertTrue(out, out.substring(out.lastIndexOf("focus ")).startsWith("focus 23 B01"));
    }

    @Test
    public void selectAllPagingAndExport() {
        // A page length of 1 with 2 rows gives 2 pages. pageright moves to page 2.
        String out = s.run(OPEN + "node treeviewap 21\nset range \"90\"\nitem toolbarap btn_genbalance\nset pagelength 1\n"
            + "click pageright\nclick selectall\nitem toolbarap btn_export");
        assertTrue(out, out.contains("value: pagesize 共 2 页") && out.contains("value: curpage 2"));
        // Select-all covers the current page only, so its caption switches and the export writes 1
        // record.
        assertTrue(out, out.contains("value: selectall 取消当页全选"));
        assertTrue(out, out.contains("download: ") && out.contains("notify tip: 共导出1条记录。"));
        // Back on page 1, period 102 with range "10" leaves nothing to export.
        out = s.run("click pageleftall\nset period 102\nset range \"10\"\nitem toolbarap btn_export");
        assertTrue(out, out.contains("notify tip: 没有可导出的数据，请检查查询条件。"));
    }

    @Test
    public void sortsAndFiltersByColumnHeaders() {
        String out = s.run(OPEN + "node treeviewap 21\nset range \"90\"\nsort reportlistap fendingbalance");
        // The output is cut to the last listing so the check reads the re-sorted rows.
        out = out.substring(out.lastIndexOf("2 rows"));
        // Sorting by ending balance puts 403 before 402.
        assertTrue(out, out.indexOf("[403,") < out.indexOf("[402,"));
        // The template column cannot be sorted.
        assertTrue(s.run("sort reportlistap checktmpl").contains("list: reportlistap not sortable by checktmpl"));
        out = s.run("headfilter reportlistap faccount = 1122");
        // A header filter on account 1122 leaves one row, 402.
        assertTrue(out, out.contains("value: count 共 1 条") && out.contains("list: reportlistap 1 rows\nlist: [402,"));
    }

    @Test
    public void columnsFollowTheTemplateType() {
        String out = s.run(OPEN + "node treeviewap 22");
        // By default the columns group the opening balances into source and target groups.
        assertTrue(out, out.contains("flcp,bpgroup[sbpg[fbpbalance],tbpg[fbcbpbalance]]"));
        out = s.run("set checktype \"cash\"");
        // The cash template type switches the groups to the _s ending-balance columns.
        assertTrue(out, out.contains("epgroup[sepg[fendingbalance_s],tepg[fbcendingbalance_s]]"));
    }
}
