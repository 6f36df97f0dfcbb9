/*
 * A login reply whose data carries the session token string.
 */
package app.chat.common;

public class LoginTokenResponse extends CommonResponse {
    public Data data;

    public static class Data {
        public String token;
    }
}
