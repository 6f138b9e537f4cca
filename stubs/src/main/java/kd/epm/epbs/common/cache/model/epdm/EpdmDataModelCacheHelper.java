// Stand-in for the maker's shared library: the data-model catalogs (answered from the store each time).
package kd.epm.epbs.common.cache.model.epdm;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.epdm.CataLogPresetEnum;

public final class EpdmDataModelCacheHelper {

    private final Map<Long, EpdmDataModelCateBean> cateMap = new LinkedHashMap<>();

    private EpdmDataModelCacheHelper() {
        for (DynamicObject row : Store.query("iscx_catalog", getIscCategoryCommonQFilter())) {
            cateMap.put(row.getLong("id"), new EpdmDataModelCateBean(row.getLong("id"), row.getString("name")));
        }
    }

    public static EpdmDataModelCacheHelper get() {
        return new EpdmDataModelCacheHelper();
    }

    /** Nothing is kept between calls, so there is nothing to drop. */
    public static void invalidateModelKeyById() {
    }

    public Map<Long, EpdmDataModelCateBean> getDataModelCateMap() {
        return cateMap;
    }

    /** The catalogs users see (the reserved ones left out). */
    public static QFilter getIscCategoryCommonQFilter() {
        return CataLogPresetEnum.hideCatalogFilter();
    }
}
