/*
 * Rewrites org numbers in report rows as "number name", using the members of the given org
 * structure plan.
 */
package kd.epm.epdm.business.check.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.epm.epml.check.reportform.colmn.CheckCreateColumnParam;
import kd.sdk.epm.epml.check.reportform.colmn.Column;

/**
 * Display names for the org member numbers shown by the check reports.
 */
public class CheckF7Util {
    private static final List<String> ORG_FIELDS = Arrays.asList("fentity", "flcp", "belongorg");

    public static void dealRefShowNameMulti(Long scenarioId, Long orgStructPlanId, CheckCreateColumnParam param, DynamicObjectCollection rows) {
        Map<String, String> names = new HashMap<>();
        // All members of the plan are loaded once into a number-to-name map before the rows are
        // walked.
        QueryServiceHelper.query("epml_orgstructmember", "number,name", new QFilter("orgstructplan", "=", orgStructPlanId).toArray())
                .forEach(m -> names.put(m.getString("number"), m.getString("name")));
        for (Column column : param.getColumns().values()) {
            // Only columns whose field key is fentity, flcp or belongorg are org columns; the
            // others stay as they are.
            if (!ORG_FIELDS.contains(column.getFieldKey())) {
                continue;
            }
            String key = column.getPropertyKey();
            for (DynamicObject row : rows) {
                Object v = row.get(key);
                if (v != null && names.containsKey(v.toString())) {
                    // The cell is changed in place under the column's property key, for example
                    // "1001" becomes "1001 Head office". Numbers with no member keep their value.
                    row.set(key, v + " " + names.get(v.toString()));
                }
            }
        }
    }
}
