/*
 * A span's outcome: a status code with an optional description, the error message for ERROR.
 */
package kd.ai.nova.observation.trace;

/**
 * Span状态
 */
public class Status {

    public static final Status OK = new Status(StatusCode.OK, null);

    private final StatusCode statusCode;

    private final String description;

    private Status(StatusCode statusCode, String description) {
        this.statusCode = statusCode;
        this.description = description;
    }

    /**
     * 错误状态，描述为异常信息；异常为空时无描述
     */
    public static Status error(Throwable throwable) {
        return new Status(StatusCode.ERROR, throwable == null ? null : throwable.getMessage());
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", description='" + description + "'}";
    }
}
