/*
 * Exercises the running-status list of ETL streams: loading it copies each record's state from its
 * data stream and shows durations, and the retry, terminate, detail, log and link operations act
 * on the selected rows. Assertions read both the printed output and the records in Store, so they
 * check what was saved as well as what was shown.
 */
package kd.epm.epdm.formplugin.etl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;
import kd.bos.host.Store;

public class EtlRunningListPluginTest {

    private static final String OPEN = "list epdm_etl_running_status\n";

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/etl-lists.json");
    }

    @Test
    public void listTakesTheStreamStateAndShowsDurations() {
        String out = s.run(OPEN);
        assertTrue(out, out.contains("saved: epdm_etl_running_status 801"));
        assertTrue(out, out.contains("1分30秒, F, T002_1"));
        assertTrue(out, out.contains("5分0秒, S, T002_3"));
        // The red style on row 0's deployment cell must be the very last output line, so styling
        // comes after the rows are listed.
        assertTrue(out, out.endsWith("style: billlistap deployid_state 0 rgb(251,35,35)"));
        // State F is written back to record 801 on load, not only shown.
        assertEquals("F", Store.load("epdm_etl_running_status", 801L).getString("state"));
    }

    @Test
    public void retryRerunsAFailedStream() {
        // Record 801 is failed, so retry sets stream 701 to R and the record to running.
        String out = s.run(OPEN + "select 801\nop retrybtn");
        assertTrue(out, out.contains("notify success: 重新执行指令发送成功，请稍后观察任务状态。"));
        assertEquals("R", Store.load("iscx_data_stream", 701L).getString("state"));
        assertEquals("running", Store.load("epdm_etl_running_status", 801L).getString("status"));
        // Continues the same session: record 802 is not in a state retry accepts, so the same
        // operation reports an error.
        assertTrue(s.run("select 802\nop retrybtn").contains("notify error: 重新执行失败，任务状态不符合要求。"));
    }

    @Test
    public void terminateStopsARunningStream() {
        // Terminating 802 logs the operation with task number T002, sets stream 702 to B and the
        // record to stopping.
        String out = s.run(OPEN + "select 802\nop terminate");
        assertTrue(out, out.contains("log: epdm_etl_running_status 终止: 编码：T002"));
        assertEquals("B", Store.load("iscx_data_stream", 702L).getString("state"));
        assertEquals("stopping", Store.load("epdm_etl_running_status", 802L).getString("status"));
    }

    @Test
    public void detailsAndLogOpenForOneRecord() {
        // Detail and log open only for one selected row and are keyed by its stream 701; with two
        // rows selected detail refuses.
        String out = s.run(OPEN + "select 801\nop btn_detail\nop btn_dilog\nselect 801,802\nop btn_detail");
        assertTrue(out, out.contains("show: epdm_diexecutedetail {\"batNo\":701} MainNewTabPage"));
        assertTrue(out, out.contains("show: epdm_task_log {\"id\":701} MainNewTabPage"));
        assertTrue(out, out.contains("notify error: 请选择一条数据。"));
    }

    @Test
    public void linksOpenTheTaskAndTheStreamAndTheListRefreshesAfter() {
        assertTrue(s.run(OPEN + "link task_number 0").contains("show: epdm_etl_task {\"actType\":\"edit\",\"id\":502}"));
        // Closing the task form reloads the list, seen as the 4-row listing printed after the
        // close.
        assertTrue(s.run("close").contains("close: epdm_etl_task\nlist: billlistap 4 rows"));
        // A new client is started so the second link runs on a freshly loaded list.
        s = Client.start("seed/etl-lists.json");
        assertTrue(s.run(OPEN + "link deployid_number 1").contains("show: iscx_data_stream"));
    }
}
