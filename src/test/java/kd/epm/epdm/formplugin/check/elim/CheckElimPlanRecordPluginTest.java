/*
 * Exercises the check elimination report form with the scripted Client seeded from
 * seed/check-balance.json. Assertions match the host's printed saved:, deleted:, list:, show:,
 * value: and message lines, often as several lines joined by newlines, so their order is checked
 * as well as their presence. Tests either append steps to the shared ELIM script or rewrite it
 * with replace, for example to switch the period or the button pressed.
 */
package kd.epm.epdm.formplugin.check.elim;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

public class CheckElimPlanRecordPluginTest {
    /**
     * ELIM opens the report, chooses scenario 1, period 101, org node 21 and range 90, then
     * presses the elimination button; the replace calls below turn 101 into 102 to use the other
     * period.
     */
    private static final String ELIM = "open epml_checkelimreport\nset checkscenario 1\nset period 101\nnode treeviewap 21\n"
        + "set range \"90\"\nitem toolbarap btn_elim\n";
    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/check-balance.json");
    }

    @Test
    public void elimCreatesASummaryAndItsEntries() {
        String out = s.run(ELIM);
        // Elimination saves two records, 100000000002 before 100000000000, then reports success;
        // the list shows both with the exact column set checked below.
        assertTrue(out, out.contains("saved: epml_elimrecord 100000000002\nsaved: epml_elimrecord 100000000000\nnotify success: 生成抵销成功。"));
        assertTrue(out, out.contains("list: reportlistap 2 rows\nlist: 801 EP01-2026-01-X null\nlist: 100000000000 EP01-2026-01-A01|B01"));
        assertTrue(out, out.contains("columns number,orgstructplan,checktmpl,elimtmpl,fgroupkey,belongorg,pushstatus,process,fbatchno,elttask,fentity,flcp"));
    }

    @Test
    public void detailReportOpensOnTheSelectedOrg() {
        String out = s.run(ELIM + "item toolbarap btn_detailreport\nset range \"90\"");
        // The detail report opens with the period, org plan, org and scenario of the main form,
        // and the scenario field is locked. Row 3 is merged with row 2, while row 2 is not merged
        // with row 1.
        assertTrue(out, out.contains("show: empl_checkelimreportdetai {\"periodId\":101,\"orgStructPlan\":20,\"entityActiveId\":\"21\",\"scenarioId\":1}"));
        assertTrue(out, out.contains("enable: false checkscenario"));
        assertTrue(out, out.contains("list: reportlistap 3 rows") && out.contains(",detail_debit,detail_credit,creator,createtime"));
        assertTrue(out, out.contains("row 3 merged with the row above: number,belongorg,orgstructplan,") && !out.contains("row 2 merged"));
    }

    @Test
    public void pushStartsTheTaskForUnpushedRecords() {
        // Pushing without a selection fails; after selecting all and choosing collect task 501,
        // the record, the task and a data stream are saved, and a log entry is written.
        assertTrue(s.run(ELIM + "item toolbarap btn_push").contains("error: 请至少选择一行进行推送。"));
        String out = s.run("click selectall\nitem toolbarap btn_push\nset collectiontask 501\nclick btnok");
        assertTrue(out, out.contains("value: process EJE"));
        assertTrue(out, out.contains("saved: epml_elimrecord 100000000002\nsaved: epdm_etl_task 501\nsaved: iscx_data_stream"));
        assertTrue(out, out.contains("log: epml_checkelimreport 对账推送分录: 推送分录采集任务启动成功，已自动跳过方案未启用或推送状态为已推送和推送中的分录。 编码：TASK01。"));
        out = s.run("item toolbarap btn_status");
        assertTrue(out, out.contains("show: epdm_etl_running_stat_inh {} MainNewTabPage")
            && out.contains("list: billlistap 1 rows") && out.contains("task.number=TASK01") && !out.contains("createtime=null"));
    }

    @Test
    public void withdrawKeepsPushedRecordsAndResetClearsThem() {
        assertTrue(s.run(ELIM + "item toolbarap btn_back").contains("notify tip: 请至少选择一行记录。"));
        // Withdrawing row 2 deletes its record. Withdrawing all is refused for the pushed record
        // X, and resetting saves records 801 and 802.
        String out = s.run("select reportlistap 2\nitem toolbarap btn_back");
        assertTrue(out, out.contains("deleted: epml_elimrecord 100000000002\nnotify success: 撤回抵销成功。"));
        out = s.run("click selectall\nitem toolbarap btn_back");
        assertTrue(out, out.contains("message: 抵销记录EP01-2026-01-X已推送，不能撤回。"));
        out = s.run("click selectall\nitem toolbarap btn_reset");
        assertTrue(out, out.contains("saved: epml_elimrecord 801\nsaved: epml_elimrecord 802\nnotify success: 状态重置成功。"));
        assertTrue(s.run("item toolbarap btn_status").contains("show: epdm_etl_running_stat_inh {} MainNewTabPage"));
    }

    @Test
    public void withdrawSkipsRecordsOfDisabledPlans() {
        // The replace swaps the period to 102 and the button to withdraw, so record 803 is deleted
        // while 804, whose plan EP02 is disabled, is skipped.
        String out = s.run(ELIM.replace("101", "102").replace("item toolbarap btn_elim", "click selectall\nitem toolbarap btn_back"));
        assertTrue(out, out.contains("deleted: epml_elimrecord 803\nmessage: 抵销方案EP02未启用，已跳过执行。") && !out.contains("deleted: epml_elimrecord 804"));
    }

    @Test
    public void elimAndOrgTreeFollowNumbersNotStoreOrder() {
        String out = s.run(ELIM.replace("101", "102") + "edit epml_elimrecord 100000000001\nmodel");
        // Tree nodes appear in number order (A00, A01, B01) although their ids are 24, 22 and 23;
        // the edited record takes the period 02 number with the -1 suffix.
        assertTrue(out, out.contains("tree: treeviewap   24 A00 丁公司\ntree: treeviewap   22 A01 甲公司\ntree: treeviewap   23 B01"));
        assertTrue(out, out.contains("value: number EP01-2026-02-A01|B01-1") && out.contains("value: fentity A01") && out.contains("value: belongorg A01"));
    }

    @Test
    public void exportWritesSummaryAndEntries() throws Exception {
        String out = s.run(ELIM + "item toolbarap btn_export");
        assertTrue(out, out.contains("download: ") && out.contains("notify tip: 共导出2条记录。"));
        // The offset 10 skips "download: "; the file is then read back from the export folder.
        String file = out.substring(out.indexOf("download: ") + 10).split("\n")[0];
        String csv = new String(Files.readAllBytes(Paths.get(System.getProperty("java.io.tmpdir"), "epdm-export", file)), "UTF-8");
        // The exported line starts with the record number followed by the org plan id 20, template
        // 201 and elimination plan 601.
        assertTrue(csv, csv.contains("EP01-2026-01-A01|B01,20,201,601"));
    }

    @Test
    public void elimPlanPickerNeedsTheScenarioAndNarrowsTheList() {
        // The plan picker needs a scenario first; after ELIM it lists two plans, and picking plan
        // 602 leaves the report list empty.
        String out = s.run("open epml_checkelimreport\nf7 elimtmpls");
        assertTrue(out, out.contains("error: 请先选择对账情景。") && !out.contains("show: epml_elinplan"));
        out = s.run("close\n" + ELIM + "f7 elimtmpls");
        assertTrue(out, out.contains("value: orgstructplan P01") && out.contains("list: billlistap 2 rows\nlist: 601 EP01"));
        out = s.run("pick 602");
        assertTrue(out, out.contains("value: elimtmpls [EP02]") && out.contains("list: reportlistap 0 rows"));
    }

    @Test
    public void refreshWithoutScenarioAsksForIt() {
        // Refreshing with no scenario gives a tip rather than an error.
        String out = s.run("open epml_checkelimreport\nitem toolbarap btn_refresh");
        assertTrue(out, out.contains("notify tip: 请先选择对账情景。") && !out.contains("error"));
    }
}
