/*
 * Checks the behaviour the data-model resource editors share, using the entity form. It covers how
 * open parameters pick new, copy, read-only, history and import modes, how the catalog picker
 * rejects a reserved catalog, and how save creates a new resource or updates an existing one
 * together with its model. Each test gets a newly started client.
 */
package kd.epm.epdm.formplugin.datamodel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

public class AbstractResourceEditorFormPluginTest {

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/datamodel-list.json");
    }

    @Test
    public void editorOpensInEachMode() {
        // The five opens run in one script, each closed before the next, so the assertions below
        // tell the modes apart by their distinct output.
        String out = s.run("open epdm_dm_entity {\"catalog\": 110}\nclose\n"
                + "open epdm_dm_entity {\"id\": 2002, \"is_copy\": true}\nclose\n"
                + "open epdm_dm_entity {\"id\": 2002, \"readOnly\": true}\nclose\n"
                + "open epdm_dm_entity {\"id\": 2002, \"isHistory\": true, \"details\": {\"digest_format\": \"#{h}\"}}\nclose\n"
                + "open epdm_dm_entity {\"IsByImport_addNew\": true, \"catalog\": 110, \"meta_Info\": {\"number\": \"bd_x\"}, \"importMeta_details\": {}}");
        // A new editor opens as a main tab and takes catalog 110, shown by its number MY.
        assertTrue(out, out.contains("show: epdm_dm_entity {\"catalog\":110} MainNewTabPage\nvalue: catalog MY"));
        assertTrue(out, out.contains("value: name 客户实体（复制）"));
        // Read-only shows the stored digest format and hides the toolbar; history also hides it
        // but shows the digest from the passed details.
        assertTrue(out, out.contains("value: digest_format #{number}\nvisible: false op_toolbarap"));
        assertTrue(out, out.contains("value: digest_format #{h}\nvisible: false op_toolbarap"));
        assertTrue(out, out.contains("value: number bd_x"));
    }

    @Test
    public void catalogPickRefusesTheReservedCatalog() {
        // Catalog 101 is refused and the field is left alone, so only the later pick of 110 ends
        // up as MY.
        String out = s.run("open epdm_dm_entity\nclick catalog\nreturn {\"id\": 101}\nclick catalog\nreturn {\"id\": 110}");
        assertTrue(out, out.contains("error: 该模型集为系统预留，请选择其他模型集。"));
        assertTrue(out, out.endsWith("value: catalog MY"));
    }

    @Test
    public void saveCreatesOrUpdatesTheResourceAndItsModel() {
        // The first save creates resource 10000000000 and returns its id to the list; the link on
        // row 1 then reopens model 2002, and saving it updates the resource and its model.
        String out = s.run("list epdm_dm\nnode treeviewap 110\nop select_type\nreturn \"epdm_dm_entity\"\nset number ent_new\nset name 新实体\n"
                + "addrow treeentryentity\nsetrow treeentryentity 0 field number\nop save\nlink number 1\nset name 客户2\nop save");
        assertTrue(out, out.contains("saved: iscx_resource 10000000000"));
        assertTrue(out, out.contains("return: {\"saveSuccess\":1,\"id\":10000000000"));
        assertTrue(out, out.contains("saved: iscx_resource 2002\nsaved: epdm_datamodel"));
        assertTrue(out, out.contains("notify success: 保存成功。"));
        // Neither save may produce an error line.
        assertFalse(out, out.contains("error:"));
    }
}
