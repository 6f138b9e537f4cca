/*
 * Gives the operation log a code and a localised name for each operation through
 * IOperationTypeInfo.
 */
package kd.epm.epdm.common.enums;

import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Operations of the data center written to the operation log.
 */
public enum OperationTypeEnum implements IOperationTypeInfo {
    /**
     * The name is held as a bridge object, not as text.
     */
    BALANCE_IMPORT_INITPERIOD("balance_import_initperiod", new MultiLangEnumBridge("余额初始化导入", "OperationTypeEnum_0", "epm-epdm-common"));

    private final String code;
    private final MultiLangEnumBridge name;

    OperationTypeEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    @Override
    public String opCode() {
        return code;
    }

    @Override
    public String opName() {
        // Asks the bridge to load the string on every call; nothing is cached here.
        return name.loadKDString();
    }
}
