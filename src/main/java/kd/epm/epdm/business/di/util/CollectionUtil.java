/*
 * Treats a null collection the same as an empty one.
 */
package kd.epm.epdm.business.di.util;

import java.util.Collection;

/** Collection tests of data integration. */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
