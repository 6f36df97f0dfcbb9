/*
 * Base of server replies: a status code and message, where only code 200 counts as success.
 */
package app.chat.common;

public class CommonResponse {
    public static final int CODE_SUCCESS = 200;
    public int code;
    public String msg;

    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }
}
