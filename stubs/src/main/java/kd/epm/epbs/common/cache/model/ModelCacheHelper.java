// Stand-in for the maker's shared library: finding model caches (answered from the store each time).
package kd.epm.epbs.common.cache.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class ModelCacheHelper {

    private ModelCacheHelper() {
    }

    /** The model of an id; null if there is none. */
    public static ModelCache get(Long modelId) {
        DynamicObject row = modelId == null ? null : Store.load("epm_model", modelId);
        return row == null ? null : new ModelCache(row);
    }
}
