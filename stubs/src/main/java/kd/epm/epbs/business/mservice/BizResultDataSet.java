// Stand-in for the maker's shared library: the rows of a data set under new field types (numbers become decimals).
package kd.epm.epbs.business.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class BizResultDataSet extends MemDataSet {

    public BizResultDataSet(DataSet source, RowMeta meta) {
        super(meta, rows(source, meta));
    }

    private static List<Object[]> rows(DataSet source, RowMeta meta) {
        List<Object[]> rows = new ArrayList<>();
        try (DataSet ds = source) {
            for (Row row : ds) {
                Object[] values = new Object[meta.getFieldCount()];
                for (int i = 0; i < values.length; i++) {
                    Object v = row.get(i);
                    values[i] = v instanceof Number && meta.getField(i).getDataType() == DataType.BigDecimalType
                            ? new BigDecimal(v.toString()) : v;
                }
                rows.add(values);
            }
        }
        return rows;
    }
}
