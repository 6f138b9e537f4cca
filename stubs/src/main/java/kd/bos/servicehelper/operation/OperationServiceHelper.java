// Host stand-in: running an operation (save, delete, enable, ...) on stored rows.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

public class OperationServiceHelper {

    /** Runs an operation on rows or ids: save/submit stores them, delete removes them, enable/disable flips "enable". */
    public static OperationResult executeOperate(String op, String entity, Object[] rowsOrIds, OperateOption option) {
        // Unlike the platform, which runs the operation's validators and plug-ins and can report
        // failed rows, this stub runs none of them, ignores the option and lists every row or id
        // as a success.
        OperationResult r = new OperationResult();
        List<Object> ids = new ArrayList<>();
        for (Object o : rowsOrIds == null ? new Object[0] : rowsOrIds) {
            ids.add(o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
        }
        switch (op) {
            case "save":
            case "submit":
            case "audit":
                List<DynamicObject> rows = new ArrayList<>();
                for (Object o : rowsOrIds) {
                    rows.add(o instanceof DynamicObject ? (DynamicObject) o : Store.load(entity, o));
                }
                ids = new ArrayList<>(Arrays.asList(Store.save(rows.toArray(new DynamicObject[0]))));
                break;
            case "delete":
                Store.delete(entity, ids);
                break;
            case "enable":
            case "disable":
                for (Object id : ids) {
                    DynamicObject d = Store.load(entity, id);
                    if (d != null) {
                        d.set("enable", "enable".equals(op) ? "1" : "0");
                        Store.save(d);
                    }
                }
                break;
            default:
        }
        r.setSuccessPkIds(ids);
        return r;
    }

    public static OperationResult executeOperate(String op, String entity, DynamicObject[] rows, OperateOption option) {
        return executeOperate(op, entity, (Object[]) rows, option);
    }

    public static OperationResult executeOperate(String op, String entity, Object[] rowsOrIds) {
        return executeOperate(op, entity, rowsOrIds, OperateOption.create());
    }
}
