// Stand-in for the maker's shared library: an app-wide cache with expiry.
package kd.epm.epbs.common.cache.helper;

import java.util.HashMap;
import java.util.Map;

public final class AppCacheServiceHelper {

    private static final Map<String, Object[]> CACHE = new HashMap<>();

    private AppCacheServiceHelper() {
    }

    public static synchronized void put(String key, String value, int ttlSeconds) {
        CACHE.put(key, new Object[] {value, System.currentTimeMillis() + ttlSeconds * 1000L});
    }

    public static synchronized String get(String key) {
        Object[] v = CACHE.get(key);
        if (v == null || (Long) v[1] < System.currentTimeMillis()) {
            CACHE.remove(key);
            return null;
        }
        return (String) v[0];
    }
}
