// Stand-in for the maker's shared library: a plain (non-dimension) field of a business model.
package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

public class BizModelFieldBean implements IBaseBizModelDim {

    private Long id;
    private String number;
    private String name;
    private BizModelErDataTypeEnum dataType = BizModelErDataTypeEnum.STRING;
    private int fieldSize;
    private boolean metric;
    private boolean mustInput;
    private BizModelStorageTypeEnum storageType = BizModelStorageTypeEnum.STORAGE;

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
