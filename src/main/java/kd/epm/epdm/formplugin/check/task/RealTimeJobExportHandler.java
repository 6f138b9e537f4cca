/*
 * Runs as a background task that exports a check report to CSV. It deserializes a CheckQueryParam
 * and queries the report's main records with the chosen fields. When the report type has a detail
 * model, it fetches their detail records by mainrecord, then writes one line per detail, or one
 * line for a main record without details. Fields carrying the Column property-key prefix are
 * detail fields and the rest are main fields. The fed-back data always holds urls and isStop, and
 * after a written file also exportMsg with the number of main records.
 */
package kd.epm.epdm.formplugin.check.task;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.business.check.export.CheckQueryParam;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.common.service.ExportBillListService;
import kd.sdk.epm.epml.check.reportform.colmn.Column;

/**
 * Exports the rows of a check report to a CSV file in the export folder and returns its name as the url.
 */
public class RealTimeJobExportHandler extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // queryParam carries the whole query as a serialized string.
        CheckQueryParam param = (CheckQueryParam) ObjectSerialUtil.deSerializedBytes((String) map.get("queryParam"));
        // Column.buildPropertyKey with an empty name gives the bare prefix marking detail fields;
        // it is stripped to get the detail form's property name.
        String prefix = Column.buildPropertyKey("", true);
        List<String> fields = param.getExportFields();
        List<String> mainFields = fields.stream().filter(f -> !f.startsWith(prefix)).collect(Collectors.toList());
        List<String> detailFields = fields.stream().filter(f -> f.startsWith(prefix)).map(f -> f.substring(prefix.length())).collect(Collectors.toList());
        QFilter filter = param.getFilter();
        // Selected ids, when present, narrow the report's own filter to those main records.
        if (param.getSelectedIds() != null && !param.getSelectedIds().isEmpty()) {
            filter.and("id", "in", param.getSelectedIds());
        }
        String mainForm = CheckDBServiceHelper.getFormNum(param.getScenarioId(), param.getReportType().getMianModelTypeEnum());
        List<String> select = new ArrayList<>(mainFields);
        // id is put first in the select even when not exported, since it is the key that details
        // are matched on.
        select.add(0, "id");
        List<DynamicObject> rows = QueryServiceHelper.query(mainForm, String.join(",", select), filter.toArray(), param.getOrderBy());
        Map<Object, List<DynamicObject>> details = new HashMap<>();
        if (param.getReportType().getDetailModelTypeEnum() != null && !rows.isEmpty()) {
            String detailForm = CheckDBServiceHelper.getFormNum(param.getScenarioId(), param.getReportType().getDetailModelTypeEnum());
            // Details are grouped in memory by their mainrecord value, so this one query serves
            // every main record.
            QueryServiceHelper.query(detailForm, "mainrecord," + String.join(",", detailFields),
                    new QFilter("mainrecord", "in", rows.stream().map(r -> r.get("id")).collect(Collectors.toList())).toArray())
                    .forEach(d -> details.computeIfAbsent(d.get("mainrecord"), k -> new ArrayList<>()).add(d));
        }
        // The header lists the export fields as given, detail fields keeping their prefix, in the
        // same order as the cells.
        StringBuilder csv = new StringBuilder(String.join(",", fields)).append('\n');
        int count = 0;
        for (DynamicObject row : rows) {
            // Stopping is checked once per main record; a stopped run writes no file.
            if (isStop()) {
                break;
            }
            // singletonList(null) makes a main record without details still give one line with
            // empty detail cells. Example: a record with two details writes two lines but adds
            // only 1 to count.
            for (DynamicObject d : details.getOrDefault(row.get("id"), Collections.singletonList(null))) {
                List<String> cells = new ArrayList<>();
                for (String f : fields) {
                    Object v = f.startsWith(prefix) ? (d == null ? null : d.get(f.substring(prefix.length()))) : row.get(f);
                    cells.add(v == null ? "" : ExportBillListService.csvCell(v.toString()));
                }
                csv.append(String.join(",", cells)).append('\n');
            }
            count++;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        List<String> urls = new ArrayList<>();
        // A file is written only when at least one main record was processed and the task was not
        // stopped; otherwise urls stays empty.
        if (count > 0 && !isStop()) {
            try {
                Path file = ExportBillListService.writeCsv("check-export", csv);
                urls.add(file.getFileName().toString());
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
            data.put("exportMsg", String.format(ResManager.loadKDString("共导出%s条记录。", "RealTimeJobExportHandler_0", "epm-epml-formplugin"), count));
        }
        data.put("urls", urls);
        data.put("isStop", isStop());
        feedbackCustomdata(data);
    }
}
