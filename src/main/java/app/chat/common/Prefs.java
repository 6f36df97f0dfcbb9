/*
 * Forwards getString to PreferenceUtils through the single shared instance, keeping a field-style
 * call site.
 */
package app.chat.common;

/** ChatSettingsAct's name for PreferenceUtils: Prefs.preferences.getString(..). */
public class Prefs {
    public static final Prefs preferences = new Prefs();

    public String getString(String key, String defValue) {
        return PreferenceUtils.getString(key, defValue);
    }
}
