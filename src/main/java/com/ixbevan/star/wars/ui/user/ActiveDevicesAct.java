/*
 * Hosts the device-list screen. On a fresh start it puts an ActiveDevicesFragment into the toolbar
 * layout's container, and its menu offers a buy action. Choosing buy shows a confirm dialog. The
 * dialog's positive button asks the server for a login token and opens the account site, signed in
 * when the token arrives and as a plain page otherwise.
 */
package com.ixbevan.star.wars.ui.user;

import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.ixbevan.star.chat.token.R;
import com.extstars.android.support.library.BaseWeFragment;
import com.extstars.android.ui.BaseEnjoyActivity;

import app.chat.common.ApiClient;
import app.chat.common.ApiService;
import app.chat.common.ApiSubscriber;
import app.chat.common.LoginTokenResponse;
import app.chat.common.RxTransformers;
import app.chat.common.SchedulerProvider;
import app.chat.common.WebLauncher;

public class ActiveDevicesAct extends BaseEnjoyActivity {

	@Override
	public String getPageTitle() {
		return getString(R.string.active_devices);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_active_devices, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the activity and menu_buy opens the buy dialog; any other item goes to the
		// superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.menu_buy:
			showBuyDialog();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.act_frg_with_toolbar);
		// This runs only on a fresh start: after recreation the fragment manager restores the
		// earlier fragment, so adding here again would put a second copy into frg_container.
		if (savedInstanceState == null) {
			BaseWeFragment fragment = BaseWeFragment.newInstance(ActiveDevicesFragment.class, new Bundle());
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.frg_container, fragment)
					.commit();
		}
	}

	public final void showBuyDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.user_buy_code_title)
				.setMessage(Html.fromHtml(getString(R.string.user_buy_code_desc)))
				.setPositiveButton(R.string.btn_buy, (dialog, which) -> {
					redirectToAccountLogin();
					dialog.dismiss();
				})
				.setNegativeButton(R.string.btn_cancel, (dialog, which) -> dialog.dismiss())
				.create()
				.show();
	}

	public final void redirectToAccountLogin() {
		showLoading();
		// Opens the account site, signed in with a one-time token when one is available
		addDisposable(ApiClient.getInstance()
				.create(ApiService.class)
				.getLoginToken()
				.subscribeOn(SchedulerProvider.io())
				.compose(RxTransformers.applySchedulers())
				.subscribeWith(new ApiSubscriber<LoginTokenResponse>() {
					@Override
					public void onFailure(Throwable e) {
						// A failed token request still opens the site, only without a token, and
						// then hides the loading shown at the start.
						WebLauncher.openUrl(ActiveDevicesAct.this, "https://accounts.service.example");
						hideLoading();
					}

					@Override
					public void onSuccess(LoginTokenResponse response) {
						// The token link is used only when the call reports success and carries
						// data; any other response falls back to the plain site.
						if (response.isSuccess() && response.data != null) {
							WebLauncher.openUrl(ActiveDevicesAct.this, "https://accounts.service.example/auth/token/login?token=" + response.data.token);
						} else {
							WebLauncher.openUrl(ActiveDevicesAct.this, "https://accounts.service.example");
						}
						hideLoading();
					}
				}));
	}
}
