/*
 * Turns a generic table request into parameterized SQL on the request's route, or into an empty
 * data set when the table is absent.
 */
package kd.epm.epdm.business.di.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizTableRequest;

/** Data sets of table requests (selects with aliases, simple filters) on their route. */
public final class DIIntegrationUtil {

    private DIIntegrationUtil() {
    }

    /** The request's rows; none (with the selected columns) when its table does not exist. */
    public static DataSet getDataSetByRequest(BizTableRequest request, String tag) {
        DBRoute route = new DBRoute(request.getDbRout());
        List<String> cols = new ArrayList<>();
        for (BizDataModelRequest.SelectField f : request.getSelects()) {
            cols.add(f.getField() + " as " + f.getAlias());
        }
        // A missing table yields an empty in-memory set with the aliases as columns, so callers
        // read the same column names either way.
        if (!DB.exitsTable(route, request.getTable())) {
            return new MemDataSet(request.getSelects().stream().map(BizDataModelRequest.SelectField::getAlias)
                    .toArray(String[]::new), new ArrayList<>());
        }
        // where 1=1 lets every filter be appended uniformly as and ... Each filter becomes
        // property, operator and a placeholder, so fid = 5 adds and fid = ? with 5 as its
        // parameter.
        StringBuilder sql = new StringBuilder("select ").append(String.join(",", cols)).append(" from ")
                .append(request.getTable()).append(" where 1=1");
        List<Object> params = new ArrayList<>();
        for (QFilter f : request.getFilters()) {
            sql.append(" and ").append(f.getProperty()).append(' ').append(f.getCP()).append(" ?");
            params.add(f.getValue());
        }
        return DB.queryDataSet(tag, route, sql.toString(), params.toArray());
    }
}
