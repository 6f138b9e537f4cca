// Stand-in for the maker's shared library: the result of a service call.
package kd.epm.epbs.common.util;

import java.io.Serializable;

public class EpbsOperationResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean success;
    private final String msg;
    private final T data;

    public EpbsOperationResult() {
        this(true, null, null);
    }

    public EpbsOperationResult(boolean success, String msg, T data) {
        this.success = success;
        this.msg = msg;
        this.data = data;
    }

    public static <T> EpbsOperationResult<T> ok(T data) {
        return new EpbsOperationResult<>(true, null, data);
    }

    public static <T> EpbsOperationResult<T> fail(String msg) {
        return new EpbsOperationResult<>(false, msg, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
