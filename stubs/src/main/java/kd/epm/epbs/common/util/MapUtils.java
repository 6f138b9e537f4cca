// Stand-in for the maker's shared library: map checks (those of the platform's collection helpers).
package kd.epm.epbs.common.util;

import kd.bos.util.CollectionUtils;

public final class MapUtils extends CollectionUtils {

    private MapUtils() {
    }
}
