// Stand-in for the maker's shared library: writes one operation-log line (app, entity, operation, description).
package kd.epm.epbs.common.util;

import kd.bos.host.Out;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public final class OperationLogUtil {

    private OperationLogUtil() {
    }

    public static void writeLog(String entity, IOperationTypeInfo op, MultiLangEnumBridge desc) {
        writeLog(null, entity, op, desc);
    }

    public static void writeLog(String appId, String entity, IOperationTypeInfo op, MultiLangEnumBridge desc) {
        writeLog(appId, entity, op, desc == null ? null : desc.loadKDString());
    }

    public static void writeLog(String appId, String entity, IOperationTypeInfo op, MultiLangEnumBridge desc, long modelId) {
        writeLog(appId, entity, op, desc == null ? null : desc.loadKDString());
    }

    public static void writeLog(String appId, String entity, IOperationTypeInfo op, String desc) {
        Out.line("log", (appId == null ? "" : appId + " ") + entity + " " + op.opName() + ": " + (desc == null ? "" : desc));
    }
}
