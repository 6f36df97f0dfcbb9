/*
 * Shows the session's e-mail address and opens the password change screen when that row is tapped.
 */
package com.ixbevan.star.wars.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.extstars.android.ui.BaseEnjoyActivity;
import com.ixbevan.star.chat.token.R;

import app.chat.common.UserSession;
import app.chat.common.WebLauncher;

/** Account settings: the account's e-mail and the change-password row. */
public class SettingsAct extends BaseEnjoyActivity {

    @Override
    public String getPageTitle() {
        return getString(R.string.settings_title);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Plain layout without binding; the views below are found by id after it is set.
        setContentView(R.layout.act_settings);
        ((TextView) findViewById(R.id.tv_email)).setText(UserSession.current().email);
        // Starts PswChangeAct without extras.
        findViewById(R.id.psw_change_row).setOnClickListener(v -> WebLauncher.start(this, PswChangeAct.class));
    }
}
