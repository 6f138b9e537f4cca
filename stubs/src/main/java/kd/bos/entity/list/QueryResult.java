// Host stand-in: the rows a list data provider returns.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {
    private long dataCount;

    public void setCollection(DynamicObjectCollection collection) {
        this.dataCount = collection == null ? 0 : collection.size();
    }

    public long getDataCount() {
        return dataCount;
    }

    public void setDataCount(long dataCount) {
        this.dataCount = dataCount;
    }
}
