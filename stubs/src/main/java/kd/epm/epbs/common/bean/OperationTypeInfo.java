// Stand-in for the maker's shared library: an operation given by key and translatable name.
package kd.epm.epbs.common.bean;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public class OperationTypeInfo implements IOperationTypeInfo {

    private final String code;
    private final MultiLangEnumBridge name;

    public OperationTypeInfo(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    @Override
    public String opCode() {
        return code;
    }

    @Override
    public String opName() {
        return name == null ? code : name.loadKDString();
    }
}
