/*
 * Tests exporting and importing data models from the list. Exporting two models writes one file
 * named by their numbers joined with &, presets are not exported, and a model that is exported,
 * deleted and imported again returns to its catalog.
 */
package kd.epm.epdm.formplugin.datamodel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Client;

public class ExportAndImportForListPluginTest {

    @Test
    public void exportWritesTheSelectedModelsButNoPresets() {
        String out = Client.start("seed/datamodel-list.json")
                .run("list epdm_dm\nselect 2001,2003\nop export\nselect 1001\nop export_batch");
        assertTrue(out, out.contains("download: t_sales&v_sales.dts"));
        assertTrue(out, out.contains("notify tip: 不允许导出预置模型。"));
        assertFalse(out, out.contains("download: t_epm_voucher"));
    }

    @Test
    public void exportedFileImportsADeletedModelBackIntoItsNewCatalog() {
        // Creates catalog WALK under 100, saves entity ent_walk in it, exports and deletes it,
        // then imports the file and refreshes so the catalog holds the model again.
        String out = Client.start("seed/datamodel-list.json").run("list epdm_dm\nnode treeviewap 100\nop btnnew\n"
                + "set number WALK\nset name 走查集\nop save\nnode treeviewap 100000000000\nop select_type\n"
                + "return \"epdm_dm_entity\"\nset number ent_walk\nset name 走查实体\naddrow treeentryentity\n"
                + "setrow treeentryentity 0 field fname\nop save\nselect 100000000002\nop export\nop delete\nyes\n"
                + "op import\nset file ent_walk.dts\nop parse\nop btn_import\nclose\nop refresh\nop btndel");
        String row = "list: 100000000002 ent_walk 走查实体";
        assertTrue(out, out.contains("notify success: 保存成功。") && out.contains("download: ent_walk.dts"));
        assertTrue(out, out.contains("deleted: iscx_resource 100000000002\nnotify success: 删除成功。\nlist: billlistap 0 rows"));
        assertTrue(out, out.contains("saved: epdm_dm 100000000002\nclose: epdm_dm_import\nlist: billlistap 1 rows\n" + row));
        // Deleting the catalog at the end is refused, which shows the import put the model back
        // into it.
        assertTrue(out, out.endsWith("notify tip: 模型集下存在数据数据模型，不能被删除。"));
    }
}
