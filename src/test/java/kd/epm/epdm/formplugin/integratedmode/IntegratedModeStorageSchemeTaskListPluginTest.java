/*
 * Exercises the integrated-model task list form through a host client seeded from im-model.json.
 * Before each test, setUp starts a new client and opens epdm_undm_task_list. Each test then
 * scripts tree-node clicks, row selection, toolbar items and dialog buttons, and checks the text
 * the client returns: tree labels, model dumps, notifications and the forms that get shown.
 */
package kd.epm.epdm.formplugin.integratedmode;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

public class IntegratedModeStorageSchemeTaskListPluginTest {

    private Client s;
    private String opened;

    @Before
    public void setUp() {
        s = Client.start("seed/im-model.json");
        // Keeps the output of opening the form so a test can check what was rendered at load time,
        // before any other command runs.
        opened = s.run("open epdm_undm_task_list");
    }

    @Test
    public void catalogTreeAndTasksAreShown() {
        assertTrue(opened, opened.contains("tree: templatecatalogtree   11 组合模型"));
        // Selecting catalog node 11 loads that catalog's tasks. The model command then dumps the
        // form data so the first row's number, cron expression and model status can be matched.
        String out = s.run("node templatecatalogtree 11\nmodel");
        assertTrue(out, out.contains("entryentity[0].number IM1"));
        assertTrue(out, out.contains("entryentity[0].corn 0 30 2 * * ?"));
        assertTrue(out, out.contains("entryentity[0].model_status 1"));
    }

    @Test
    public void refreshReloadsTheRows() {
        String out = s.run("item toolbarap refresh\nmodel");
        assertTrue(out, out.contains("entryentity[0].status 0"));
    }

    @Test
    public void enableAndDisableNeedARow() {
        // The first enable runs with no row selected and must fail. Only after the cell command
        // selects row 0 does the second enable succeed and set status to 1.
        String out = s.run("item toolbarap enable\ncell entryentity number 0\nitem toolbarap enable\nmodel");
        assertTrue(out, out.contains("notify error: 请选择一条记录。"));
        assertTrue(out, out.contains("notify success: 启用成功。"));
        assertTrue(out, out.contains("entryentity[0].status 1"));
        // Runs in the same client, so disable acts on the row this test has just enabled and turns
        // its status back to 0.
        out = s.run("cell entryentity number 0\nitem toolbarap disable\nmodel");
        assertTrue(out, out.contains("notify success: 禁用成功。"));
        assertTrue(out, out.contains("entryentity[0].status 0"));
    }

    @Test
    public void runDirectlyNeedsAnEnabledDeployedTask() {
        // The row is selected but not enabled, so run_directly is refused. Enabling it first lets
        // the run open the variable dialog modally for row 900. Clicking btnok1 in that dialog
        // then reports success.
        String out = s.run("cell entryentity number 0\nitem toolbarap run_directly");
        assertTrue(out, out.contains("notify error: 模型状态为已部署且任务使用状态为启用才可执行，请修改。"));
        out = s.run("item toolbarap enable\ncell entryentity number 0\nitem toolbarap run_directly\nclick btnok1");
        assertTrue(out, out.contains("show: epdm_im_var_ps_run {\"name\":\"组合模型1\",\"rowId\":900} Modal"));
        assertTrue(out, out.contains("notify success: 执行成功。"));
    }

    @Test
    public void hyperlinksOpenTheSchemeAndTheDesigner() {
        // The number link opens the storage-scheme dialog for data model 100, and btnok there
        // saves it. The data_model_number link opens the designer for the same model in a new main
        // tab instead.
        String out = s.run("link number 0\nclick btnok");
        assertTrue(out, out.contains("show: epdm_dm_storage_scheme {\"datamodel\":100} Modal"));
        assertTrue(out, out.contains("notify success: 保存成功。"));
        out = s.run("link data_model_number 0");
        assertTrue(out, out.contains("show: epdm_integrated_mode {\"datamodel\":100} MainNewTabPage"));
    }
}
