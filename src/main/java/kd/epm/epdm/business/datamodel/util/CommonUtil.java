/*
 * Static converters between the resource editor's detail lists and lookup maps.
 */
package kd.epm.epdm.business.datamodel.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.epbs.common.util.D;

/**
 * Conversions of the resource editor's detail lists.
 */
public class CommonUtil {

    /**
     * @return the maps of the list keyed by their keyField value; empty for a null or non-list input
     */
    public static Map<String, Object> convertToMap(Object listOfMaps, String keyField) {
        // Non-list input, and elements that are not maps, leave the map empty or unchanged.
        Map<String, Object> map = new HashMap<>();
        if (listOfMaps instanceof List) {
            for (Object one : (List<?>) listOfMaps) {
                if (one instanceof Map) {
                    // When two entries share a key value, the later one replaces the earlier.
                    map.put(D.s(((Map<?, ?>) one).get(keyField)), one);
                }
            }
        }
        return map;
    }

    /**
     * Puts true only when D.x accepts the value. Otherwise the key stays absent rather than being
     * set to false.
     */
    public static void putIfValueIsTrue(Object value, Map<String, Object> map, String key) {
        if (D.x(value)) {
            map.put(key, true);
        }
    }

    /**
     * @return the tree rows grouped by pid, each with field and seq (the 1-based grid row)
     */
    public static Map<Long, List<Map<String, Object>>> coverToMapWithSeq(DynamicObjectCollection treeRows) {
        // seq is the position in the whole collection, not within the group. For example, rows [A
        // pid 0, B pid 1, C pid 0] give pid 0 → A seq 1, C seq 3, and pid 1 → B seq 2.
        Map<Long, List<Map<String, Object>>> struct = new HashMap<>();
        for (int i = 0; i < treeRows.size(); i++) {
            DynamicObject row = treeRows.get(i);
            Map<String, Object> map = new HashMap<>(4);
            map.put("field", row.getString("field"));
            map.put("seq", i + 1);
            struct.computeIfAbsent(row.getLong("pid"), k -> new ArrayList<>()).add(map);
        }
        return struct;
    }
}
