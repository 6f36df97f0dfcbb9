/*
 * Body of a code status check, holding device id, device info and step key.
 */
package app.chat.common;

public class ActivationRequest {
    public String deviceId;
    public String deviceInfo;
    public String stepKey;
}
