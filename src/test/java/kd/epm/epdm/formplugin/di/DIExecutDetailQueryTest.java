/*
 * Checks the execution-detail report of a data-integration run. STEP1 opens it for run 100 with
 * source and copy tables, the columns to show, and their labels. The report lists the run's rows
 * and applies header filters on plain, aliased and status columns. For step2 it regroups the
 * columns into source and target groups.
 */
package kd.epm.epdm.formplugin.di;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

public class DIExecutDetailQueryTest {

    /**
     * The entry b.faccount as faccount is listed under its alias, faccount.
     */
    private static final String STEP1 = "open epdm_di_executedetail {\"executeId\":\"100\",\"database\":\"epm.dw\","
        + "\"curStep\":\"step1\",\"isSrc\":\"1\",\"extendstable\":\"t_qa_di_src\",\"extendstable_cp\":\"t_qa_di_cp\","
        + "\"columnNames\":[\"fentity\",\"b.faccount as faccount\",\"fmoney\",\"fmatchingstatus\"],"
        + "\"nameLable\":{\"fentity\":\"组织\"},\"money_attr\":\"money\",\"fieldTypeMap\":{}}\n";

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/qa-di.json");
    }

    @Test
    public void step1ShowsTheRunsRowsAndColumns() {
        String out = s.run(STEP1);
        assertTrue(out, out.contains("list: reportlistap 2 rows"));
        // Only two rows are shown, and E3 is not among them.
        assertTrue(out, out.contains("E1, A1") && out.contains("E2, A2") && !out.contains("E3"));
        assertTrue(out, out.contains("list: reportlistap columns fentity,faccount,fmoney,fmatchingstatus"));
    }

    @Test
    public void headFiltersOnStatusAndAliasedColumns() {
        s.run(STEP1);
        // The filter key is built from fentity's label in nameLable, not from the column name.
        String out = s.run("headfilter reportlistap __entity__组织 = E2");
        assertTrue(out, out.contains("list: reportlistap 1 rows") && out.contains("E2, A2"));
        out = s.run("headfilter reportlistap fmatchingstatus NOTISNULL");
        assertTrue(out, out.contains("list: reportlistap 1 rows"));
        // Filtering status on a value no row has, then on the unknown column fnone, leaves zero
        // rows but keeps the column list intact.
        out = s.run("headfilter reportlistap fmatchingstatus = 成功\nheadfilter reportlistap fnone = x");
        assertTrue(out, out.endsWith("list: reportlistap 0 rows\nlist: reportlistap columns fentity,faccount,fmoney,fmatchingstatus"));
    }

    @Test
    public void step2GroupsSourceAndTargetColumns() {
        // Switches to step2, adds source and target columns, and declares ffbybalance_d_s numeric.
        String out = s.run(STEP1.replace("step1", "step2").replace("\"fentity\",", "\"fentity_s\",\"fentity_t\","
            + "\"fmoney_t\",\"ffbybalance_d_s\",").replace("{}", "{\"ffbybalance_d_s\":\"numeric\"}"));
        assertTrue(out, out.contains("list: reportlistap 2 rows") && out.contains("T1"));
        // Status comes first, numeric ffbybalance_d_s stays outside the groups, the other _s and
        // _t columns are grouped, and plain columns follow.
        assertTrue(out, out.contains("columns fmatchingstatus,sourceGroup[fentity_s],ffbybalance_d_s,"
            + "targetGroup[fentity_t,fmoney_t],faccount,fmoney"));
    }

    @Test
    public void withoutRunNothingIsShown() {
        // Without an executeId the report shows no rows.
        String out = s.run("open epdm_di_executedetail {\"database\":\"epm.dw\"}");
        assertTrue(out, out.endsWith("list: reportlistap 0 rows"));
    }
}
