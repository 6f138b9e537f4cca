// Host stand-in: a join of two data sets under construction (on, select, finish).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class JoinDataSet {
    private final MemDataSet left;
    private final MemDataSet right;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(MemDataSet left, MemDataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    /** The joined rows ("field as alias" in the select lists; all fields when none selected). */
    public DataSet finish() {
        String[] lf = leftFields == null ? left.names() : leftFields;
        String[] rf = rightFields == null ? right.names() : rightFields;
        List<String> names = new ArrayList<>();
        for (String f : lf) {
            names.add(MemDataSet.alias(f));
        }
        for (String f : rf) {
            names.add(MemDataSet.alias(f));
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] l : left.data()) {
            for (Object[] r : right.data()) {
                boolean ok = true;
                for (String[] o : on) {
                    ok &= QFilter.cmp(left.value(l, o[0]), right.value(r, o[1])) == 0 && left.value(l, o[0]) != null;
                }
                if (ok) {
                    rows.add(row(lf, l, rf, r));
                }
            }
        }
        return new MemDataSet(names.toArray(new String[0]), rows);
    }

    private Object[] row(String[] lf, Object[] l, String[] rf, Object[] r) {
        Object[] out = new Object[lf.length + rf.length];
        for (int i = 0; i < lf.length; i++) {
            out[i] = left.value(l, MemDataSet.source(lf[i]));
        }
        for (int i = 0; i < rf.length; i++) {
            out[lf.length + i] = r == null ? null : right.value(r, MemDataSet.source(rf[i]));
        }
        return out;
    }
}
