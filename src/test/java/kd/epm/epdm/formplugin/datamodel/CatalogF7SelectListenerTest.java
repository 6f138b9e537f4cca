/*
 * Exercises the catalog selector on the reverse-engineering form. The button opens a catalog tree
 * filtered to EPM catalogs of the DataEntity type, a reserved catalog is rejected, and typed
 * lookup lists only EPM catalogs.
 */
package kd.epm.epdm.formplugin.datamodel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Client;

public class CatalogF7SelectListenerTest {

    /**
     * Every test opens the form with catalog 110 already set, so a refused pick is visible as the
     * field not changing to the refused value.
     */
    private static final String OPEN = "open epdm_dm_reverse {\"catalog\": 110}\n";

    @Test
    public void catalogButtonOpensTheCatalogTree() {
        String out = Client.start("seed/datamodel-list.json").run(OPEN + "click catalog\nreturn {\"id\": 111}");
        assertTrue(out, out.contains("show: iscx_catalog_tree_select {\"long_number_filter\":\"EPM%\",\"resType\":\"DataEntity\"} Modal"));
        // Picking 111 replaces the preset with catalog EMPTY.
        assertTrue(out, out.endsWith("value: catalog EMPTY"));
    }

    @Test
    public void reservedCatalogIsRefused() {
        String out = Client.start("seed/datamodel-list.json").run(OPEN + "click catalog\nreturn {\"id\": 101}");
        assertTrue(out, out.contains("error: 该模型集为系统预留，请选择其他模型集。"));
        // The reserved catalog's number must never reach the field.
        assertFalse(out, out.contains("value: catalog EPM_MDDENTITY"));
    }

    @Test
    public void typedLookupKeepsToTheEpmCatalogs() {
        String out = Client.start("seed/datamodel-list.json").run(OPEN + "f7 catalog");
        assertTrue(out, out.contains("list: billlistap 6 rows"));
        assertFalse(out, out.contains("EPM_MDDENTITY"));
    }
}
