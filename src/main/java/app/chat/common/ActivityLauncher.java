package app.chat.common;

/** ChatSettingsAct's name for WebLauncher. */
public class ActivityLauncher extends WebLauncher {
}
