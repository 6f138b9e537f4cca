/*
 * Drives the link-select dialog through a scripted client session over the seeded data-model list,
 * checking that an F7 pick on the link field, then confirm, returns the picked id and closes the
 * dialog.
 */
package kd.epm.epdm.formplugin.datamodel;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Client;

public class LinkSelectPluginTest {

    @Test
    public void confirmReturnsThePickedEpmLink() {
        String out = Client.start("seed/datamodel-list.json")
                .run("open epdm_dm_linkselect\nitem toolbarap confirm\nf7 link\npick 9\nitem toolbarap confirm");
        // The link picker opens with the epm source app and asks for the connector and data source
        // to be created.
        assertTrue(out, out.contains("show: isc_database_link {\"source_app\":\"epm\",\"autoCreateIscxConnector\":true,\"autoCreateDataSource\":true}"));
        assertTrue(out, out.contains("list: billlistap 2 rows"));
        assertTrue(out, out.endsWith("value: link CK_LINK\nreturn: \"9\"\nclose: epdm_dm_linkselect"));
    }
}
