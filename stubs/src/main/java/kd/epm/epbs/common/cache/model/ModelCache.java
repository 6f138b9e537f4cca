// Stand-in for the maker's shared library: the model cache of the business-model layer.
package kd.epm.epbs.common.cache.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

public class ModelCache extends EpbsModelCache {

    public ModelCache(DynamicObject modelRow) {
        super(modelRow);
    }
}
