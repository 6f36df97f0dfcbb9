package app.chat.common;

public class CheckStatusResponse extends CommonResponse {
    public static final int CODE_INVALID = 403;
    public String checkInfo;

    public CheckStatusResponse(String msg) {
        this.msg = msg;
    }

    /** The server no longer accepts the code. */
    public boolean isExpired() {
        return code == CODE_INVALID;
    }
}
