// Host stand-in: an in-memory data set (rows with named fields), read once like a cursor.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    JoinDataSet join(DataSet right);

    DataSet orderBy(String[] fields);

    DataSet addNullField(String... fields);

    DataSet range(int start, int length);

    @Override
    void close();
}
