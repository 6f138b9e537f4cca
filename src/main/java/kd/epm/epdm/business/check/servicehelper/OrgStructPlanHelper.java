/*
 * Loads org structure plans and builds member queries on a plan's model. A missing or zero plan id
 * gives null, so callers must check the plan before building a query from it.
 */
package kd.epm.epdm.business.check.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.model.orgstruct.QueryMemberDTO;

/**
 * Org structure plans (epml_orgstructplan).
 */
public class OrgStructPlanHelper {
    public static OrgStructPlan getOrgStruct(Long planId) {
        // Zero is treated like null as "no plan", and no query runs.
        if (planId == null || planId == 0L) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("epml_orgstructplan", "id,number,model,apptype",
                new QFilter("id", "=", planId).toArray());
        return row == null ? null : new OrgStructPlan(row.getLong("id"), row.getString("number"),
                row.getLong("model"), row.getString("apptype"));
    }

    /**
     * A member query on the plan's model; the dimension defaults to the push process.
     */
    public static QueryMemberDTO buildQueryMemberDTO(OrgStructPlan plan, String dimNumber, String range, Long periodId) {
        // Only the model id and dimension number go into the query; a null dimension becomes
        // "Process".
        return new QueryMemberDTO(plan.getModelId(), dimNumber == null ? "Process" : dimNumber);
    }
}
