// Host stand-in: the in-memory data set (field names and value rows).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.orm.query.QFilter;

public class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public MemDataSet(String[] names, List<Object[]> rows) {
        Field[] f = new Field[names.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = new Field(names[i], DataType.AnyType);
        }
        this.meta = new RowMeta(f);
        this.rows = rows;
    }

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    static String alias(String spec) {
        String[] w = spec.trim().split("(?i)\\s+as\\s+");
        return w[w.length - 1].trim();
    }

    static String source(String spec) {
        return spec.trim().split("(?i)\\s+as\\s+")[0].trim();
    }

    String[] names() {
        return meta.getFieldNames();
    }

    List<Object[]> data() {
        return rows;
    }

    Object value(Object[] row, String field) {
        int i = meta.getFieldIndex(field, false);
        return i < 0 ? null : row[i];
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object[] r = rows.get(cursor++);
        return new Row() {
            @Override
            public Object get(int index) {
                return r[index];
            }

            @Override
            public Object get(String field) {
                return r[meta.getFieldIndex(field)];
            }

            @Override
            public RowMeta getRowMeta() {
                return meta;
            }
        };
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, (MemDataSet) right);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<Object[]> sorted = new ArrayList<>(rows.subList(cursor, rows.size()));
        Comparator<Object[]> c = null;
        for (String f : fields) {
            String[] w = f.trim().split("\\s+");
            Comparator<Object[]> one = (a, b) -> QFilter.cmp(value(a, w[0]), value(b, w[0]));
            if (w.length > 1 && "desc".equalsIgnoreCase(w[1])) {
                one = one.reversed();
            }
            c = c == null ? one : c.thenComparing(one);
        }
        if (c != null) {
            sorted.sort(c);
        }
        return new MemDataSet(meta, sorted);
    }

    @Override
    public DataSet addNullField(String... fields) {
        List<Field> f = new ArrayList<>(Arrays.asList(meta.getFields()));
        for (String n : fields) {
            f.add(new Field(n, DataType.AnyType));
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows.subList(cursor, rows.size())) {
            out.add(Arrays.copyOf(r, f.size()));
        }
        return new MemDataSet(new RowMeta(f.toArray(new Field[0])), out);
    }

    @Override
    public DataSet range(int start, int length) {
        int from = Math.min(rows.size(), cursor + Math.max(0, start));
        return new MemDataSet(meta, new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + length))));
    }

    /**
     * close does nothing in this stub, whereas the platform's DataSet releases its underlying
     * resources when closed.
     */
    @Override
    public void close() {
    }
}
