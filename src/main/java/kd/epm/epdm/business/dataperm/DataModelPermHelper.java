package kd.epm.epdm.business.dataperm;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.service.BizDataPermService;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epdm.business.dataperm.context.EpdmBizTreeListPermContext;
import kd.epm.epdm.common.util.CatalogUtil;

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
        List<String> hidden = BillListServicePermHelper.noPermFields(dataModelId);
        fields.removeIf(f -> hidden.contains(String.valueOf(f.get("fullnumber"))));
    }

    /**
     * The data-permission filter on the records of the entity from the EPDM rows of the permission page
     * (epbs_dataperm): the models granted to the user and, on a catalog tree list (catalogIds given), the models of
     * the catalogs granted (iscx_catalog) and below; null when no row names either.
     */
    public static QFilter getDataModelListPermQFilter(Collection<Long> catalogIds, String entityId) {
        String app = AppTypeEnum.EPDM.getAppNum();
        Set<Long> ids = BizDataPermService.INSTANCE.getPermMembers(app, null, entityId, DataPermTypeEnum.READ_WRITE);
        Set<Long> catalogs = catalogIds == null ? null
                : BizDataPermService.INSTANCE.getPermMembers(app, null, "iscx_catalog", DataPermTypeEnum.READ_WRITE);
        if (ids == null && catalogs == null) {
            return null;
        }
        QFilter filter = new QFilter("id", "in", ids == null ? Collections.emptySet() : ids);
        if (catalogs != null) {
            QueryServiceHelper.query("iscx_catalog", "long_number", new QFilter[] { new QFilter("id", "in", catalogs) })
                    .forEach(c -> filter.or(CatalogUtil.subtreeFilter("catalog.long_number", c.getString("long_number"))));
        }
        return filter;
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
