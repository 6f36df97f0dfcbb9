package app.chat.common;

import androidx.activity.result.ActivityResultCallback;

/** ChatSettingsAct's name for AndroidX's ActivityResultCallback. */
public interface ResultCallback<O> extends ActivityResultCallback<O> {
}
