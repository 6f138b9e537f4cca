/*
 * Sorts the balance field enum into three ordered maps keyed by field key (dimensions, metrics,
 * other fields) and finds a field by key across them.
 */
package kd.epm.epdm.business.check.model.scene;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;

/**
 * The balance model of a check scenario: dimensions, metrics and other fields.
 */
public class BalanceModel implements Serializable {
    private final Map<String, Field> dimFieldMap = new LinkedHashMap<>();
    private final Map<String, Field> mergicFieldMap = new LinkedHashMap<>();
    private final Map<String, Field> itFieldMap = new LinkedHashMap<>();

    public static BalanceModel standard() {
        BalanceModel model = new BalanceModel();
        for (BaseDataFieldEnum e : BaseDataFieldEnum.values()) {
            String name = e.name();
            // The constant's name picks the map: a METRIC_ prefix goes to the metric map, BALANCE_
            // or VOUCHER_ to the dimension map, and anything else to the other map. For example,
            // METRIC_FIELD_FCURPERIOD lands in mergicFieldMap.
            Map<String, Field> map = name.startsWith("METRIC_") ? model.mergicFieldMap
                    : name.startsWith("BALANCE_") || name.startsWith("VOUCHER_") ? model.dimFieldMap : model.itFieldMap;
            // The period field is left out of every map.
            if (e != BaseDataFieldEnum.BALANCE_FIELD_FPERIOD) {
                // putIfAbsent keeps the first constant for a repeated field key, and insertion
                // order follows the enum's declaration order.
                map.putIfAbsent(e.getField(), new Field(e.getField(), e.getContent().getLocaleString()));
            }
        }
        return model;
    }

    public Map<String, Field> getDimFieldMap() {
        return dimFieldMap;
    }

    public Map<String, Field> getMergicFieldMap() {
        return mergicFieldMap;
    }

    public Map<String, Field> getItFieldMap() {
        return itFieldMap;
    }

    public Field getField(String key) {
        Field f = dimFieldMap.get(key);
        if (f == null) {
            f = mergicFieldMap.get(key);
        }
        // Search order is dimensions, then metrics, then others; an unknown key yields null.
        return f == null ? itFieldMap.get(key) : f;
    }
}
