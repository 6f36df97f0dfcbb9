/*
 * Activation request body; the constructor sets only the code.
 */
package app.chat.common;

public class ActivateRequest {
    public String code;
    public String deviceId;
    public String deviceInfo;

    public ActivateRequest(String code) {
        this.code = code;
    }
}
