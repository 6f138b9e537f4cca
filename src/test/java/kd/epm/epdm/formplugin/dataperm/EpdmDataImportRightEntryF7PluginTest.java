/*
 * Checks the data-import right-entry F7, which lists the import schemes under a picked tree node
 * as entry rows. The rows picked there fill the authorisation page. AUTH opens that page with a
 * scheme dimension whose base is the import category and whose F7 is this dialog. Each test starts
 * from a fresh seeded client.
 */
package kd.epm.epdm.formplugin.dataperm;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

public class EpdmDataImportRightEntryF7PluginTest {

    private static final String AUTH = "open epbs_dataperm_auth {\"app\":\"epdm\",\"dims\":[{\"dimNumber\":\"scheme\","
            + "\"entityNumber\":\"epdm_importscheme\",\"base\":\"epdm_importcategory\",\"f7\":\"epdm_dataimport_f7\"}]}\n";

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/dataperm.json");
    }

    @Test
    public void picksOfTheNodeRowsFillThePermissionRows() {
        String out = s.run(AUTH + "click number_dim0\nnode treeviewap 42\ncell entryentity name 1\n"
                + "cell entryentity name 2\nclick btnok");
        assertTrue(out, out.contains("value: catalog[1] 凭证引入\nvalue: type[1] epdm_importscheme"));
        assertTrue(out, out.contains("value: name_dim0[0] 凭证方案"));
        assertTrue(out, out.contains("value: name_dim0[1] 辅助方案"));
    }

    @Test
    public void anotherNodeRefillsTheRowsFromTheTop() {
        // Picking node 41 and then node 53 replaces the rows instead of appending to them, so row
        // 0 shows S3.
        String out = s.run("open epdm_dataimport_f7\nnode treeviewap 41\nnode treeviewap 53\nmodel");
        assertTrue(out, out.contains("value: entryentity[0].number S3"));
    }

    @Test
    public void memberOfTheCellIsKeptPicked() {
        // A second pick session keeps the member picked in the first session (51) ahead of the new
        // one (42) in the returned list.
        String out = s.run(AUTH + "click number_dim0\nnode treeviewap 51\ncell entryentity name 0\nclick btnok\n"
                + "click number_dim0\nnode treeviewap 42\ncell entryentity name 0\nclick btnok");
        assertTrue(out, out.contains("return: [{\"id\":51,\"name\":\"余额方案\",\"number\":\"S1\",\"type\":\"epdm_importscheme\"},"
                + "{\"id\":42,"));
    }
}
