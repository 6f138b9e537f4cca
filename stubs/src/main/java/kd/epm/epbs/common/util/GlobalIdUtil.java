// Stand-in for the maker's shared library: global ids.
package kd.epm.epbs.common.util;

import kd.bos.host.Store;

public final class GlobalIdUtil {

    private GlobalIdUtil() {
    }

    public static long genGlobalLongId() {
        return Store.newId();
    }
}
