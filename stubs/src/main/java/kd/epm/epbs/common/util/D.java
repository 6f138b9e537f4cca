// Stand-in for the maker's shared library: lenient value conversions.
package kd.epm.epbs.common.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;

public final class D {

    private D() {
    }

    public static String s(Object o) {
        return o == null ? null : o.toString();
    }

    public static long l(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        if (o instanceof DynamicObject) {
            return l(((DynamicObject) o).getPkValue());
        }
        String t = o == null ? "" : o.toString().trim();
        if (t.isEmpty()) {
            return 0L;
        }
        try {
            return new BigDecimal(t).longValue();
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static int i(Object o) {
        return (int) l(o);
    }

    public static boolean x(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).intValue() != 0;
        }
        String t = o == null ? "" : o.toString().trim();
        return "1".equals(t) || "true".equalsIgnoreCase(t);
    }

    public static String t(Object o) {
        if (o instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) o);
        }
        return o == null ? "" : o.toString();
    }
}
