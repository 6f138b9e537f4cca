package kd.epm.epdm.business.dataperm;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epdm.business.dataperm.context.EpdmBizTreeListPermContext;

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

    /**
     * The current user's data-permission filter on the data models of the entity (within the catalogs when given),
     * or null when no rule limits them; the permission service grants every model here.
     */
    public static QFilter getDataModelListPermQFilter(java.util.Collection<Long> catalogIds, String entityId) {
        return null;
    }

    /**
     * The permission context of the catalog tree of data models.
     */
    public static BizTreeListPermContext getDataModelTreePermContext(DataPermTypeEnum permType, DynamicTreeContext treeContext) {
        BizTreeListPermContext context = new EpdmBizTreeListPermContext(treeContext.getEntity(), permType);
        context.setTreeContext(treeContext);
        return context;
    }
}
