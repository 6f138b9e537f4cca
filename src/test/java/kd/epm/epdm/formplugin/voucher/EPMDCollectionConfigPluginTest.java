/*
 * Tests the voucher collection config dialog epdm_vouchercollection over the ledger seed. Picking
 * a collection task fills parameter rows, and their values become the JSON returned on btnok.
 * Passing an id array switches to multi-task mode, where the tasks share the variable rows and
 * each task gets its own result.
 */
package kd.epm.epdm.formplugin.voucher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Client;

public class EPMDCollectionConfigPluginTest {

    /**
     * Starts a new client on every call and opens the dialog with the given parameters, returning
     * the client for the rest of the script.
     */
    private static Client open(String params) {
        Client s = Client.start("seed/ledger.json");
        s.run("open epdm_vouchercollection " + params);
        return s;
    }

    @Test
    public void singleTaskReturnsItsParameterValues() {
        // tartype 1001 limits the task F7 to three rows that include VC01 but not BAL01.
        Client s = open("{\"tartype\":1001}");
        String out = s.run("f7 collectiontask");
        assertTrue(out, out.contains("list: billlistap 3 rows\nlist: 603 VC01") && !out.contains("BAL01"));
        out = s.run("pick 603\nclick btnok");
        // An empty period value blocks btnok. Once it is filled, the return holds period, id and
        // org.
        assertTrue(out, out.contains("error: period：参数赋值不能为空。"));
        out = s.run("setrow entryentity 0 param_value 2026-02\nclick btnok");
        assertTrue(out, out.contains("return: {\"period\":\"2026-02\",\"id\":603,\"org\":\"E01\"}"));
    }

    @Test
    public void multiModeSharesVariableRowsAndLocksForEmr() {
        Client s = Client.start("seed/ledger.json");
        // With two ids and source emr, the multi-task field shows both numbers and is locked, and
        // no third parameter row appears. Accepting VC02's replace confirmation returns one result
        // per id. Task 604's result has no period.
        String out = s.run("open epdm_vouchercollection {\"id\":[603,604],\"source\":\"emr\"}");
        assertTrue(out, out.contains("value: collectiontask_multi [VC01, VC02]") && out.contains("enable: false collectiontask_multi"));
        assertFalse(out, out.contains("param_number[2]"));
        out = s.run("setrow entryentity 0 param_value 2026-02\nclick btnok\nyes");
        assertTrue(out, out.contains("confirm: VC02:替换导入将先删除目标中替换范围内的数据。"));
        assertTrue(out, out.contains("603:{\"period\":\"2026-02\",\"id\":603,\"org\":\"E01\"}") && out.contains("604:{\"id\":604,\"org\":\"E01\"}"));
    }

    @Test
    public void valuePickerFillsTheReferencedNumbers() {
        Client s = open("{\"id\":606}");
        // Naming the row's parameter makes param_value open a picker. The two picked records'
        // numbers are joined with a comma under custtype.
        String out = s.run("setrow entryentity 0 param_name 客户类型\nclick param_value");
        assertTrue(out, out.contains("list: billlistap 2 rows\nlist: 321 AD01 内部\nlist: 322 AD02 外部"));
        out = s.run("pick 321,322\nclick btnok");
        assertTrue(out, out.contains("return: {\"id\":606,\"custtype\":\"AD01,AD02\"}"));
    }
}
