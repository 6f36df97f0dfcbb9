package app.chat.common;

import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.AA;

/** The text to show for a refused activation or status check: the server's message, else a generic one. */
public class ErrorMessageHelper {
    public static String activationError(CommonResponse response) {
        return message(response, R.string.app_vip_active_fail);
    }

    public static String checkError(CheckStatusResponse response) {
        return message(response, R.string.app_vip_check_fail);
    }

    public static String message(CommonResponse response, int fallback) {
        if (response != null && StringUtils.isNotEmpty(response.msg)) {
            return response.msg;
        }
        return AA.getInstance().getString(fallback);
    }
}
