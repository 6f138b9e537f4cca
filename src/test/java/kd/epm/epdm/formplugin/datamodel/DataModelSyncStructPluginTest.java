/*
 * Runs the structure sync from catalog 106 from start to finish. The sync form opens with source
 * app emr, OK is refused until application and system are filled, and a successful sync returns
 * the node id, closes and notifies.
 */
package kd.epm.epdm.formplugin.datamodel;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Client;

public class DataModelSyncStructPluginTest {

    @Test
    public void syncBuildsTheStructModelAndRefreshesTheList() {
        // The final rows command lists iscx_resource, where the new model emr_M1_BM1 shows up,
        // named from the source app, model number and business model number.
        String out = Client.start("seed/datamodel-list.json").run("list epdm_dm\nnode treeviewap 106\nop syncstruct\nf7 srcmodel\nclose\n"
                + "op btnok\nset dsmulti 40\nset modelnum M1\nset bizmodelnum BM1\nop btnok\nrows iscx_resource");
        assertTrue(out, out.contains("show: epdm_dm_syncstruct {\"source_app\":\"epm\",\"nodeId\":\"106\"} Modal\nvalue: srcapp emr\nvalue: self 2"));
        assertTrue(out, out.contains("show: epm_model {\"f7params\""));
        assertTrue(out, out.contains("notify error: 请先填写应用和体系。"));
        assertTrue(out, out.contains("return: \"106\"\nclose: epdm_dm_syncstruct\nnotify success: 同步多维模型成功。"));
        assertTrue(out, out.contains("emr_M1_BM1"));
    }
}
