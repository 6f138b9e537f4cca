// Stand-in for the maker's shared library: texts of the operation log.
package kd.epm.epbs.common.util;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public final class OperationMsgUtil {

    private OperationMsgUtil() {
    }

    public static MultiLangEnumBridge getSucStatus() {
        return new MultiLangEnumBridge("操作成功。", "OperationMsgUtil_0", "epm-epbs-common");
    }

    public static MultiLangEnumBridge getDeleteSucWithNumber(String numbers) {
        return new MultiLangEnumBridge("删除成功，编码：%s。", "OperationMsgUtil_1", "epm-epbs-common", numbers);
    }
}
