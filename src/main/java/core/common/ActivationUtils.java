package core.common;

import app.chat.common.ActivationRequest;
import app.chat.common.ApiHelper;
import app.chat.common.CheckStatusResponse;
import app.chat.common.StringCodec;
import app.chat.common.StringUtils;
import app.chat.common.UserSession;

public class ActivationUtils {
    public static boolean isCurrentDevice(String deviceId) {
        return UserSession.getDeviceId().equals(deviceId);
    }

    /** The serial must be the one made for this code, and a verify key must be present. */
    public static boolean verify(String code, String serial, String verifyKey) {
        return StringUtils.isNotEmpty(code) && StringUtils.isNotEmpty(verifyKey) && serial != null
                && serial.endsWith("@" + StringCodec.encode(code));
    }

    /** Asks the server for the status of the serial; runs on the calling (background) thread. */
    public static CheckStatusResponse checkStatus(String serial, String accessToken) {
        ActivationRequest request = new ActivationRequest();
        request.deviceId = UserSession.getDeviceId();
        request.stepKey = serial;
        return ApiHelper.checkStatus(request);
    }
}
