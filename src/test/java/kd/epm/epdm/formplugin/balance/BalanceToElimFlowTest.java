/*
 * Traces one imported balance row end to end. It is saved to the balance list, summed into the
 * balance report, and then turned into an elimination entry on the check-elimination report.
 */
package kd.epm.epdm.formplugin.balance;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Client;

public class BalanceToElimFlowTest {
    /**
     * ORG selects check scenario 1, period 101, org node 21 and range "90". Both reports reuse it
     * so they look at the same slice.
     */
    private static final String ORG = "set checkscenario 1\nset period 101\nnode treeviewap 21\nset range \"90\"\n";

    @Test
    public void importedBalanceReachesBalanceReportAndElimEntries() {
        Client s = Client.start("seed/check-balance.json");
        String out = s.run("list epdm_balance\nop btn_import\nset data [{\"number\":\"B16\",\"fentity\":\"A01\",\"flcp\":\"B01\","
            + "\"faccount\":\"1122\",\"fcurrency\":\"CNY\",\"fbasecurrency\":\"CNY\",\"fperiod\":\"2026-01\",\"fbpbalance\":1,"
            + "\"fcurperiod\":2,\"fendingbalance\":3,\"fbcbpbalance\":1,\"fbccurperiod\":2,\"fbcendingbalance\":3}]\nclick btnok\nclose");
        assertTrue(out, out.contains("saved: epdm_balance"));
        out = s.run("open epml_balancereport\n" + ORG + "item toolbarap btn_genbalance\nclose");
        // For this entity and counterparty pair, the seed alone gives 50, 50 and 100. Adding the
        // imported 1, 2 and 3 gives 51, 52 and 103.
        assertTrue(out, out.contains("A01 甲公司, CNY, null, 1122, CNY, B01 乙公司, 51, 52, 103"));
        // btn_elim builds entries from the regenerated balances. The detail report is then opened
        // with the same range.
        out = s.run("open epml_checkelimreport\n" + ORG + "item toolbarap btn_elim\nitem toolbarap btn_detailreport\n"
            + "set range \"90\"\nheadfilter reportlistap detail_credit = 103");
        // Filtering on a credit of 103 leaves exactly the entry produced from the summed balance.
        assertTrue(out, out.contains("list: reportlistap 1 rows\nlist: 1") && out.contains(" EP01-2026-01-A01|B01 null\nlist: reportlistap columns"));
    }
}
