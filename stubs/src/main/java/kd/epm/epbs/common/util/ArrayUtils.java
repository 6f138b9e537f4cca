// Stand-in for the maker's shared library: array checks.
package kd.epm.epbs.common.util;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean isNotEmpty(Object[] a) {
        return a != null && a.length > 0;
    }
}
