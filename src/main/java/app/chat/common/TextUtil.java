package app.chat.common;

/** ChatSettingsAct's name for StringUtils. */
public class TextUtil extends StringUtils {
}
