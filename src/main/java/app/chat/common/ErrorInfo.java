package app.chat.common;

/** The HTTP status and message of a failed call. */
public class ErrorInfo {
    public final int status;
    public final String message;

    public ErrorInfo(int status, String message) {
        this.status = status;
        this.message = message;
    }
}
