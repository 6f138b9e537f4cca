/*
 * Starts a background CSV export of a query scheme's rows and also supplies the task that performs
 * it. normalExport puts the scheme id, page id, row limit, columns and filters into a real-time
 * job and shows its progress form, with "export" as the close-callback action. ExportTask reads
 * those same parameter keys back. It reloads the scheme through QueryDesignerControlHelper,
 * fetches rows with QueryResultHelper.queryRows and writes them with ExportBillListService. The
 * keys set here and the keys read by the task must stay identical, and the job feeds back only the
 * file's name, not its folder.
 */
package kd.epm.epdm.business.analytics;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epdm.common.enums.form.EpdmAnalysisEnum;
import kd.epm.epdm.common.service.ExportBillListService;

/** Exports the rows of a query scheme to a CSV file as a background job; the job returns its fileUrl ("export"). */
public final class QueryAnalysisExportHelper {

    private QueryAnalysisExportHelper() {
    }

    /**
     * Only the scheme's id is passed, so the task reloads the scheme itself; limit, columns and
     * filters must be values the task can cast back: a number, a list of column names or null, and
     * a list of QFilter or null.
     */
    public static void normalExport(AbstractFormPlugin plugin, IFormView view, String pageId, DynamicObject analysis,
            int limit, Object columns, Object filters) {
        new RealTimeJobBuilder().setTaskClassName(ExportTask.class.getName())
                .setJobTitle(ResManager.loadKDString("数据查询导出", "QueryAnalysisExportHelper_0", "epm-epml-formplugin"))
                .addCustomParams("pkId", analysis.getLong(EpdmAnalysisEnum.id.s())).addCustomParams("pageId", pageId)
                .addCustomParams("limit", limit).addCustomParams("columns", columns).addCustomParams("filters", filters)
                .showForm(plugin, new CloseCallBack(plugin, "export"));
    }

    /**
     * Writes the scheme's rows that pass the filters (a list of QFilter; null: all), in the chosen columns (a list of
     * column names; null: all), and feeds back {"fileUrl": the file's name in the export folder}.
     */
    public static class ExportTask extends AbstractTask {
        @SuppressWarnings("unchecked")
        @Override
        public void execute(RequestContext rc, Map<String, Object> params) {
            // pkId and limit are parsed from their string form, so they may arrive as any number
            // type or as text; the page id is handed on with the id when the scheme is looked up.
            DynamicObject analysis = QueryDesignerControlHelper.getAnalysisDy(
                    Long.parseLong(params.get("pkId").toString()), (String) params.get("pageId"));
            List<Map<String, Object>> rows = QueryResultHelper.queryRows(analysis, (List<QFilter>) params.get("filters"),
                    Integer.parseInt(params.get("limit").toString()));
            List<String> columns = (List<String>) params.get("columns");
            StringBuilder sb = new StringBuilder();
            if (!rows.isEmpty()) {
                // Without chosen columns, the header follows the first row's key order, which
                // queryRows keeps by building LinkedHashMaps; with no rows, not even a header is
                // written and the file stays empty.
                columns = columns == null ? new ArrayList<>(rows.get(0).keySet()) : columns;
                sb.append(String.join(",", columns)).append('\n');
            }
            for (Map<String, Object> row : rows) {
                // A column a row lacks gives an empty cell, and every other value goes through
                // csvCell. Example: columns [fbatchno] and one row {fbatchno=B2, ...} give
                // "fbatchno\nB2\n", as the export test expects.
                sb.append(columns.stream().map(row::get).map(v -> v == null ? "" : ExportBillListService.csvCell(v.toString()))
                        .collect(Collectors.joining(","))).append('\n');
            }
            try {
                // The scheme's number is handed to writeCsv to name the file, and only the file
                // name goes back under fileUrl; an IOException surfaces as a KDBizException
                // carrying its message.
                Path file = ExportBillListService.writeCsv(analysis.getString(EpdmAnalysisEnum.number.s()), sb);
                Map<String, Object> data = new HashMap<>(2);
                data.put("fileUrl", file.getFileName().toString());
                feedbackCustomdata(data);
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
        }
    }
}
