// Host stand-in: a scalar property of a dynamic entity type (converts values to its type).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    private Object defaultValue;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType);
        this.defaultValue = defaultValue;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue instanceof LocaleString ? new LocaleString(((LocaleString) defaultValue).getLocaleValue()) : defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public Object convert(Object v) {
        return convert(propertyType, v);
    }

    /** Converts a value to the given scalar class; values that don't fit stay as they are. */
    public static Object convert(Class<?> t, Object v) {
        if (v == null || t == null || t == Object.class || t.isInstance(v)) {
            return v;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        try {
            String s = v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : String.valueOf(v).trim();
            if (t == String.class) {
                return v instanceof ILocaleString ? s : (v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v));
            }
            if (ILocaleString.class.isAssignableFrom(t)) {
                return new LocaleString(s);
            }
            if (t == Long.class || t == long.class) {
                return v instanceof Number ? ((Number) v).longValue() : s.isEmpty() ? 0L : new BigDecimal(s).longValue();
            }
            if (t == Integer.class || t == int.class) {
                return v instanceof Number ? ((Number) v).intValue() : s.isEmpty() ? 0 : new BigDecimal(s).intValue();
            }
            if (t == BigDecimal.class) {
                return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
            }
            if (t == Boolean.class || t == boolean.class) {
                return v instanceof Number ? ((Number) v).intValue() != 0 : "true".equalsIgnoreCase(s) || "1".equals(s);
            }
            if (Date.class.isAssignableFrom(t)) {
                if (v instanceof Number) {
                    return new Date(((Number) v).longValue());
                }
                if (s.isEmpty()) {
                    return null;
                }
                return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            }
        } catch (NumberFormatException | ParseException e) {
            return v;
        }
        return v;
    }
}
