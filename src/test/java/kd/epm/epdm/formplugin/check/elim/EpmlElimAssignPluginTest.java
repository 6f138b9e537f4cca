package kd.epm.epdm.formplugin.check.elim;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

/**
 * Tests the elimination assignment list for a check scenario. It covers assigning checked plans to
 * check templates, unassigning with a confirm, the scenario-bound template picker, and searching
 * the plan tree.
 */
public class EpmlElimAssignPluginTest {
    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/check-balance.json");
    }

    @Test
    public void assignPairsEachTemplateWithEachCheckedPlan() {
        String out = s.run("open epml_elimassignlist {\"checkscenario\": 1}\nitem toolbarap btn_assign");
        // The tree also shows the disabled plan 602. With no scenario selection passed, the list
        // starts empty.
        assertTrue(out, out.contains("tree: temcatalogtree     602 停用抵销") && out.contains("list: billlistap 0 rows"));
        // Assign with nothing checked is refused.
        assertTrue(out, out.contains("notify tip: 请选择抵消模板进行分配"));
        out = s.run("event temcatalogtree check catalog_651\naddrow dentity\nsetrow dentity 0 checktmpl 203\nitem toolbarap btn_assign");
        // Checking catalog_651 with one template row, 203, saves two assignment records, and the
        // list then shows 3 rows.
        assertTrue(out, out.contains("saved: epml_elimassign 100000000000\nsaved: epml_elimassign 100000000001\nlist: billlistap 3 rows"));
    }

    @Test
    public void unassignAsksFirst() {
        String out = s.run("open epml_elimassignlist {\"checkscenario\": 1, \"selectedIds\": [601]}\nclick btn_unassign");
        // selectedIds [601] limits the list to that plan's single row. Unassign with no row
        // selected is refused.
        assertTrue(out, out.contains("list: billlistap 1 rows") && out.contains("notify tip: 请选择要反分配记录的数据行。"));
        out = s.run("select 701\nclick btn_unassign\nyes");
        // The delete only happens after the confirm is answered yes.
        assertTrue(out, out.contains("confirm: 请确认是否反分配。") && out.contains("deleted: epml_elimassign 701\nlist: billlistap 0 rows"));
    }

    @Test
    public void templatePickerKeepsToTheScenario() {
        String out = s.run("open epml_elimassignlist {\"checkscenario\": 1}\naddrow dentity\nf7 checktmpl");
        // Within scenario 1 the template picker lists 3 templates.
        assertTrue(out, out.contains("list: billlistap 3 rows"));
        out = s.run("close\nclose\nopen epml_elimassignlist\naddrow dentity\nf7 checktmpl");
        // Opened without a scenario, the picker does not open at all.
        assertTrue(out, !out.contains("show: epml_checktmpl"));
    }

    @Test
    public void treeSearchFocusesTheMatchingPlan() {
        String out = s.run("open epml_elimassignlist {\"checkscenario\": 1}\nsearch search_box 抵销\nclick searchnext");
        // searchnext moves the focus from the matching catalog node to the matching plan 601.
        assertTrue(out, out.endsWith("tree: temcatalogtree focus catalog_651 往来抵销\ntree: temcatalogtree focus 601 往来抵销"));
        // A text matching no node gives a tip.
        assertTrue(s.run("search search_box 丙").contains("notify tip: 未找到匹配的节点。"));
    }
}
