// Host stand-in: a per-thread cache (a plain map).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> MAP = ThreadLocal.withInitial(HashMap::new);

    public static void put(String key, Object value) {
        MAP.get().put(key, value);
    }
}
