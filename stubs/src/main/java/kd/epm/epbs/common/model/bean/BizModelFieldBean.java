// Stand-in for the maker's shared library: a plain (non-dimension) field of a business model, with the settings it is given.
package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

public class BizModelFieldBean implements IBaseBizModelDim {

    private final Long id;
    private final String number;
    private final String name;
    private final BizModelErDataTypeEnum dataType;
    private final int fieldSize;
    private final boolean metric;
    private final boolean mustInput;
    private final BizModelStorageTypeEnum storageType;

    public BizModelFieldBean(Long id, String number, String name, BizModelErDataTypeEnum dataType, int fieldSize,
            boolean metric, boolean mustInput, BizModelStorageTypeEnum storageType) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.dataType = dataType;
        this.fieldSize = fieldSize;
        this.metric = metric;
        this.mustInput = mustInput;
        this.storageType = storageType;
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
        return metric;
    }

    public BizModelErDataTypeEnum getDataType() {
        return dataType;
    }

    public int getFieldSize() {
        return fieldSize;
    }

    public boolean getMustInput() {
        return mustInput;
    }

    public BizModelStorageTypeEnum getBizModelStorageType() {
        return storageType;
    }
}
