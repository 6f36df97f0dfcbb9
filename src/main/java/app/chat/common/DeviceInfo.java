package app.chat.common;

public class DeviceInfo {
    public String deviceId;
    public String activeCode;
    public String createdTime;
    public String deviceName;
}
