/*
 * Drives the query-analysis form through a scripted Client seeded from seed/qa-analysis.json and
 * asserts on the text lines the host prints, such as tree:, list:, show:, notify tip:, download:
 * and log:. Every test except licenceRefusesTheForm and countAndExportKeepToTheFiltersAndColumns
 * opens the form through PastChecks.open. licenceRefusesTheForm sends a plain open command and
 * expects the licence error instead of a tree. countAndExportKeepToTheFiltersAndColumns calls the
 * helpers without opening the form at all. The export tests read the written CSV back from the
 * epdm-export folder under java.io.tmpdir, using the file name the host reports.
 */
package kd.epm.epdm.formplugin.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;
import kd.bos.host.PastChecks;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epdm.business.analytics.QueryAnalysisExportHelper;
import kd.epm.epdm.business.analytics.QueryDesignerControlHelper;

public class EpdmQueryAnalysisPluginTest {

    private static final String FORM = "epdm_query_analysis";

    private Client s;

    @Before
    public void setUp() {
        // A fresh client per test keeps state from one test out of the next.
        s = Client.start("seed/qa-analysis.json");
    }

    private String open() {
        return PastChecks.open(s, FORM, "{}");
    }

    @Test
    public void licenceRefusesTheForm() {
        String out = s.run("open " + FORM);
        assertTrue(out, out.contains("error: 当前用户没有该应用的许可，请联系管理员。"));
        assertFalse(out, out.contains("tree:"));
    }

    @Test
    public void openBuildsTheDataModelTree() {
        String out = open();
        assertTrue(out, out.contains("tree: treeviewap_datamodel 1 销售表"));
        assertTrue(out, out.contains("tree: treeviewap_datamodel 11 数据表"));
    }

    @Test
    public void treeClickShowsTheModelRows() {
        open();
        // Node 1 lists its two rows with the trace button shown, while node 11 produces no output
        // at all.
        String out = s.run("node treeviewap_datamodel 1");
        assertTrue(out, out.contains("list: billlistap 2 rows"));
        assertTrue(out, out.contains("CT1") && out.contains("visible: true datatrace"));
        assertTrue(s.run("node treeviewap_datamodel 11").isEmpty());
    }

    @Test
    public void pickingASavedSchemeShowsItsRows() {
        open();
        String out = s.run("f7 analysis");
        // The scheme picker lists scheme 5 (S1) but not S2, and picking it shows its two rows.
        assertTrue(out, out.contains("list: 5 S1 销售方案") && !out.contains("S2"));
        out = s.run("pick 5");
        assertTrue(out, out.contains("value: analysis S1") && out.contains("list: billlistap 2 rows"));
    }

    @Test
    public void operationsNeedADataModel() {
        open();
        String out = s.run("op query\nop export");
        // A split count of 3 means the tip appears exactly twice, once per operation, and no log
        // line is written.
        assertTrue(out, out.split("notify tip: 请选择数据模型。", -1).length == 3);
        assertFalse(out, out.contains("log:"));
    }

    @Test
    public void dimensionConfigReturnsSchemeAndLimit() {
        open();
        String out = s.run("node treeviewap_datamodel 1\nop btn_dimcfg");
        // The designer opens with the temporary scheme (analysis 0) and limit 100000; returning
        // limit 0 still leaves 100000 shown.
        assertTrue(out, out.contains("show: epdm_analyticsdesign_full {\"link\":0,\"limit\":100000,\"analysis\":0} Modal"));
        assertTrue(out, out.contains("visible: false designerpanel"));
        out = s.run("return {\"id\":5,\"limit\":0}");
        assertTrue(out, out.contains("value: analysis S1") && out.contains("value: limit 100000"));
        assertTrue(out, out.contains("list: billlistap 2 rows"));
    }

    @Test
    public void saveAndSaveAs() {
        open();
        String out = s.run("node treeviewap_datamodel 1\nop saveother\nop save_btn");
        // Save-as is refused for the temporary scheme, while save opens the info dialog with id 0;
        // after scheme 5 comes back, save-as opens the dialog with save_other true.
        assertTrue(out, out.contains("notify tip: 临时方案不支持另存。"));
        assertTrue(out, out.contains("show: epdm_analysis_info {\"save_other\":false,\"id\":0} Modal"));
        out = s.run("return {\"id\":5}\nop saveother");
        assertTrue(out, out.contains("value: analysis S1") && out.contains("list: billlistap 2 rows"));
        assertTrue(out, out.contains("show: epdm_analysis_info {\"save_other\":true,\"id\":5} Modal"));
    }

    @Test
    public void schemeListOpens() {
        open();
        String out = s.run("op view_list");
        assertTrue(out, out.contains("show: view_analysis_list {} Modal"));
    }

    @Test
    public void exportWritesTheRowsAndDownloads() throws Exception {
        open();
        String out = s.run("node treeviewap_datamodel 1\nset analysis 5\nop export");
        assertTrue(out, out.contains("download: "));
        // The offset 10 is the length of "download: ", so the file name runs from there to the
        // line end.
        String file = out.substring(out.indexOf("download: ") + 10).split("\n")[0];
        String csv = new String(Files.readAllBytes(Paths.get(System.getProperty("java.io.tmpdir"), "epdm-export", file)), "UTF-8");
        assertTrue(csv, csv.contains("fcollecttask") && csv.contains("CT1") && csv.contains("B2"));
    }

    @Test
    public void countAndExportKeepToTheFiltersAndColumns() throws Exception {
        // The export task runs directly through RealTimeJobBuilder.run, outside the form. One
        // filter on fbatchno matches one row, and with columns [fbatchno] the file must be exactly
        // that header plus the B2 line.
        List<QFilter> filters = Collections.singletonList(new QFilter("fbatchno", "=", "B2"));
        assertEquals(1, QueryDesignerControlHelper.count(QueryDesignerControlHelper.getAnalysisDy(5, ""), null, filters));
        Map<String, Object> params = new HashMap<>();
        params.put("pkId", 5);
        params.put("pageId", "");
        params.put("limit", 100);
        params.put("columns", Collections.singletonList("fbatchno"));
        params.put("filters", filters);
        Object file = RealTimeJobBuilder.run(QueryAnalysisExportHelper.ExportTask.class.getName(), params).getCustomData().get("fileUrl");
        assertEquals("fbatchno\nB2\n", new String(Files.readAllBytes(Paths.get(System.getProperty("java.io.tmpdir"), "epdm-export", file.toString())), "UTF-8"));
    }

    @Test
    public void exportNeedsASavedNonEmptyScheme() {
        open();
        String out = s.run("node treeviewap_datamodel 1\nop export\nset analysis 6\nop export");
        // The tip appears exactly twice: once for the temporary scheme and once after setting
        // scheme 6.
        assertTrue(out, out.split("notify tip: 请先保存查询方案。", -1).length == 3);
        // Scheme 7 on model 2 has no rows, so export gives the empty-result tip and no download.
        out = s.run("set analysis 7\nnode treeviewap_datamodel 2\nset analysis 7\nop export");
        assertTrue(out, out.contains("notify tip: 查询结果集为空。"));
        assertFalse(out, out.contains("download:"));
    }

    @Test
    public void queryUsesTheLimitAndWritesTheLog() {
        open();
        String out = s.run("node treeviewap_datamodel 1\nset analysis 5\nset limit 1\nop query");
        // lastIndexOf checks only the last list output; limit 1 keeps the CT1 row and drops the B2
        // one, and the query ends with its log entry.
        String query = out.substring(out.lastIndexOf("list: billlistap"));
        assertTrue(out, query.startsWith("list: billlistap 1 rows\n") && query.contains("CT1") && !query.contains("B2"));
        assertTrue(out, out.endsWith("log: epdm_query_analysis 查询: 编码：S1"));
    }

    @Test
    public void traceOpensTheEtlTraceOfTheRow() {
        open();
        String out = s.run("node treeviewap_datamodel 1\nselect 1\nop datatrace");
        // Tracing row 1 opens the ETL trace with that row's batch number, collect task and full
        // row values.
        assertTrue(out, out.contains("show: epdm_etl_datatrace {\"batchno\":\"B1\",\"collecttask\":\"CT1\",\"row\":{"));
        assertTrue(out, out.contains("\"famount\":10.5"));
    }

    @Test
    public void traceNeedsOneFilledRowOfADataTable() {
        open();
        // Tracing needs one selected row, and row 2 is refused because its collect task and batch
        // number are empty; on node 2, which is not a data table, the trace button is hidden and
        // nothing opens.
        String out = s.run("node treeviewap_datamodel 1\nop datatrace\nselect 2\nop datatrace");
        assertTrue(out, out.contains("error: 请选择一条记录进行联查。"));
        assertTrue(out, out.contains("error: “采集任务”、“批次号”数据为空，无法进行联查。"));
        out = s.run("node treeviewap_datamodel 2\nop datatrace");
        assertTrue(out, out.contains("visible: false datatrace") && out.contains("error: 请选择数据表进行联查。"));
        assertFalse(out, out.contains("show:"));
    }
}
