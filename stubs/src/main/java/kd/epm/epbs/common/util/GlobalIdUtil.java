// Stand-in for the maker's shared library: global ids.
package kd.epm.epbs.common.util;

public final class GlobalIdUtil {

    private GlobalIdUtil() {
    }

    public static long genGlobalLongId() {
        return kd.bos.host.Store.newId();
    }
}
