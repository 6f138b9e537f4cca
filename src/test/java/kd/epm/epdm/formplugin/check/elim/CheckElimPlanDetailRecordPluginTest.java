package kd.epm.epdm.formplugin.check.elim;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Client;

/**
 * Tests the elimination detail report when it is opened with scenario, period, plan and org
 * parameters. It covers the refresh permission check, the disabled scenario field, paging counts,
 * column sort, filter and merge settings, and export of selected entries.
 */
public class CheckElimPlanDetailRecordPluginTest {

    @Test
    public void refreshIsRefusedWithoutThePermissionItem() {
        Client s = Client.start("seed/check-balance.json");
        s.run("open empl_checkelimreportdetai {\"scenarioId\": 1, \"periodId\": 101, \"orgStructPlan\": 20, \"entityActiveId\": 23}");
        String out = s.run("item toolbarap btn_refresh");
        // equals proves the refused refresh printed only the permission error.
        assertTrue(out, out.equals("error: 无该操作的权限。"));
        // Export is still permitted even though refresh is not.
        assertTrue(s.run("item toolbarap btn_export").contains("download: "));
    }

    @Test
    public void opensOnTheOrgAndExportsEntries() {
        Client s = Client.start("seed/check-balance.json");
        String out = s.run("open empl_checkelimreportdetai {\"scenarioId\": 1, \"periodId\": 101, \"orgStructPlan\": 20, \"entityActiveId\": 23}");
        // The scenario is locked, and the left-tree prompt is absent because entityActiveId
        // already names the org.
        assertTrue(out, out.contains("enable: false checkscenario") && !out.contains("请先选择左树组织。"));
        assertTrue(out, out.contains("value: count 共 1 条\nvalue: pagesize 共 1 页\nlist: reportlistap 1 rows\nlist: 801 EP01-2026-01-X null"));
        // These are the column lists for sorting, header filtering and merging rows.
        assertTrue(out, out.contains("sort number,belongorg,pushstatus,fgroupkey,fbatchno,process,createtime filter number,")
            && out.contains(",detail_debit,detail_credit,createtime merge number,belongorg,orgstructplan,elimtmpl,"));
        out = s.run("click selectall\nitem toolbarap btn_export");
        // Select-all followed by export writes the single entry.
        assertTrue(out, out.contains("download: ") && out.contains("notify tip: 共导出1条记录。"));
    }
}
