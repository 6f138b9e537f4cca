// Stand-in for the maker's shared library: collection checks (those of the platform's collection helpers).
package kd.epm.epbs.common.util;

public final class CollectionUtils extends kd.bos.util.CollectionUtils {

    private CollectionUtils() {
    }
}
