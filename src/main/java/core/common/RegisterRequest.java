/*
 * Holder of email, password and nickname, set through the constructor but still public and
 * mutable.
 */
package core.common;

public class RegisterRequest {
    public String email;
    public String password;
    public String nickname;

    public RegisterRequest(String email, String password, String nickname) {
        this.email = email;
        this.password = password;
        this.nickname = nickname;
    }
}
