// Stand-in for the maker's shared library: a plain (non-dimension) field of a business model (text, optional, stored).
package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

public class BizModelFieldBean implements IBaseBizModelDim {

    private final Long id;
    private final String number;
    private final String name;

    public BizModelFieldBean(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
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
        return MDDimTypeEnum.EXDEND;
    }

    @Override
    public long getDimensionId() {
        return 0L;
    }

    @Override
    public boolean isMetric() {
        return false;
    }

    public BizModelErDataTypeEnum getDataType() {
        return BizModelErDataTypeEnum.STRING;
    }

    public int getFieldSize() {
        return 0;
    }

    public boolean getMustInput() {
        return false;
    }

    public BizModelStorageTypeEnum getBizModelStorageType() {
        return BizModelStorageTypeEnum.STORAGE;
    }
}
