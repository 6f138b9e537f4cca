// Stand-in for the maker's shared library: how a business-model field is stored.
package kd.epm.epbs.common.enums.model;

public enum BizModelStorageTypeEnum {
    STORAGE, DYNAMIC_CALC
}
