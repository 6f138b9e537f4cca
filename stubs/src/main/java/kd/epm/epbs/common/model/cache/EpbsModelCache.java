// Stand-in for the maker's shared library: a model with its business models and dimensions, read from the store.
package kd.epm.epbs.common.model.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.model.bean.BaseDimensionBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.ModelBean;

public class EpbsModelCache {

    private final ModelBean model;
    private final Map<Long, BizModelBean> bizModels = new LinkedHashMap<>();
    private final Map<String, BaseDimensionBean> dimensions = new LinkedHashMap<>();

    public EpbsModelCache(DynamicObject modelRow) {
        this.model = new ModelBean(modelRow);
        for (DynamicObject dim : Store.query("epm_dimension", new QFilter("model", "=", model.getId()))) {
            BaseDimensionBean bean = new BaseDimensionBean(dim);
            dimensions.put(bean.getNumber(), bean);
        }
        for (String entity : new String[] {"emr_bizmodel", "eb_businessmodel"}) {
            List<DynamicObject> rows = Metadata.form(entity) == null ? Collections.<DynamicObject>emptyList()
                    : Store.query(entity, new QFilter("model", "=", model.getId()));
            for (DynamicObject row : rows) {
                BizModelBean bean = new BizModelBean(row);
                dimensions.values().forEach(bean::addBizModelDim);
                bizModels.put(bean.getId(), bean);
            }
        }
    }

    public ModelBean getModel() {
        return model;
    }

    public BizModelBean getBizModelById(Long id) {
        return bizModels.get(id);
    }

    public BizModelBean getBizModelByNum(String number) {
        for (BizModelBean b : bizModels.values()) {
            if (b.getNumber().equals(number)) {
                return b;
            }
        }
        return null;
    }

    public BaseDimensionBean getDimension(String number) {
        return dimensions.get(number);
    }
}
