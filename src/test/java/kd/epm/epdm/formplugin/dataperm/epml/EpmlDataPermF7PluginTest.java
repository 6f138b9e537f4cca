/*
 * Exercises the EPML data-permission page, where each entry row assigns members of several
 * dimensions, and the suffix _dimN names the Nth entry of the dims list passed on open. OPEN is a
 * format template whose %s appends extra dimensions. Most tests share one seeded client across
 * several open and close cycles, so rows saved in one cycle are read back in the next. The
 * role-tab test switches to another seed and checks the saved permissions through the balance
 * report's template picker.
 */
package kd.epm.epdm.formplugin.dataperm.epml;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

public class EpmlDataPermF7PluginTest {

    /**
     * Dimension 0 is the plan and dimension 1 the entity member tree; a test appends a third
     * dimension through %s, starting with a comma.
     */
    private static final String OPEN = "open epml_dataperm {\"bizmodelid\":501,\"dims\":["
            + "{\"dimNumber\":\"epml_effarc_plan\",\"entityNumber\":\"epml_effarc_plan\"},"
            + "{\"dimNumber\":\"epml_entity\",\"entityNumber\":\"bcm_entitymembertree\"}%s]}\n";

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/dataperm.json");
    }

    @Test
    public void planAndMembersAreAssignedAndSaved() {
        // Picks plan 631 for the new row and members 622 and 623 from the member F7, then saves,
        // closes and reopens the page to read back the stored rows.
        String out = s.run(String.format(OPEN, "") + "addrow entryentity\nclick number_dim0\npick 631\n"
                + "click number_dim1\nselect 622,623\nclick btnok\nclick btnsave\nclose\n" + String.format(OPEN, "") + "model");
        // The member F7 receives model 601 and dimension 611, not the bizmodelid 501 given on
        // open.
        assertTrue(out, out.contains("show: epbs_memberf7 {\"showCustomProperty\":false,\"model\":601,\"dimension\":611"));
        assertTrue(out, out.contains("value: name_dim0[2] 合并架构\n"));
        // Each member row also records the member's entity and its scope.
        assertTrue(out, out.contains("value: entity_dim1[2] bcm_entitymembertree\nvalue: scope_dim1[2] 10"));
        assertTrue(out, out.contains("notify success: 保存成功。"));
        assertTrue(out, out.contains("value: entryentity[2].name_dim1 华南公司"));
    }

    @Test
    public void storedRowsAreRenamedAndRowsOfGoneMembersOrOtherTypesDropped() {
        String out = s.run(String.format(OPEN, "") + "model");
        // The except and read columns are hidden on this page.
        assertTrue(out, out.contains("visible: false except,read"));
        assertTrue(out, out.contains("value: entryentity[0].name_dim0 合并架构"));
        // The reload keeps a single stored row with its plan name filled in, and no second row
        // appears.
        assertFalse(out, out.contains("entryentity[1]"));
    }

    @Test
    public void memberTreeNeedsACmPlanInTheRow() {
        // Clicks the member cell three times: with no plan, with plan 699 and with plan 632. None
        // of these opens the member F7 or raises an error.
        String out = s.run(String.format(OPEN, "") + "addrow entryentity\nclick number_dim1\n"
                + "setrow entryentity 1 memberid_dim0 699\nclick number_dim1\n"
                + "setrow entryentity 1 memberid_dim0 632\nclick number_dim1");
        assertTrue(out, out.contains("notify tip: 请先选架构方案。"));
        assertFalse(out, out.contains("error"));
        assertFalse(out, out.contains("epbs_memberf7"));
    }

    @Test
    public void listPickerIsLimitedToTheScenarioAndPlanClearsMembers() {
        // The third dimension is the check template, whose list picker shows only template 641.
        // Picking plans 631 and 632 writes P2 into row 1 and clears that row's dimension-1 member
        // id.
        String out = s.run(String.format(OPEN, ",{\"dimNumber\":\"epml_checktmpl\",\"entityNumber\":\"epml_checktmpl\"}")
                + "addrow entryentity\nclick number_dim2\npick 641\nclick number_dim0\npick 631,632");
        assertTrue(out, out.contains("list: billlistap 1 rows\nlist: 641 T1 往来方案"));
        assertTrue(out, out.contains("value: name_dim0[1] 报告架构\nvalue: number_dim0[1] P2"));
        assertTrue(out, out.contains("value: memberid_dim1[1] null"));
    }

    @Test
    public void roleTabRowsNarrowTheCheckTemplatesOfTheRolesUsers() {
        // Replaces the client with one on the check-balance seed, where the business model is 1.
        s = Client.start("seed/check-balance.json");
        String open = "open epml_dataperm {\"bizmodelid\":1,%s\"dims\":[{\"dimNumber\":\"epml_checktmpl\","
                + "\"entityNumber\":\"epml_checktmpl\"}]}\n";
        // With no role given on open, the role tab is refused and the tab switches back to user.
        assertTrue(s.run(String.format(open, "") + "event tabap tabselect role").contains("notify tip: 请先选择角色。\nvalue: tabap user"));
        // With role 9, a row granting template 201 with write access is saved on the role tab.
        s.run("close\n" + String.format(open, "\"role\":9,") + "event tabap tabselect role\naddrow entryentity\n"
                + "click number_dim0\npick 201\nsetrow entryentity 0 write true\nclick btnsave\nevent tabap tabselect user\nclose");
        String tmpls = "open epml_balancereport\nset checkscenario 1\nf7 checktmpls\nclose\nclose";
        // Before role 9 is assigned to user 1, the balance report's template picker lists nothing.
        assertTrue(s.run(tmpls).contains("list: billlistap 0 rows"));
        // Assigns role 9 to user 1 through the role-user form, after which template 201 is
        // offered.
        s.run("open epbs_roleuser\nset role 9\nset user 1\nop save\nclose");
        String out = s.run(tmpls);
        assertTrue(out, out.contains("list: billlistap 1 rows\nlist: 201 T01"));
        out = s.run(String.format(open, "\"role\":9,") + "event tabap tabselect role");
        // Reopening the role tab with role 9 shows the saved row.
        assertTrue(out, out.contains("value: tabap role") && out.contains("value: name_dim0[0] 往来对账\n"));
    }

    @Test
    public void memberMessageFillsColumnOneOfTheCurrentRow() {
        // Sends the dimension close callback directly, as the member F7 would, and checks that the
        // member fills the dimension-1 columns of row 0, including its scope.
        String out = s.run(String.format(OPEN, "") + "event entryentity dimclosecallback {\"entityNumber\":\"bcm_entitymembertree\","
                + "\"key_values\":[{\"id\":\"621\",\"number\":\"E01\",\"name\":\"总部\",\"scope\":20}]}");
        assertTrue(out, out.contains("value: name_dim1[0] 总部\nvalue: number_dim1[0] E01\nvalue: memberid_dim1[0] 621\n"
                + "value: scope_dim1[0] 20"));
    }
}
