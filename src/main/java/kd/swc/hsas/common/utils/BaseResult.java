package kd.swc.hsas.common.utils;

/**
 * The outcome of a call: success with data, or failure with a message. A failure can still be
 * "equal to success" (the other side already holds the same data) or say that the caller may go
 * on (data was produced though not saved).
 */
public class BaseResult<T> {

    private boolean success;
    /**
     * Read together with isSuccess: a failed call may still carry equalSuccess.
     */
    private boolean equalSuccess;
    private boolean isContinue;
    private T data;
    private String message;

    /**
     * The message stays null, and equalSuccess and isContinue start false.
     */
    public static <T> BaseResult<T> success(T data) {
        BaseResult<T> result = new BaseResult<>();
        result.success = true;
        result.data = data;
        return result;
    }

    /**
     * Data stays null. A caller sets equalSuccess or isContinue afterwards where they apply, and
     * success stays false.
     */
    public static <T> BaseResult<T> fail(String message) {
        BaseResult<T> result = new BaseResult<>();
        result.success = false;
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isEqualSuccess() {
        return equalSuccess;
    }

    public void setEqualSuccess(boolean equalSuccess) {
        this.equalSuccess = equalSuccess;
    }

    public boolean isContinue() {
        return isContinue;
    }

    public void setContinue(boolean isContinue) {
        this.isContinue = isContinue;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
