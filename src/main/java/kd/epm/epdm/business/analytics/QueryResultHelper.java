package kd.epm.epdm.business.analytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epdm.business.integratedmode.DataQueryIMUtils;
import kd.epm.epdm.common.enums.form.EpdmAnalysisEnum;

/** Rows of a query analysis and the result view that shows them. */
public final class QueryResultHelper {

    private static final DBRoute DW = new DBRoute("epm.dw");

    private QueryResultHelper() {
    }

    /** Rows (column -> value) of the scheme's model, at most limit. */
    public static List<Map<String, Object>> queryRows(DynamicObject analysis, List<QFilter> filters, int limit) {
        long modelId = analysis.getLong(EpdmAnalysisEnum.model_id.s());
        List<Map<String, Object>> rows = new ArrayList<>();
        if (IntegratedModeUtils.isCombo(modelId) && !IntegratedModeUtils.isDeploy(modelId)) {
            DataQueryIMUtils.query(analysis).stream().limit(limit).forEach(r -> rows.add(new LinkedHashMap<>(r)));
            return rows;
        }
        DynamicObject dm = BusinessDataServiceHelper.loadSingle("epdm_dm", new QFilter("id", "=", modelId).toArray());
        if (dm == null) {
            return rows;
        }
        String table = IntegratedModeUtils.isCombo(modelId) ? IntegratedModeUtils.getTableName(dm.getString("number"))
                : dm.getString("number");
        if (!IntegratedModeUtils.tableExists(table)) {
            return rows;
        }
        return DB.query(DW, "select * from " + table + " limit " + limit, rs -> {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= n; i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }
}
