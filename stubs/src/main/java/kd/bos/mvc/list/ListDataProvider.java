// Host stand-in: the data provider of a list.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private QueryBuilder queryBuilder;
    private List<QFilter> qFilters = new ArrayList<>();
    private String entityId;
    private int realCount;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /** The stored rows of the list's entity that meet the filters. */
    public DynamicObjectCollection getData(int start, int limit) {
        QFilter[] filters = queryBuilder != null && queryBuilder.getFilters() != null ? queryBuilder.getFilters()
                : qFilters.toArray(new QFilter[0]);
        // The platform's provider pages its query in the database; here every matching row comes
        // back first, the start/limit page is cut in memory, and realCount holds the full match
        // count.
        List<DynamicObject> rows = Store.query(entityId, filters);
        DynamicObjectCollection data = new DynamicObjectCollection(Metadata.entityType(entityId), null);
        for (int i = start; i < rows.size() && i < start + limit; i++) {
            data.add(rows.get(i));
        }
        realCount = rows.size();
        return data;
    }

    public int getRealCount() {
        return realCount;
    }

    public QueryResult getQueryResult() {
        QueryResult result = new QueryResult();
        result.setCollection(getData(0, Integer.MAX_VALUE));
        return result;
    }
}
