/*
 * Public mutable holder for client id and secret, email and password.
 */
package core.common;

public class LoginRequest {
    public String clientId;
    public String clientSecret;
    public String email;
    public String password;
}
