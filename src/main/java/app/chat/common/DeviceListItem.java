/*
 * One device row of a list. bind copies the device's fields into the item_device layout's text
 * views. The row reports clicks on its deactivate, query, host, key, copy-url and code views.
 */
package app.chat.common;

import android.view.View;
import android.widget.TextView;

import com.ixbevan.star.chat.token.R;

/** A row of the device list: the device, its code and, once queried, the code's key, host, usage and expiry. */
public class DeviceListItem extends ListItem {
    /**
     * Only the reference is final; the DeviceInfo's fields can still change, and rebinding the row
     * shows the new values.
     */
    public final DeviceInfo device;

    public DeviceListItem(DeviceInfo device) {
        this.device = device;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_device;
    }

    @Override
    public int[] getChildClickIds() {
        return new int[]{R.id.btn_de_active_code, R.id.btn_query_code, R.id.tv_api_host, R.id.tv_api_key, R.id.tv_copy_url, R.id.tv_code};
    }

    /**
     * expire decides the usage text: while it is null the text is empty. Otherwise user_code_usage
     * is filled with used, total and expire, in that order.
     */
    @Override
    public void bind(View view) {
        ((TextView) view.findViewById(R.id.tv_device_name)).setText(device.deviceName);
        ((TextView) view.findViewById(R.id.tv_created_time)).setText(device.createdTime);
        ((TextView) view.findViewById(R.id.tv_code)).setText(device.activeCode);
        ((TextView) view.findViewById(R.id.tv_api_host)).setText(device.apiHost);
        ((TextView) view.findViewById(R.id.tv_api_key)).setText(device.apiKey);
        ((TextView) view.findViewById(R.id.tv_usage)).setText(device.expire == null ? "" : view.getContext().getString(R.string.user_code_usage, device.used, device.total, device.expire));
    }
}
