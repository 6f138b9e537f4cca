/*
 * Tests the ETL field select dialog, which shows the fields of resource 101 as a tree or a flat
 * list. It keeps chosen fields in the rightselect list and returns the chosen leaf fields along
 * with the caller's customData. OPEN preselects amount and passes $row 2, which every returned
 * field echoes.
 */
package kd.epm.epdm.formplugin.etl;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

public class EtlFieldSelectFormPluginTest {

    private static final String OPEN =
            "open epdm_etl_field_select {\"resourceId\":101,\"chooseList\":[\"amount\"],\"customData\":{\"$row\":2}}\n";

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/etl-dialogs.json");
    }

    @Test
    public void treeOfTheModelWithTheChosenFieldChecked() {
        String out = s.run(OPEN);
        assertTrue(out, out.contains("tree: treeviewap root 订单"));
        assertTrue(out, out.contains("tree: treeviewap     4 名称"));
        // chooseList is shown as the initial selection.
        assertTrue(out, out.contains("value: rightselect [amount]"));
    }

    @Test
    public void chosenLeavesAreReturnedWithTheCallersData() {
        // Setting layout to true hides the tree and uses the entry list, where rows 0 and 3 are
        // order_no and customer.name.
        String out = s.run(OPEN + "set layout true\nselect entryentity 0,3\nop btnok");
        assertTrue(out, out.contains("visible: false treepanel"));
        assertTrue(out, out.contains("value: rightselect [order_no, customer.name]"));
        assertTrue(out, out.contains("{\"is_required\":false,\"customData\":{\"$row\":2},\"fullnumber\":\"order_no\","
                + "\"label\":\"订单号\",\"type\":\"varchar\",\"srcfield\":\"order_no\"}"));
        // A nested field joins the parent and child numbers with a dot, and joins their labels the
        // same way.
        assertTrue(out, out.contains("\"fullnumber\":\"customer.name\",\"label\":\"客户.名称\""));
    }

    @Test
    public void searchAndRemoveKeepTheSelection() {
        String out = s.run(OPEN + "search searchap NAME\nselect entryentity 0\nop btnok");
        // A selection made after a search is added to the kept amount rather than replacing it.
        assertTrue(out, out.contains("value: rightselect [amount, customer.name]"));
        assertTrue(out, out.contains("close: epdm_etl_field_select"));
    }

    @Test
    public void removedChosenFieldsAreNotReturned() {
        String out = s.run(OPEN.replace("[\"amount\"]", "[\"amount\",\"order_no\"]") + "remove rightselect amount\nop btnok");
        assertTrue(out, out.contains("return: [{\"is_required\":false,\"customData\":{\"$row\":2},\"fullnumber\":\"order_no\""));
        assertTrue(out, !out.contains("\"fullnumber\":\"amount\""));
        // remove with no field named empties the selection, so confirm is refused.
        out = s.run(OPEN + "remove rightselect\nop btnok");
        assertTrue(out, out.contains("notify tip: 请至少选择一个明细字段。"));
    }

    @Test
    public void aParentFieldAloneIsNotAnAnswer() {
        // Row 2 is a parent field; picked alone it gives no detail field to return, and the dialog
        // stays open.
        String out = s.run("open epdm_etl_field_select {\"resourceId\":101}\nselect entryentity 2\nop btnok");
        assertTrue(out, out.contains("notify tip: 请至少选择一个明细字段。"));
        assertTrue(out, !out.contains("close:"));
    }
}
