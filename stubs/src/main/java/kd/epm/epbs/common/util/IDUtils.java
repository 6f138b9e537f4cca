// Stand-in for the maker's shared library: id checks and conversions.
package kd.epm.epbs.common.util;

public final class IDUtils {

    private IDUtils() {
    }

    public static Long toLong(Object o) {
        return o == null || "".equals(o.toString().trim()) ? null : D.l(o);
    }

    public static long toLong2(Object o) {
        return D.l(o);
    }

    public static boolean isNull(Object id) {
        return id == null || D.l(id) == 0L;
    }

    public static boolean isNotNull(Object id) {
        return !isNull(id);
    }

    public static boolean isEmptyLong(Object id) {
        return isNull(id);
    }

    public static boolean isNotEmptyLong(Object id) {
        return !isNull(id);
    }
}
