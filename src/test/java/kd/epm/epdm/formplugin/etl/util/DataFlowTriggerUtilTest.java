/*
 * Checks the run-time preview text built from a cron expression, its cut-off at an end time, and
 * its message for an invalid expression.
 */
package kd.epm.epdm.formplugin.etl.util;

import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;

import org.junit.Test;

public class DataFlowTriggerUtilTest {

    @Test
    public void previewListsTheNextRunTimesAndStopsAtTheEnd() {
        // Two runs of a daily 02:00 cron give two numbered lines, each ending in a newline.
        String plans = DataFlowTriggerUtil.getRecentTopPlansDesc("0 0 2 * * ?", 2);
        assertTrue(plans, plans.matches("第1次：\\d{4}-\\d{2}-\\d{2} 02:00:00\n第2次：\\d{4}-\\d{2}-\\d{2} 02:00:00\n"));
        // 86_400_000 ms is 24 hours, so only one daily 02:00 run can fall before this end, and
        // asking for three must report a run past the end time.
        Timestamp end = new Timestamp(System.currentTimeMillis() + 86_400_000L);
        plans = DataFlowTriggerUtil.getRecentTopPlansDesc(null, end, "0 0 2 * * ?", 3);
        assertTrue(plans, plans.contains("大于结束时间"));
        assertTrue(DataFlowTriggerUtil.getRecentTopPlansDesc("bad", 2).contains("Cron表达式:bad非法"));
    }
}
