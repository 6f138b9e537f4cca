/*
 * Builds once, at class load, a read-only table from preset target data-model ids to the fixed
 * field defaults that a save appends.
 */
package kd.epm.epdm.common.constant;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;

/**
 * Constants of ETL tasks.
 */
public class EPDMETLTaskConstant {

    /**
     * Preset target data model id -> fixed mapping (target field -> default value) that every save appends.
     */
    public static final Map<Long, Map<String, Object>> PRESET_DM_FIX_MAPPING;

    static {
        // Voucher, balance and cash-flow share this one map. Insertion order is kept, so the
        // appended fields come out in the order put here.
        Map<String, Object> collect = new LinkedHashMap<>(8);
        collect.put("fcollecttask", "");
        collect.put("fbatchno", "0");
        collect.put("fsourcesystem", "");
        // The BCM map copies the three shared defaults before adding fssid, so fssid never reaches
        // the shared map.
        Map<String, Object> bcm = new LinkedHashMap<>(collect);
        bcm.put("fssid", "");
        Map<Long, Map<String, Object>> map = new HashMap<>(8);
        map.put(DataModelPresetEnum.T_EPM_VOUCHER.getId(), Collections.unmodifiableMap(collect));
        map.put(DataModelPresetEnum.T_EPM_BALANCE.getId(), Collections.unmodifiableMap(collect));
        map.put(DataModelPresetEnum.T_EPM_CASHFLOW.getId(), Collections.unmodifiableMap(collect));
        map.put(DataModelPresetEnum.T_BCM_MDDATA.getId(), Collections.unmodifiableMap(bcm));
        // Both levels are wrapped unmodifiable, so callers cannot alter the defaults. A model id
        // that is not listed gives null from get.
        PRESET_DM_FIX_MAPPING = Collections.unmodifiableMap(map);
    }

    private EPDMETLTaskConstant() {
    }
}
