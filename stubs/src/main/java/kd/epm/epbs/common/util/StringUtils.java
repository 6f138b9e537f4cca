// Stand-in for the maker's shared library: string checks (those of the platform's string helpers).
package kd.epm.epbs.common.util;

public final class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    private StringUtils() {
    }
}
