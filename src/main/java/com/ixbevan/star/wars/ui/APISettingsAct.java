package com.ixbevan.star.wars.ui;

import android.os.Bundle;
import android.widget.EditText;

import com.extstars.android.ui.BaseEnjoyActivity;
import com.ixbevan.star.chat.token.R;

import app.chat.common.PreferenceUtils;

/** The own API address and key ("app_api_url", "app_api_key") that the chat screens read on each send; kept when the screen is left. */
public class APISettingsAct extends BaseEnjoyActivity {
    public EditText urlInput;
    public EditText keyInput;

    @Override
    public String getPageTitle() {
        return getString(R.string.api_settings);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.act_api_settings);
        urlInput = findViewById(R.id.et_api_url);
        keyInput = findViewById(R.id.et_api_key);
        urlInput.setText(PreferenceUtils.getString("app_api_url", ""));
        keyInput.setText(PreferenceUtils.getString("app_api_key", ""));
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceUtils.putString("app_api_url", urlInput.getText().toString().trim());
        PreferenceUtils.putString("app_api_key", keyInput.getText().toString().trim());
    }
}
