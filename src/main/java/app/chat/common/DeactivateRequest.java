/*
 * The body of a deactivation call, naming the device by its id.
 */
package app.chat.common;

public class DeactivateRequest {
    public String deviceId;

    public DeactivateRequest(String deviceId) {
        this.deviceId = deviceId;
    }
}
