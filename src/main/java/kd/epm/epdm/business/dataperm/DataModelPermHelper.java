package kd.epm.epdm.business.dataperm;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Data permissions on data models.
 */
public class DataModelPermHelper {

    private DataModelPermHelper() {
    }

    /**
     * Removes, in place, the fields that a hidden-field rule (epdm_dm_fieldperm: datamodel, field) hides.
     */
    public static void filterFields(Long dataModelId, List<Map<String, Object>> fields) {
        if (dataModelId == null || fields == null) {
            return;
        }
        java.util.Set<String> hidden = new java.util.HashSet<>();
        for (DynamicObject rule : QueryServiceHelper.query("epdm_dm_fieldperm", "field",
                new QFilter[] { new QFilter("datamodel", "=", dataModelId) })) {
            hidden.add(rule.getString("field"));
        }
        fields.removeIf(f -> hidden.contains(String.valueOf(f.get("fullnumber"))));
    }
}
