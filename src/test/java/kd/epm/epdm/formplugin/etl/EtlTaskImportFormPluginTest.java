/*
 * Checks the task import dialog: a task exported from the list is parsed back from its file and
 * imported, mapping its extension model and link onto existing records. A parse stops when no file
 * was given or when the file names an extension model that no longer exists.
 */
package kd.epm.epdm.formplugin.etl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Client;
import kd.bos.host.Store;

public class EtlTaskImportFormPluginTest {

    /**
     * Exports task 504, opens the import dialog on T004.dts and parses it; each test adds the
     * final step.
     */
    private static final String EXPORT_AND_PARSE = "list epdm_etl_task\nselect 504\nop export\nop import\n"
            + "set file T004.dts\nop parse\n";

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/etl-lists.json");
    }

    @Test
    public void importMapsTheExtensionModelAndTheSelfLink() {
        // The imported task comes back as draft, with extension model 601 and the SELF link.
        String out = s.run(EXPORT_AND_PARSE + "op btn_import");
        assertTrue(out, out.contains("saved: epdm_etl_task 504"));
        DynamicObject task = Store.load("epdm_etl_task", 504L);
        assertEquals(" , , ,EXTBCM,M01,EX01", task.getString("show_srcmodel"));
        assertEquals(601L, task.getDynamicObject("extmodeltar_basedata").getLong("id"));
        assertEquals("SELF", task.getDynamicObject("linktar").getString("number"));
        assertEquals("draft", task.getString("status"));
    }

    @Test
    public void parseWithoutAFileAsksForOne() {
        String out = s.run("list epdm_etl_task\nop import\nop parse");
        assertTrue(out, out.contains("notify tip: 请先上传文件。") && !out.contains("error:"));
    }

    @Test
    public void missingExtensionModelStopsTheParse() {
        // The export runs first; deleting extension model 601 afterwards makes the parse find EX01
        // missing and add no resource rows.
        s.run("list epdm_etl_task\nselect 504\nop export\nclose");
        Store.delete("bcm_extendsmodel", Collections.singletonList(601L));
        String out = s.run("list epdm_etl_task\nop import\nset file T004.dts\nop parse\nmodel");
        assertTrue(out, out.contains("error: “EX01”拓展模型在“合并报表”应用中不存在，不允许导入。"));
        assertTrue(out, !out.contains("main_resources[0]"));
    }
}
