/*
 * Fetches the rows of a query scheme's data model and serves them to a result list on the form.
 * queryRows has two sources: for a combo model that is not deployed, the rows from
 * DataQueryIMUtils; otherwise a select on the model's table through the epm.dw route, with filters
 * applied in memory by passes. showResultUseQryParam stores the scheme id and limit in the result
 * view's page cache and installs ResultProvider once. The provider, the label map and the row
 * lookup all reread that cache and rerun queryRows, so each call queries afresh, and both cache
 * entries must be set before any of them runs.
 */
package kd.epm.epdm.business.analytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.integratedmode.DataQueryIMUtils;
import kd.epm.epdm.common.enums.form.EpdmAnalysisEnum;

/** Rows of a query analysis and the result view that shows them. */
public final class QueryResultHelper {

    private static final DBRoute DW = new DBRoute("epm.dw");

    private QueryResultHelper() {
    }

    /** Rows (column -> value) of the scheme's model that pass the filters, at most limit. */
    public static List<Map<String, Object>> queryRows(DynamicObject analysis, List<QFilter> filters, int limit) {
        // Both branches depend on the model's integrated-mode state: an undeployed combo model is
        // read through DataQueryIMUtils, every other model straight from its table.
        long modelId = analysis.getLong(EpdmAnalysisEnum.model_id.s());
        List<Map<String, Object>> rows = new ArrayList<>();
        if (IntegratedModeUtils.isCombo(modelId) && !IntegratedModeUtils.isDeploy(modelId)) {
            // Filtering comes before limit, so up to limit passing rows are returned; each row is
            // copied into a LinkedHashMap that keeps the source map's key order.
            DataQueryIMUtils.query(analysis).stream().filter(r -> passes(r, filters)).limit(limit)
                    .forEach(r -> rows.add(new LinkedHashMap<>(r)));
            return rows;
        }
        // A model that cannot be loaded, or whose table does not exist, yields an empty list
        // rather than an error.
        DynamicObject dm = BusinessDataServiceHelper.loadSingle("epdm_dm", new QFilter("id", "=", modelId).toArray());
        if (dm == null) {
            return rows;
        }
        // A combo model's table name is derived from its number by IntegratedModeUtils; otherwise
        // the number itself is the table name.
        String table = IntegratedModeUtils.isCombo(modelId) ? IntegratedModeUtils.getTableName(dm.getString("number"))
                : dm.getString("number");
        if (!IntegratedModeUtils.tableExists(table)) {
            return rows;
        }
        // Without filters the SQL limit caps the rows. With filters any row may fail, so the SQL
        // limit is Integer.MAX_VALUE and the loop stops once limit rows have passed. Example: with
        // limit 1 and a filter that only the second row meets, the first row is read and dropped,
        // the second is kept, and the loop ends.
        boolean all = filters == null || filters.isEmpty();
        return DB.query(DW, "select * from " + table + " limit ?", new Object[] {all ? limit : Integer.MAX_VALUE}, rs -> {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next() && rows.size() < limit) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= n; i++) {
                    // Column labels are lowercased so row keys match lower-case field names such
                    // as fbatchno used by filters and column lists.
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                if (passes(row, filters)) {
                    rows.add(row);
                }
            }
            return rows;
        });
    }

    /** The row (column -> value) passes every filter. */
    private static boolean passes(Map<String, Object> row, List<QFilter> filters) {
        // A null or empty filter list lets every row through.
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        // Each row is copied into a throwaway DynamicObject of type epdm_analysis_result so that
        // QFilter.testAll can evaluate the filters on it; the row passes only if all of them hold.
        DynamicObject dy = new DynamicObject(new DynamicObjectType("epdm_analysis_result"));
        row.forEach(dy::set);
        return QFilter.testAll(dy, null, null, filters.toArray(new QFilter[0]));
    }

    /**
     * KEY_ANALYSIS and KEY_LIMIT hold the shown scheme id and row limit as text in the result
     * view's page cache; RESULT_LIST is both the list control's key and a cache flag marking that
     * the provider listener was added.
     */
    private static final String KEY_ANALYSIS = "resultAnalysisId";
    private static final String KEY_LIMIT = "resultLimit";
    private static final String RESULT_LIST = "billlistap";

    /** Shows the rows of the scheme (id 0: the page's temporary scheme), at most limit, in the result list. */
    public static void showResultUseQryParam(AbstractFormPlugin plugin, IFormView view,
            int limit, boolean refresh, long analysisId) {
        IFormView resultView = getResultView(plugin);
        BillList list = resultView.getControl(RESULT_LIST);
        if (list == null) {
            return;
        }
        // The id and limit are stored before any refresh because ResultProvider reads them from
        // the cache when the list loads its data.
        resultView.getPageCache().put(KEY_ANALYSIS, String.valueOf(analysisId));
        resultView.getPageCache().put(KEY_LIMIT, String.valueOf(limit));
        // The flag stops the listener from being added again on later calls for the same view, so
        // one provider serves the page.
        if (resultView.getPageCache().get(RESULT_LIST) == null) {
            resultView.getPageCache().put(RESULT_LIST, "1");
            list.addCreateListDataProviderListener(e -> e.setListDataProvider(new ResultProvider(resultView)));
        }
        list.setEntityId(EpdmAnalysisEnum.getFormId());
        list.clearSelection();
        // Without refresh, the new id and limit apply at the list's next load.
        if (refresh) {
            list.refresh();
        }
    }

    /** The view holding the result list. */
    public static IFormView getResultView(AbstractFormPlugin plugin) {
        return plugin.getView();
    }

    /** Column label -> column of the shown scheme's model (a column without label stands for itself). */
    public static Map<String, String> getLabelToFieldMap(IFormView view) {
        // Only the first row's keys are used, since the loop breaks after it, so no rows give an
        // empty map; putIfAbsent keeps the first column when two share a label. Example: labels
        // {fbatchno=Batch} and first-row keys [fcollecttask, fbatchno] give
        // {fcollecttask=fcollecttask, Batch=fbatchno}.
        Map<String, String> map = new LinkedHashMap<>();
        DynamicObject analysis = shownAnalysis(view);
        if (analysis == null) {
            return map;
        }
        Map<String, String> labels = DataModelServiceHelper.get()
                .getLabelMappingById(analysis.getLong(EpdmAnalysisEnum.model_id.s()));
        for (Map<String, Object> row : shownRows(view)) {
            for (String col : row.keySet()) {
                String label = labels.get(col);
                map.putIfAbsent(label == null || label.isEmpty() ? col : label, col);
            }
            break;
        }
        return map;
    }

    /** Column label -> value of the shown row at the index; null when there is no such row. */
    public static Map<String, Object> getDataByRowIndex(IFormView view, int index) {
        // The index is zero-based over the rows queryRows returns now; getLabelToFieldMap below
        // runs the query again to build the keys.
        List<Map<String, Object>> rows = shownRows(view);
        if (index < 0 || index >= rows.size()) {
            return null;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        getLabelToFieldMap(view).forEach((label, col) -> data.put(label, rows.get(index).get(col)));
        return data;
    }

    private static DynamicObject shownAnalysis(IFormView view) {
        String id = view.getPageCache().get(KEY_ANALYSIS);
        return id == null ? null : QueryDesignerControlHelper.getAnalysisDy(Long.parseLong(id), view.getPageId());
    }

    private static List<Map<String, Object>> shownRows(IFormView view) {
        DynamicObject analysis = shownAnalysis(view);
        String limit = view.getPageCache().get(KEY_LIMIT);
        // Filters come from the page cache through QueryDesignerControlHelper.getListQFilters, and
        // the cached limit must be present whenever a scheme id is.
        return analysis == null ? new ArrayList<>() : queryRows(analysis,
                QueryDesignerControlHelper.getListQFilters(view.getPageCache()), Integer.parseInt(limit));
    }

    /** Data of the result list: the shown scheme's rows, keyed "id" by their position from 1. */
    private static class ResultProvider extends ListDataProvider {
        private final IFormView view;

        ResultProvider(IFormView view) {
            this.view = view;
        }

        /**
         * Paging is done in memory: all rows up to the scheme's limit are fetched, and only
         * positions start to start+limit-1 are converted. The id is the position from 1, so start
         * 20 gives ids 21 onward; a row column named id would overwrite it, because the columns
         * are set afterwards.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectType type =
                    new DynamicObjectType("epdm_analysis_result");
            DynamicObjectCollection data = new DynamicObjectCollection(type, null);
            List<Map<String, Object>> rows = shownRows(view);
            for (int i = start; i < rows.size() && i < start + limit; i++) {
                DynamicObject row = new DynamicObject(type);
                row.set("id", i + 1L);
                rows.get(i).forEach(row::set);
                data.add(row);
            }
            return data;
        }
    }
}
