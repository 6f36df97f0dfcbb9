/*
 * Inflates the about layout through data binding, uses its toolbar as the action bar and binds the
 * version string as the description.
 */
package com.ixbevan.star.wars.ui;

import android.os.Bundle;

import androidx.databinding.DataBindingUtil;

import com.extstars.android.ui.BaseEnjoyActivity;
import com.ixbevan.star.chat.token.R;

import app.chat.common.AboutBinding;

/** The about screen (AboutBinding): the app's version and its description. */
public class AboutAct extends BaseEnjoyActivity {
    public AboutBinding binding;

    @Override
    public String getPageTitle() {
        return getString(R.string.about_title);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        binding = DataBindingUtil.setContentView(this, R.layout.act_about);
        // The toolbar exists only once the binding has inflated the layout.
        setSupportActionBar(binding.toolbarMain);
        binding.setDescription(getString(R.string.my_app_version));
    }
}
