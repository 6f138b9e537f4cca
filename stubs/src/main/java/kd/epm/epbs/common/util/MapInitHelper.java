// Stand-in for the maker's shared library: map literals.
package kd.epm.epbs.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapInitHelper {

    private MapInitHelper() {
    }

    public static Map<String, Object> ofMap(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
        }
        return map;
    }
}
