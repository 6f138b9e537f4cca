/*
 * Shows that data-model pickers hide the models of reserved catalogs, while other forms still list
 * them.
 */
package kd.epm.epdm.formplugin.datamodel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Client;

public class DataModelBasedataControllerTest {

    @Test
    public void dataModelPickersHideModelsOfReservedCatalogs() {
        String out = Client.start("seed/datamodel-list.json").run("open epdm_dm_f7tree\nclose\nopen epdm_etl_quick_start\nf7 datamodesrc");
        assertTrue(out, out.contains("list: 2006 t_reserved"));
        // The transcript is cut at the picker's modal show, so the t_reserved check covers only
        // the picker and not the earlier form that lists it.
        out = out.substring(out.indexOf("show: epdm_dm_f7tree {} Modal"));
        assertTrue(out, out.contains("list: 2001 t_sales"));
        assertFalse(out, out.contains("t_reserved"));
    }
}
