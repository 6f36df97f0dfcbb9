/*
 * One registered device as the device list returns it, with its code, key, host, usage and expiry.
 */
package app.chat.common;

public class DeviceInfo {
    public String deviceId;
    public String activeCode;
    public String createdTime;
    public String deviceName;
    public String apiKey;
    public String apiHost;
    public long used;
    public long total;
    public String expire;
}
