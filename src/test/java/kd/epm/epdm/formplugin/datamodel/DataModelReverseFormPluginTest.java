/*
 * Tests building data models from existing database tables. The reverse form opens from catalog
 * 110 with database link 1 and creates a resource and a model per table; it asks before
 * overwriting and reports missing or preset tables. The shared prefix leaves each script only the
 * table choice and what follows.
 */
package kd.epm.epdm.formplugin.datamodel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

public class DataModelReverseFormPluginTest {

    private static final String OPEN = "list epdm_dm\nnode treeviewap 110\nop reverse\nset databaselink 1\n";

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/datamodel-list.json");
    }

    @Test
    public void reverseBuildsModelsFromTheTables() {
        // On success the form returns msg success to the list and closes.
        String out = s.run(OPEN + "set table t_iscx_catalog\nop ok");
        assertTrue(out, out.contains("value: catalog MY"));
        assertTrue(out, out.contains("saved: iscx_resource 100000000000\nsaved: epdm_datamodel"));
        assertTrue(out, out.contains("return: {\"msg\":\"success\"}\nclose: epdm_dm_reverse"));
    }

    @Test
    public void existingModelsAreOverwrittenOnConfirm() {
        // Reversing the same table again finds its number, with the @epm suffix, already in the
        // catalog; after yes, resource 100000000000 is saved again with a new model id.
        String out = s.run(OPEN + "set table t_iscx_catalog\nop ok\nop reverse\nset databaselink 1\nset table t_iscx_catalog\nop ok\nyes");
        assertTrue(out, out.contains("confirm: 当前模型集下已经存在编码为：t_iscx_catalog@epm的数据模型"));
        assertTrue(out, out.contains("saved: iscx_resource 100000000000\nsaved: epdm_datamodel 100000000001"));
    }

    @Test
    public void missingTablesAndPresetsAreReported() {
        // The second run uses link 9 in preset catalog 102; neither run returns anything to the
        // list.
        String out = s.run(OPEN + "set table t_iscx_catalog,t_nothing\nop ok\nclose\nnode treeviewap 102\nop reverse\n"
                + "set catalog 102\nset databaselink 9\nset table t_epm_voucher\nop ok");
        assertTrue(out, out.contains("message: 存在失败 2.数据表t_nothing@epm不存在。"));
        assertTrue(out, out.contains("表t_epm_voucher不允许生成数据模型。"));
        assertFalse(out, out.contains("return:"));
    }
}
