/*
 * Builds SQL requests over a run's detail rows and executes them. buildDataSqlBatchBy yields the
 * run's row ids in ascending order, and buildDataSql the full rows for a given id set. Both wrap
 * their SQL and parameters in SqlRequest, and queryData runs either kind or hands foreign requests
 * on.
 */
package kd.epm.epdm.business.di.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

/**
 * Detail rows of a data-integration run: the run's rows of the extension table (step1) or of its comparison table
 * (step2), the table aliased "b". Batch keys are the row ids.
 */
public class DIDataQueryService {

    private static final String KEY = "b.fid";

    /** The rows of the run with these ids. */
    public BizTableRequest buildDataSql(DBRoute route, String curStep, String extTable, String extTableCp, Long executeId,
            Set<Long> ids, Map<String, Object> metric) {
        // Parameters follow the placeholders: executeId first, then one per id. For example,
        // executeId 7 and ids {11, 12} give [7, 11, 12] with b.fid in (?,?).
        List<Object> params = new ArrayList<>();
        params.add(executeId);
        params.addAll(ids);
        String in = String.join(",", Collections.nCopies(ids.size(), "?"));
        return new SqlRequest(route, "select b.* from " + table(curStep, extTable, extTableCp)
                + " b where b.fexecuteid = ? and " + KEY + " in (" + in + ") order by " + KEY, params);
    }

    /** The ids of the run's rows that meet the filter text (" and ..." conditions on b). */
    public BizTableRequest buildDataSqlBatchBy(DBRoute route, String curStep, String extTable, String extTableCp,
            long executeId, String otherFilter, Map<String, Object> metric) {
        // otherFilter is appended as it is, so it must start with and and refer to alias b; null
        // adds nothing. Ordering by b.fid returns the ids in ascending order.
        return new SqlRequest(route, "select " + KEY + " from " + table(curStep, extTable, extTableCp)
                + " b where b.fexecuteid = ?" + (otherFilter == null ? "" : otherFilter) + " order by " + KEY,
                Collections.singletonList(executeId));
    }

    public DataSet queryData(BizTableRequest request) {
        // Requests built here carry their own SQL and run directly on their route; any other
        // request goes through DIIntegrationUtil.
        if (request instanceof SqlRequest) {
            SqlRequest r = (SqlRequest) request;
            return DB.queryDataSet("DIDataQuery", r.route, r.sql, r.params.toArray());
        }
        return DIIntegrationUtil.getDataSetByRequest(request, "queryData");
    }

    private static String table(String curStep, String extTable, String extTableCp) {
        // Only step1 reads the extension table; any other step, null included, reads the
        // comparison table.
        return "step1".equals(curStep) ? extTable : extTableCp;
    }

    /** A request given as SQL with parameters. */
    static class SqlRequest extends BizTableRequest {
        private static final long serialVersionUID = 1L;
        /**
         * Transient, so the route is not part of the serialized request.
         */
        private final transient DBRoute route;
        private final String sql;
        private final List<Object> params;

        SqlRequest(DBRoute route, String sql, List<Object> params) {
            this.route = route;
            this.sql = sql;
            this.params = params;
        }
    }
}
