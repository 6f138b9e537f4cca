// Stand-in for the maker's shared library: a dimension of a model (epm_dimension row).
package kd.epm.epbs.common.model.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

public class BaseDimensionBean implements IBaseBizModelDim {

    private final Long id;
    private final String number;
    private final String name;
    private final String mdDimType;

    public BaseDimensionBean(DynamicObject row) {
        this.id = row.getLong("id");
        this.number = row.getString("number");
        this.name = row.getString("name");
        this.mdDimType = row.getString("mddimtype");
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getNameString() {
        return name;
    }

    @Override
    public MDDimTypeEnum getMdDimType() {
        for (MDDimTypeEnum e : MDDimTypeEnum.values()) {
            if (e.getType().equals(mdDimType) || e.name().equalsIgnoreCase(mdDimType)) {
                return e;
            }
        }
        return MDDimTypeEnum.NORMAL;
    }

    @Override
    public long getDimensionId() {
        return id;
    }

    @Override
    public boolean isMetric() {
        return getMdDimType() == MDDimTypeEnum.MEASURE;
    }
}
