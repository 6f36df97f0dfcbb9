package app.chat.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** The time in milliseconds, or 0 when the text does not match the format. */
    public static long parse(String text, String format) {
        try {
            return new SimpleDateFormat(format, Locale.US).parse(text).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    public static String format(Date date, String format) {
        return new SimpleDateFormat(format, Locale.US).format(date);
    }
}
