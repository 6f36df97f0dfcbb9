/*
 * The device list reply: a status plus the registered devices, one DeviceInfo each.
 */
package app.chat.common;

import java.util.List;

public class DeviceListResponse extends CommonResponse {
    public List<DeviceInfo> devices;
}
