/*
 * Exercises the tree-list model picker in two ways: as the F7 of the data-permission authorisation
 * page, and opened on its own. Each test replays a command script against a fresh client seeded
 * from dataperm.json. The AUTH prefix opens the permission page with one data-model dimension
 * whose F7 is this picker, then clicks that dimension's number cell so the picker opens over the
 * page.
 */
package kd.epm.epdm.formplugin.dataperm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

public class DataModelTreeListSelectPluginTest {

    private static final String AUTH = "open epbs_dataperm_auth {\"app\":\"epdm\",\"dims\":[{\"dimNumber\":\"datamodel\","
            + "\"entityNumber\":\"epdm_dm\",\"f7\":\"epdm_dm_treelistf7\"}]}\nclick number_dim0\n";

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/dataperm.json");
    }

    @Test
    public void authorisedModelsAreImportedIntoThePermissionRows() {
        String out = s.run(AUTH + "select 21,22\nclick btnok");
        assertTrue(out, out.contains("close: epdm_dm_treelistf7"));
        assertTrue(out, out.contains("value: name_dim0[0] 总账"));
        assertTrue(out, out.contains("value: memberid_dim0[1] 22"));
    }

    @Test
    public void modelOfCatalogWithoutAuthSettingIsRefused() {
        // Model 23 belongs to a catalog that has no authorisation setting, so the whole import is
        // refused and the picker stays open.
        String out = s.run(AUTH + "select 21,23\nclick btnok");
        assertTrue(out, out.contains("notify tip: 员工未进行授权设置，无法引入。"));
        assertFalse(out, out.contains("close: epdm_dm_treelistf7"));
    }

    @Test
    public void nodeLimitsListToItsCatalogsAndShowsCatalogNames() {
        String out = s.run("open epdm_dm_treelistf7\nnode treeviewap 12");
        assertTrue(out, out.contains("list: billlistap 1 rows\nlist: 23 DM_EMP 员工 catalog=人力模型"));
    }

    @Test
    public void checkRunsOnlyUnderThePermissionPage() {
        // Opened outside the permission page, the same pick of 23 is returned without that check.
        String out = s.run("open epdm_dm_treelistf7\nselect 23\nclick btnok");
        assertTrue(out, out.contains("return: [23]"));
    }
}
