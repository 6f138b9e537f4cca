/*
 * Drives the ETL task list through scripted client sessions and checks the printed output and the
 * stored records after each list operation. The operations covered are listing, data permissions,
 * deploy, enable and disable, start, create, copy, delete, export and import, and the forms opened
 * from the list. Each test hands one newline-separated script to run and asserts on the returned
 * lines such as list:, notify, show: and saved:. It then often loads records from Store to confirm
 * what was persisted. Later run calls inside a test omit OPEN, so they act on the list the first
 * script opened.
 */
package kd.epm.epdm.formplugin.etl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Client;
import kd.bos.host.Store;

public class EtlTaskListPluginTest {

    /**
     * Script prefix that opens the task list; select and op lines appended after it need the list
     * already open.
     */
    private static final String OPEN = "list epdm_etl_task\n";

    private Client s;

    /**
     * JUnit calls this before every test, so each test gets a new Client started from the same
     * JSON file.
     */
    @Before
    public void setUp() {
        s = Client.start("seed/etl-lists.json");
    }

    @Test
    public void listShowsTheNextRunsAndTheSourceModel() {
        String out = s.run(OPEN);
        // Task 501 has no schedule, so its schedule column is empty while the source model column
        // still shows src_orders.
        assertTrue(out, out.contains("list: 501 T001 订单采集 status=tobedeployed usable=enable schedule= show_srcmodel=src_orders"));
        // (?s) lets .* cross newlines, because some other row's schedule cell holds a multi-line
        // run preview: a first run at 02:00:00, then a second-run line, in the format
        // DataFlowTriggerUtilTest checks.
        assertTrue(out, out.matches("(?s).*schedule=第1次：\\d{4}-\\d{2}-\\d{2} 02:00:00\n第2次：.*"));
    }

    @Test
    public void listKeepsToTheGrantedAndTheOwnTasksOnceAPermissionIsSaved() {
        // Moves every task above 502 to creator 2, so 503 is no longer the current user's own task
        // and can only appear through the write permission the script grants on it.
        Store.update("update t_epdm_etl_task set fcreater = 2 where fid > 502");
        String out = s.run("open epbs_dataperm_auth {\"app\":\"epdm\",\"dims\":[{\"dimNumber\":\"task\","
                + "\"entityNumber\":\"epdm_etl_task\",\"f7\":\"bos_listf7\"}]}\naddrow entryentity\nclick number_dim0\n"
                + "pick 503\nsetrow entryentity 0 write true\nclick btnsave\nclose\n" + OPEN);
        // Three rows after saving: the own tasks 501 and 502 plus the granted 503, which is also
        // the last row printed.
        assertTrue(out, out.contains("list: billlistap 3 rows\nlist: 501 T001"));
        assertTrue(out, out.endsWith("list: 503 T003 禁用任务 status=tobedeployed usable=disable schedule= show_srcmodel=src_orders"));
    }

    @Test
    public void deployDeploysTheFlowOfAToBeDeployedTask() {
        // 501 starts as tobedeployed; deploying it saves the data flow with the same id 501, marks
        // the task deployed and enables that flow.
        String out = s.run(OPEN + "select 501\nop deploy_lst");
        assertTrue(out, out.contains("saved: iscx_data_flow 501"));
        assertTrue(out, out.contains("notify success: 部署成功。"));
        assertEquals("deployed", Store.load("epdm_etl_task", 501L).getString("status"));
        assertTrue(Store.load("iscx_data_flow", 501L).getBoolean("enable"));
    }

    @Test
    public void deployRefusesDisabledOrDeployedTasksAndSeveralRows() {
        // Three refusals in order. 503 is disabled, 502 is already deployed and so fails the
        // status check, and a two-row selection is rejected as a multi-task deploy.
        assertTrue(s.run(OPEN + "select 503\nop deploy_lst").contains("notify error: 禁用任务不允许部署，请启用任务后再操作。"));
        assertTrue(s.run("select 502\nop deploy_lst").contains("notify error: 部署任务失败，任务状态不符合要求。"));
        assertTrue(s.run("select 501,503\nop deploy_lst").contains("notify error: 系统不支持多任务部署任务，请选择一条数据进行操作。"));
    }

    @Test
    public void disableDropsADeployedTaskBackAndEnableRestoresUsable() {
        // Disabling deployed 502 returns it to tobedeployed and disables its flow; enabling 502
        // and 503 together logs both numbers comma-joined in one entry and makes 503 usable again.
        String out = s.run(OPEN + "select 502\nop disable");
        assertTrue(out, out.contains("notify success: 禁用成功。"));
        assertEquals("tobedeployed", Store.load("epdm_etl_task", 502L).getString("status"));
        assertFalse(Store.load("iscx_data_flow", 502L).getBoolean("enable"));
        out = s.run("select 502,503\nop enable");
        assertTrue(out, out.contains("log: epdm_etl_task 启用: 编码：T002,T003"));
        assertEquals("enable", Store.load("epdm_etl_task", 503L).getString("usable"));
    }

    @Test
    public void startNeedsDeployedTasks() {
        // 501 is still tobedeployed, so start reports it does not meet the run condition. 502 is
        // deployed, so start opens the collection dialog with id list [502], and after btnok it
        // reports one task started.
        String out = s.run(OPEN + "select 501\nop startbtn");
        assertTrue(out, out.contains("当前选择的任务T001，状态为待部署，不满足执行条件。"));
        out = s.run("select 502\nop startbtn\nclick btnok");
        assertTrue(out, out.contains("show: epdm_vouchercollection {\"id\":[502]} Modal"));
        assertTrue(out, out.contains("notify success: 启动成功，共1个任务。"));
        // These are total row counts in the store after the start.
        assertEquals(5, Store.query("epdm_etl_running_status").size());
        assertEquals(5, Store.query("iscx_data_stream").size());
    }

    @Test
    public void newTaskSavedFromBaseInfoOpensTheEditor() {
        // A new task saved from the base-info form is then opened in the task editor in new mode
        // under its number T009.
        String out = s.run(OPEN + "op btnadd\nclick s_table\nclick t_other\nset number T009\nset name 新任务\nop save");
        assertTrue(out, out.contains("notify success: 保存成功。"));
        assertTrue(out, out.contains("show: epdm_etl_task {\"number\":\"T009\",\"actType\":\"new\"} MainNewTabPage"));
    }

    @Test
    public void copyKeepsTheClearDataConfig() {
        // Copying 501 proposes number T001_copy with copyId 501 and the iscopy flag, and after the
        // save the store holds two clear-data config rows.
        String out = s.run(OPEN + "select 501\nop copy\nop save");
        assertTrue(out, out.contains("return: {\"copyId\":501,\"number\":\"T001_copy\""));
        assertTrue(out, out.contains("\"iscopy\":true} MainNewTabPage"));
        assertEquals(2, Store.query("epdm_cleardataconfig").size());
    }

    @Test
    public void deleteDropsTheTasksClearDataConfig() {
        // Deleting 501 writes an operation log with its number and also deletes clear-data config
        // 901.
        String out = s.run(OPEN + "select 501\nop delete");
        assertTrue(out, out.contains("log: epdm_etl_task 删除: 编码：T001"));
        assertTrue(out, out.contains("deleted: epdm_cleardataconfig 901"));
    }

    @Test
    public void exportThenImportRestoresTheTasks() {
        // Exports 501 and 502 into one file named from both numbers joined by &, deletes 501, then
        // parses and imports the file. The re-created 501 comes back as draft, while 502, never
        // deleted, keeps tobedeployed.
        String out = s.run(OPEN + "select 501,502\nop export\nselect 501\nop delete\nop import\nset file T001&T002.dts\n"
                + "op parse\nop btn_import");
        assertTrue(out, out.contains("download: T001&T002.dts"));
        assertTrue(out, out.contains("saved: epdm_etl_task 501"));
        assertEquals("draft", Store.load("epdm_etl_task", 501L).getString("status"));
        assertEquals("tobedeployed", Store.load("epdm_etl_task", 502L).getString("status"));
    }

    @Test
    public void runningConfigAndCopyNeedExactlyOneRow() {
        // With no selection, and with two rows, running config and copy both stop with the same
        // one-row tip.
        assertTrue(s.run(OPEN + "op running_conf").contains("notify tip: 请选择一条数据。"));
        assertTrue(s.run("select 501,502\nop copy").contains("notify tip: 请选择一条数据。"));
    }

    @Test
    public void openersShowTheirForms() {
        // Opens each linked form and closes it before the next, so every show: line comes from one
        // step. The number link edits 501, running config is modal, monitor passes the selected
        // ids as strings, and notice_btn passes an empty object.
        String out = s.run(OPEN + "link number 0\nclose\nselect 501\nop running_conf\nclose\nselect 501,502\nop monitor\nclose\n"
                + "op notice_btn");
        assertTrue(out, out.contains("show: epdm_etl_task {\"actType\":\"edit\",\"id\":501} MainNewTabPage"));
        assertTrue(out, out.contains("show: epdm_etl_running_conf {\"id\":501} Modal"));
        assertTrue(out, out.contains("show: epdm_etl_running_status {\"taskIds\":[\"501\",\"502\"]} MainNewTabPage"));
        assertTrue(out, out.contains("show: epdm_etl_notice_send {} Modal"));
        // Monitor with one selected task lists a single run row, here id 804.
        out = s.run("close\nselect 501\nop monitor");
        assertTrue(out, out.contains("list: billlistap 1 rows\nlist: [804,"));
    }

    @Test
    public void aNewTaskGoesFromTheListThroughItsEditorToARunAndBack() {
        // Every task now belongs to creator 2, so the list shows only what the saved permission
        // grants (write on member 503 for subject 1) plus what the current user creates here.
        Store.update("update t_epdm_etl_task set fcreater = 2");
        DynamicObject perm = Store.newObject("epbs_dataperm");
        perm.set("entitynumber", "epdm_etl_task");
        perm.set("tab", "user");
        perm.set("subject", 1L);
        perm.set("write", true);
        perm.set("memberid", "503");
        Store.save(perm);
        // Creates T009, then walks the editor: source link and model, auto-filled fields with an
        // order_no = variable filter, target model with a candidate key, auto mapping, and
        // parameter value A001, before saving and closing back to the list.
        String out = s.run(OPEN + "op btnadd\nclick s_table\nclick t_other\nset number T009\nset name 新任务\nop save\n"
                + "f7 linksrc\npick 1\nf7 datamodesrc\npick 101\nop auto_fill\naddrow filters\nsetrow filters 0 filter_column order_no\n"
                + "setrow filters 0 filter_compare =\nsetrow filters 0 isvar true\nop next\nf7 datamodetar\npick 102\nop auto_fill_tar\n"
                + "setrow tar_fields 0 is_candidate_key true\nop next\nop auto_mapping\nop next\nsetrow params 0 param_value A001\n"
                + "op save\nclose");
        // The new task gets id 100000000001 and is listed after 503, already tobedeployed.
        assertTrue(out, out.endsWith("list: billlistap 2 rows\nlist: 503 T003 禁用任务 status=tobedeployed usable=disable schedule= "
                + "show_srcmodel=src_orders\nlist: 100000000001 T009 新任务 status=tobedeployed usable=enable schedule= show_srcmodel=src_orders"));
        // Deploys and starts the new task, overriding its parameter with A002 in the start dialog,
        // then opens its monitor.
        out = s.run("select 100000000001\nop deploy_lst\nop startbtn\nsetrow entryentity 0 param_value A002\nclick btnok\nop monitor");
        assertTrue(out, out.contains("notify success: 启动成功，共1个任务。") && out.contains("list: billlistap 1 rows"));
        // The fifth run row is the one just started. Its deploy record keeps the run-time value
        // under order_no_eq (filter column order_no plus _eq for the = comparison), while the task
        // still holds A001.
        DynamicObject run = Store.query("epdm_etl_running_status").get(4);
        assertEquals("{\"order_no_eq\":\"A002\"}", run.getDynamicObject("deployid").getString("params"));
        // Terminates that run, then follows the task-number link and dumps the model, which still
        // shows A001 as the stored parameter value.
        out = s.run("select " + run.getPkValue() + "\nop terminate\nlink task_number 0\nmodel");
        assertTrue(out, out.contains("终止指令发送成功") && out.contains("params[0].param_value A001"));
    }
}
