// Stand-in for the maker's shared library: a business model with its dimensions.
package kd.epm.epbs.common.model.bean;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractBizModelBean {

    private final Map<String, IBaseBizModelDim> dims = new LinkedHashMap<>();

    public abstract Long getId();

    public abstract String getNumber();

    public void addBizModelDim(IBaseBizModelDim dim) {
        dims.put(dim.getNumber(), dim);
    }

    public Collection<IBaseBizModelDim> getBizModelDimCollection() {
        return dims.values();
    }

    public Map<String, IBaseBizModelDim> getBizModelDimMap() {
        return dims;
    }

    public IBaseBizModelDim getBizModelDim(String number) {
        return dims.get(number);
    }
}
