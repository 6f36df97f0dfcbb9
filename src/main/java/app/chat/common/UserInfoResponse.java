/*
 * Holds the user profile in data; UserSession.update copies its four fields into the session.
 */
package app.chat.common;

public class UserInfoResponse extends CommonResponse {
    public Data data;

    public static class Data {
        public String userId;
        public String email;
        public String nickname;
        public String avatar;
    }
}
