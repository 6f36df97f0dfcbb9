/*
 * Unchecked error carrying the HTTP code and an optional ErrorInfo; ApiHelper uses code -1 with
 * null info for I/O failures.
 */
package app.chat.common;

public class ApiException extends RuntimeException {
    public final ErrorInfo errorInfo;
    public final int code;
    public final int type;

    public ApiException(String message, ErrorInfo errorInfo, int code, int type) {
        super(message);
        this.errorInfo = errorInfo;
        this.code = code;
        this.type = type;
    }
}
