// Host stand-in: one message of an operation result.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    String getTitle();

    Object getPkValue();
}
