/*
 * Builds a single checkbox in code as the whole screen. It reads the auto-speak flag into the box
 * and writes each change straight back to the preferences.
 */
package com.ixbevan.star.wars.ui;

import android.os.Bundle;
import android.widget.CheckBox;

import com.extstars.android.ui.BaseEnjoyActivity;
import com.ixbevan.star.chat.token.R;

import app.chat.common.PreferenceUtils;

/** Whether answers are read aloud ("app_auto_speak"). */
public class SpeakSettingsAct extends BaseEnjoyActivity {

    @Override
    public String getPageTitle() {
        return getString(R.string.speak_settings);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        CheckBox autoSpeak = new CheckBox(this);
        autoSpeak.setText(R.string.speak_auto);
        // The state is set before the listener is attached, so this first setChecked writes
        // nothing back.
        autoSpeak.setChecked(PreferenceUtils.getBoolean("app_auto_speak", false));
        autoSpeak.setOnCheckedChangeListener((v, checked) -> PreferenceUtils.putBoolean("app_auto_speak", checked));
        setContentView(autoSpeak);
    }
}
