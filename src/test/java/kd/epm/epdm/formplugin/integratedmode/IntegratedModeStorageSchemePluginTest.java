/*
 * Tests the storage-scheme dialog of an integrated model. It loads the stored scheme for a data
 * model and shows fields by storage type and materialisation type. A picked schedule is dropped if
 * the dialog closes unsaved. It also covers saving and executing, and the refusal of an invalid
 * cron or of a variable-based type without configured variables.
 */
package kd.epm.epdm.formplugin.integratedmode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

public class IntegratedModeStorageSchemePluginTest {

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/im-model.json");
    }

    /**
     * Opens the dialog for data model 100.
     */
    private String open() {
        return s.run("open epdm_dm_storage_scheme {\"datamodel\":100L}");
    }

    @Test
    public void loadShowsTheStoredScheme() {
        // Model 100 has a stored scheme with cron 0 30 2 * * ?, whose run preview is shown; model
        // 101 shows type 1 and cron 0 0 0 * * ?.
        String out = open();
        assertTrue(out, out.contains("value: radiogroupfield 1"));
        assertTrue(out, out.contains("value: radiogroupfield1 0"));
        assertTrue(out, out.contains("value: model_type 1"));
        assertTrue(out, out.contains("value: cron_text 0 30 2 * * ?"));
        assertTrue(out, out.contains("第1次："));
        out = s.run("close\nopen epdm_dm_storage_scheme {\"datamodel\":101L}");
        assertTrue(out, out.contains("value: radiogroupfield 1") && out.contains("value: cron_text 0 0 0 * * ?"));
    }

    @Test
    public void typeAndActDecideWhatIsShown() {
        open();
        // Materialisation type 1 is the variable-condition type and shows a tip. Storage type 2
        // shows storage_mode, sets write mode 2 and hides the scheduling fields.
        String out = s.run("set radiogroupfield1 1\nset radiogroupfield 2");
        assertTrue(out, out.contains("visible: true storage_mode\nvalue: data_write_mode 2"));
        assertTrue(out, out.contains("notify tip: 物化类型是按变量条件"));
        assertTrue(out, out.contains("visible: false storage_type,time_plan,run_20_time"));
    }

    @Test
    public void pickedScheduleIsTakenAndDroppedOnCloseUnsaved() {
        open();
        // The schedule picker's job number is epdm_UnModelTask followed by data model id 100, and
        // closing without saving deletes the schedule it created.
        String out = s.run("click cron_text\nset plan 0 0 1 * * ?\nclick btnok");
        assertTrue(out, out.contains("show: epml_sch_schedule"));
        assertTrue(out, out.contains("value: jobnumber epdm_UnModelTask100"));
        assertTrue(out, out.contains("value: cron_text 0 0 1 * * ?"));
        out = s.run("close");
        assertTrue(out, out.contains("deleted: sch_schedule"));
    }

    @Test
    public void saveAndExecuteStoreTheScheme() {
        open();
        // btnok saves task record 900 and returns 0; after reopening, btnexcute with storage type
        // 2 returns 3.
        String out = s.run("set cron_text 0 15 3 * * ?\nclick btnok");
        assertTrue(out, out.contains("saved: epdm_undm_task 900\nreturn: \"0\""));
        open();
        out = s.run("set radiogroupfield 2\nclick btnexcute");
        assertTrue(out, out.contains("return: \"3\""));
    }

    @Test
    public void invalidCronOrUnconfiguredVariablesAreRefused() {
        open();
        // The invalid cron is refused on btnok. Model 101 has no variables, so the variable-based
        // type blocks the save and nothing is stored.
        String out = s.run("set cron_text bad\nclick btnok\nset cron_text 0 15 3 * * ?\nset radiogroupfield1 1");
        assertTrue(out, out.contains("error: 表格内填写内容解析的cron表达式非法"));
        s.run("close\nopen epdm_dm_storage_scheme {\"datamodel\":101L}\nset cron_text 0 15 3 * * ?\nset radiogroupfield1 1");
        out = s.run("click btnok");
        assertTrue(out, out.contains("error: 物化类型是按变量条件，请先配置变量。"));
        assertFalse(out, out.contains("saved:"));
    }
}
