// Stand-in for the maker's shared library: the answer of a data-integration service.
package kd.epm.epbs.business.mservice;

import java.io.Serializable;

public class EPDMDataResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String message;
    private T data;

    public EPDMDataResponse() {
    }

    public EPDMDataResponse(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static <T> EPDMDataResponse<T> success(T data) {
        return new EPDMDataResponse<>(true, null, data);
    }

    public static <T> EPDMDataResponse<T> fail(String message) {
        return new EPDMDataResponse<>(false, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
