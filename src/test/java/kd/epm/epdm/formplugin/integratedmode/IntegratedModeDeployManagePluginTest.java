/*
 * Tests the deploy-version list of an integrated model. The list shows only versions of the model
 * passed in, back returns one version's content and closes, and delete removes a version with a
 * log and a refresh. Back and delete both require exactly one selected row.
 */
package kd.epm.epdm.formplugin.integratedmode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

public class IntegratedModeDeployManagePluginTest {

    /**
     * Opens the version list for data model 1, so the IM2_V1 version of another model must stay
     * out.
     */
    private static final String OPEN = "list epdm_dm_deploy_manage {\"datamodel\":1L}\n";

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/im-deploy.json");
    }

    @Test
    public void listShowsOnlyTheModelsVersions() {
        String out = s.run(OPEN);
        assertTrue(out, out.contains("list: billlistap 2 rows"));
        assertFalse(out, out.contains("IM2_V1"));
    }

    @Test
    public void backReturnsTheVersionContent() {
        // Back with version 6 selected returns its content as a JSON string, then closes the list.
        String out = s.run(OPEN + "select 6\nitem toolbarap back");
        assertTrue(out, out.contains("return: \"{\\\"number\\\":\\\"IM1\\\",\\\"name\\\":\\\"v2\\\"}\""));
        assertTrue(out, out.contains("close: epdm_dm_deploy_manage"));
    }

    @Test
    public void deleteRemovesLogsAndRefreshes() {
        String out = s.run(OPEN + "select 5\nitem toolbarap delete\nrows epdm_dm_deploy_manage");
        assertTrue(out, out.contains("notify success: 删除成功。"));
        assertTrue(out, out.contains("log: epdm t_epdm_dm_deploy_manage 删除"));
        assertTrue(out, out.contains("list: billlistap 1 rows"));
        // Only output after the success message is searched, so row 5 may appear in the listing
        // before the delete but not in the one after.
        assertFalse(out, out.substring(out.indexOf("删除成功")).contains("list: 5 "));
    }

    @Test
    public void btnokCloses() {
        assertTrue(s.run(OPEN + "item toolbarap btnok").contains("close: epdm_dm_deploy_manage"));
    }

    @Test
    public void backAndDeleteNeedExactlyOneRow() {
        String out = s.run(OPEN + "item toolbarap back\nselect 5,6\nitem toolbarap delete");
        // split with limit -1 keeps trailing empty strings, so 3 pieces means the tip appeared
        // exactly twice: once for back with no row, once for delete with two rows.
        assertTrue(out, out.split("请选择一条数据。", -1).length == 3);
        assertFalse(out, out.contains("close:") || out.contains("删除成功"));
    }
}
