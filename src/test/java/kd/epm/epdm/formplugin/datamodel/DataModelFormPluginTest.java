/*
 * Drives the data model list form through a scripted text session and checks the transcript it
 * prints. Each test sends commands to a session started from a seed file and asserts on the
 * output: opening the list, clicking tree nodes, searching, pressing buttons, and answering or
 * closing dialogs. setUp starts a new session before each test. One test loads extra seed records
 * before it runs, and the permission test starts its own session from a different seed.
 */
package kd.epm.epdm.formplugin.datamodel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;
import kd.bos.host.Store;

public class DataModelFormPluginTest {

    /**
     * Every script starts with this command, so the node, search and op lines that follow act on
     * an opened list. The trailing newline keeps it apart from the commands appended after it.
     */
    private static final String OPEN = "list epdm_dm\n";

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/datamodel-list.json");
    }

    @Test
    public void openBuildsTheCatalogTreeAndTheList() {
        String out = s.run(OPEN);
        assertTrue(out, out.contains("tree: treeviewap 100 EPM\ntree: treeviewap   102 业务模型"));
        // The reserved catalog and entries marked isc_only must be left out of the tree.
        assertFalse(out, out.contains("预留") || out.contains("isc_only"));
        assertTrue(out, out.contains("list: billlistap 5 rows"));
    }

    @Test
    public void nodeClickFiltersTheListAndShowsSyncOnAppCatalogs() {
        // Extra records are loaded before the script runs. The last click, on 106, must leave an
        // empty list and make syncstruct visible; endsWith checks that this is the final output.
        Store.loadSeed("{\"iscx_catalog\":[{\"id\":112,\"number\":\"MY2\",\"long_number\":\"EPM!MY2\",\"parent\":100}],"
                + "\"epdm_dm\":[{\"id\":2007,\"number\":\"t_my2\",\"catalog\":112,\"type\":1,\"source_app\":\"epm\"}]}");
        String out = s.run(OPEN + "node treeviewap 110\nnode treeviewap 106");
        assertTrue(out, out.contains("list: billlistap 4 rows\n"));
        assertTrue(out, out.endsWith("list: billlistap 0 rows\nvisible: true syncstruct"));
    }

    @Test
    public void searchFocusesTheMatchingCatalog() {
        String out = s.run(OPEN + "search searchap 业务");
        assertTrue(out, out.contains("list: billlistap 1 rows\nlist: 1001 t_epm_voucher"));
    }

    @Test
    public void addCatalogOnlyUnderSystemCatalogs() {
        // The first btnnew, on node 110, is refused with a tip. Only after 100 is selected does
        // the catalog form open. Saving returns the new id, which then appears in the tree.
        String out = s.run(OPEN + "node treeviewap 110\nop btnnew\nnode treeviewap 100\nop btnnew\nset number NEWC\nset name 新模型集\nop save");
        assertTrue(out, out.contains("notify tip: 仅支持在预留、业务模型、合并模型、报表模型、我的模型集、空模型集模型集下新增子模型集"));
        assertTrue(out, out.contains("show: epdm_dm_catalog {\"parent\":100,\"type\":\"Module\"} Modal"));
        assertTrue(out, out.contains("saved: iscx_catalog 100000000000\nreturn: {\"id\":100000000000}"));
        assertTrue(out, out.contains("tree: treeviewap   100000000000 新模型集"));
    }

    @Test
    public void addCatalogNeedsThePermission() {
        // Uses a separate session seeded without the permission, so the error must be the last
        // line printed.
        String out = Client.start("seed/datamodel-noperm.json").run(OPEN + "node treeviewap 100\nop btnnew");
        assertTrue(out, out.endsWith("error: 无“模型集”的“新增”权限，请联系管理员。"));
    }

    @Test
    public void editCatalogRefusesPresets() {
        // Node 102 is refused as a preset, while 110 opens the catalog form with its id passed as
        // a string.
        String out = s.run(OPEN + "node treeviewap 102\nop btnedit\nnode treeviewap 110\nop btnedit");
        assertTrue(out, out.contains("notify tip: 不允许编辑预置模型集。"));
        assertTrue(out, out.contains("show: epdm_dm_catalog {\"parent\":100,\"catalogId\":\"110\",\"type\":\"Module\"} Modal"));
    }

    @Test
    public void deleteCatalogAfterConfirm() {
        String out = s.run(OPEN + "node treeviewap 111\nop btndel\nyes");
        assertTrue(out, out.contains("confirm: 确认要删除“空模型集”吗？"));
        assertTrue(out, out.contains("deleted: iscx_catalog 111") && out.contains("notify success: 删除成功。"));
    }

    @Test
    public void deleteCatalogRefusesPresetsAndCatalogsWithModels() {
        // No confirm may appear, because both refusals stop before asking: 102 as a preset and 110
        // because it holds models.
        String out = s.run(OPEN + "node treeviewap 102\nop btndel\nnode treeviewap 110\nop btndel");
        assertTrue(out, out.contains("notify tip: 不允许删除预置模型集。"));
        assertTrue(out, out.contains("notify tip: 模型集下存在数据数据模型，不能被删除。"));
        assertFalse(out, out.contains("confirm:"));
    }

    @Test
    public void newModelTakesTheCatalogOfAModuleNodeOnly() {
        // close dismisses the first form. The catalog is passed only for node 110; for 102 the
        // form opens with source_app alone.
        String out = s.run(OPEN + "node treeviewap 110\nop reverse\nclose\nnode treeviewap 102\nop reverse");
        assertTrue(out, out.contains("show: epdm_dm_reverse {\"catalog\":110,\"source_app\":\"epm\"}"));
        assertTrue(out, out.contains("show: epdm_dm_reverse {\"source_app\":\"epm\"}"));
    }
}
