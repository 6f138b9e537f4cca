// Host stand-in: one row of a data set.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public interface Row {
    Object get(int index);

    Object get(String field);

    RowMeta getRowMeta();

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    default String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    default Long getLong(String field) {
        return (Long) DynamicSimpleProperty.convert(Long.class, get(field));
    }

    default Long getLong(int index) {
        return (Long) DynamicSimpleProperty.convert(Long.class, get(index));
    }

    default Integer getInteger(String field) {
        return (Integer) DynamicSimpleProperty.convert(Integer.class, get(field));
    }

    default Integer getInteger(int index) {
        return (Integer) DynamicSimpleProperty.convert(Integer.class, get(index));
    }

    default BigDecimal getBigDecimal(String field) {
        return (BigDecimal) DynamicSimpleProperty.convert(BigDecimal.class, get(field));
    }

    default BigDecimal getBigDecimal(int index) {
        return (BigDecimal) DynamicSimpleProperty.convert(BigDecimal.class, get(index));
    }

    default Boolean getBoolean(String field) {
        return (Boolean) DynamicSimpleProperty.convert(Boolean.class, get(field));
    }

    default Date getDate(String field) {
        return (Date) DynamicSimpleProperty.convert(Date.class, get(field));
    }
}
