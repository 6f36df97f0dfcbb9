/*
 * Shows the activation state and the last status check. Both are read once in initView from
 * UserSession and the preferences, so nothing changes while the screen stays open.
 */
package com.ixbevan.star.wars.ui;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.extstars.android.ui.BaseEnjoyActivity;
import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.AA;

import app.chat.common.PreferenceUtils;
import app.chat.common.UserSession;

/** The activation state: the active code and the last status check with its info. */
public class VipAct extends BaseEnjoyActivity {

    @Override
    public String getPageTitle() {
        return getString(R.string.vip_title);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.act_vip);
        ((TextView) findViewById(R.id.tv_vip_state)).setText(UserSession.isActivated()
                ? getString(R.string.vip_state_active, AA.getInstance().getActiveCode()) : getString(R.string.my_not_active));
        // A stored time of 0 means no check has been saved; the never-checked text then takes the
        // place of both the date and the info.
        long time = PreferenceUtils.getLong("sp_active_check_time_key", 0L);
        ((TextView) findViewById(R.id.tv_check_info)).setText(time == 0 ? getString(R.string.vip_never_checked)
                : getString(R.string.vip_check_info, DateFormat.format("yyyy-MM-dd HH:mm", time), PreferenceUtils.getString("sp_check_info", "")));
    }
}
