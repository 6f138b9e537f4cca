// Stand-in for the maker's shared library: long parsing.
package kd.epm.epbs.common.util;

public final class LongUtil {

    private LongUtil() {
    }

    public static boolean isvalidLong(String s) {
        return toLong(s) != 0L;
    }

    public static Long toLong(Object o) {
        return D.l(o);
    }
}
