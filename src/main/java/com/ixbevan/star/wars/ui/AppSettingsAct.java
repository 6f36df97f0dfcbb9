/*
 * Settings screen whose four rows share one click handler. Two rows flip observables bound to the
 * layout, which shows or hides their text; one opens the download page in the browser and one
 * starts the about screen.
 */
package com.ixbevan.star.wars.ui;

import android.os.Bundle;
import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ObservableBoolean;

import com.extstars.android.ui.BaseEnjoyActivity;
import com.ixbevan.star.chat.token.R;

import app.chat.common.AppLinks;
import app.chat.common.PrivacySettingsBinding;
import app.chat.common.WebLauncher;

/** App settings: privacy policy and open-source texts (a tap shows or hides each), the download page and the about screen. */
public class AppSettingsAct extends BaseEnjoyActivity implements View.OnClickListener {
    public PrivacySettingsBinding binding;
    /**
     * Observable, so a toggle updates the bound views without rebinding; both start false, so the
     * texts start hidden.
     */
    public final ObservableBoolean showPrivacy = new ObservableBoolean();
    public final ObservableBoolean showOpenSource = new ObservableBoolean();

    @Override
    public String getPageTitle() {
        return getString(R.string.my_app_setting);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        binding = DataBindingUtil.setContentView(this, R.layout.act_app_settings);
        setSupportActionBar(binding.toolbar);
        binding.setShowPrivacy(showPrivacy);
        binding.setShowOpenSource(showOpenSource);
        // All four rows route to onClick, which tells them apart by comparing the view.
        binding.privacyRow.setOnClickListener(this);
        binding.openSourceRow.setOnClickListener(this);
        binding.versionRow.setOnClickListener(this);
        binding.aboutRow.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == binding.privacyRow) {
            // Each tap flips the flag: the first tap shows the text and the second hides it.
            showPrivacy.set(!showPrivacy.get());
        } else if (v == binding.openSourceRow) {
            showOpenSource.set(!showOpenSource.get());
        } else if (v == binding.versionRow) {
            WebLauncher.openUrl(this, AppLinks.downloadPage());
        } else {
            WebLauncher.start(this, AboutAct.class);
        }
    }
}
