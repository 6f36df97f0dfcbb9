package app.chat.common;

/** ChatSettingsAct's name for PreferenceUtils. */
public class SpUtil extends PreferenceUtils {
}
