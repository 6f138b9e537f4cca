package kd.epm.epdm.business.dataperm;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.util.D;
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
     * The data-permission filter on the records of the entity: the members granted in the EPDM permission rows
     * (epbs_dataperm), or null when no row names the entity.
     */
    public static QFilter getDataModelListPermQFilter(java.util.Collection<Long> catalogIds, String entityId) {
        java.util.Set<Long> ids = new java.util.HashSet<>();
        for (DynamicObject cell : QueryServiceHelper.query("epbs_dataperm", "memberid", new QFilter[] {
                new QFilter("app", "=", AppTypeEnum.EPDM.getAppNum()), new QFilter("entitynumber", "=", entityId) })) {
            ids.add(D.l(cell.get("memberid")));
        }
        return ids.isEmpty() ? null : new QFilter("id", "in", ids);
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
