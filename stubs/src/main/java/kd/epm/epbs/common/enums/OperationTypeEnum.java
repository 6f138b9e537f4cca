// Stand-in for the maker's shared library: common operations of the operation log.
package kd.epm.epbs.common.enums;

import kd.epm.epbs.common.bean.IOperationTypeInfo;

public enum OperationTypeEnum implements IOperationTypeInfo {
    LOOKUP("lookup", new MultiLangEnumBridge("查看", "OperationTypeEnum_0", "epm-epbs-common")),
    COPY("copy", new MultiLangEnumBridge("复制", "OperationTypeEnum_1", "epm-epbs-common")),
    EXPORT("export", new MultiLangEnumBridge("导出", "OperationTypeEnum_2", "epm-epbs-common")),
    DELETE("delete", new MultiLangEnumBridge("删除", "OperationTypeEnum_3", "epm-epbs-common")),
    COLLECTION("collection", new MultiLangEnumBridge("采集", "OperationTypeEnum_4", "epm-epbs-common"));

    private final String code;
    private final MultiLangEnumBridge name;

    OperationTypeEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getNameString() {
        return name.loadKDString();
    }

    @Override
    public String opCode() {
        return code;
    }

    @Override
    public String opName() {
        return getNameString();
    }
}
