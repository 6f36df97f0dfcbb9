/*
 * Validates an old and a new password typed into a data-bound form and, once they pass, shows a
 * success toast and closes the screen; the shown code sends no request.
 */
package com.ixbevan.star.wars.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.databinding.DataBindingUtil;

import com.ixbevan.star.chat.token.R;
import com.extstars.android.ui.BaseEnjoyActivity;

import app.common.PswChangeBinding;
import app.chat.common.ToastUtils;

public class PswChangeAct extends BaseEnjoyActivity implements View.OnClickListener {
    public PswChangeBinding binding;

    @Override
    public String getPageTitle() {
        return getString(R.string.psw_change);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        this.binding = DataBindingUtil.setContentView(this, R.layout.act_psw_change);
        this.binding.tvSure.setOnClickListener(this);
    }

    /**
     * Checks stop at the first failure with one toast: both fields must be non-empty and at least
     * 6 characters after trimming, and they must differ, so old abc123 and new " abc123 " is
     * rejected as the same.
     */
    public final boolean validateInput() {
        String strOldPassword = this.binding.etOldPsw.getText().toString().trim();
        if (TextUtils.isEmpty(strOldPassword)) {
            ToastUtils.show(this, R.string.used_psw_can_not_null);
            return false;
        }
        if (strOldPassword.length() < 6) {
            ToastUtils.show(this, R.string.psw_length_is_not_right);
            return false;
        }
        String strNewPassword = this.binding.etNewPsw.getText().toString().trim();
        if (TextUtils.isEmpty(strNewPassword)) {
            ToastUtils.show(this, R.string.new_psw_can_not_null);
            return false;
        }
        if (strNewPassword.length() < 6) {
            ToastUtils.show(this, R.string.psw_length_is_not_right);
            return false;
        }
        if (strOldPassword.equals(strNewPassword)) {
            ToastUtils.show(this, R.string.used_new_psw_can_not_same);
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Validation runs only for the confirm button, because && skips it for any other view.
        if (v.getId() == R.id.tv_sure && validateInput()) {
            ToastUtils.show(this, R.string.psw_change_success);
            finish();
        }
    }
}
