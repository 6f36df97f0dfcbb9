/*
 * Public mutable holder for two tokens, expiry text and error.
 */
package core.common;

public class LoginResponse {
    public String accessToken;
    public String refreshToken;
    public String expires;
    public String error;
}
