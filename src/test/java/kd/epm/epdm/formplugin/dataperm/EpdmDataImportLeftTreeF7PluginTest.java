/*
 * Opens the data-import left-tree F7 on the seeded permission data and checks the tree's
 * indentation, which nests schemes beneath their categories and sub-categories.
 */
package kd.epm.epdm.formplugin.dataperm;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Client;

public class EpdmDataImportLeftTreeF7PluginTest {

    @Test
    public void treeHangsSchemesUnderTheirCategories() {
        String out = Client.start("seed/dataperm.json").run("open epdm_dataimport_f7");
        assertTrue(out, out.contains("tree: treeviewap 41 总账引入\ntree: treeviewap   42 凭证引入\n"
                + "tree: treeviewap     52 凭证方案\ntree: treeviewap     53 辅助方案\ntree: treeviewap   51 余额方案"));
    }
}
