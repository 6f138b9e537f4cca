// Stand-in for the maker's shared library: a dimension or field of a business model.
package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

public interface IBaseBizModelDim {

    Long getId();

    String getNumber();

    String getNameString();

    MDDimTypeEnum getMdDimType();

    long getDimensionId();

    boolean isMetric();
}
