/*
 * Exposes the platform string helpers under this package; the class cannot be instantiated.
 */
package kd.epm.epdm.business.di.util;

/** String tests of data integration (those of the platform's string helpers). */
public final class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    private StringUtils() {
    }
}
