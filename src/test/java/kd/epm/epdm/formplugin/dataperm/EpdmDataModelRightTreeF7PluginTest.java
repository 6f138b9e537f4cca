/*
 * Checks the data-model right-tree F7: choosing a tree node lists its catalogs and models as entry
 * rows, and confirming returns the picked row typed by its entity.
 */
package kd.epm.epdm.formplugin.dataperm;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Client;

public class EpdmDataModelRightTreeF7PluginTest {

    @Test
    public void nodeListsCatalogsAndModelsAndReturnsOnePick() {
        // Two cells are clicked, but only the last one, row 5, comes back as the single pick.
        String out = Client.start("seed/dataperm.json").run("open epdm_dm_perm_f7\nnode treeviewap 10\n"
                + "cell entryentity name 4\ncell entryentity name 5\nclick btnok");
        assertTrue(out, out.contains("value: id[1] 11\nvalue: number[1] FIN\nvalue: name[1] 财务模型\nvalue: id[2] 21"));
        assertTrue(out, out.contains("value: catalogname[5] 人力模型"));
        assertTrue(out, out.contains("return: [{\"id\":23,\"name\":\"员工\",\"number\":\"DM_EMP\",\"type\":\"epdm_dm\"}]"));
    }

    @Test
    public void catalogPickIsTypedAsCatalog() {
        String out = Client.start("seed/dataperm.json").run("open epdm_dm_perm_f7\nnode treeviewap 12\n"
                + "cell entryentity name 0\nclick btnok");
        // A catalog row is returned with type iscx_catalog instead of epdm_dm.
        assertTrue(out, out.contains("return: [{\"id\":12,\"name\":\"人力模型\",\"number\":\"HR\",\"type\":\"iscx_catalog\"}]"));
    }
}
