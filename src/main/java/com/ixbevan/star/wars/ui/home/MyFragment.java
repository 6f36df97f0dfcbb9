/*
 * Profile tab that shows the current user session through data binding and sends taps on its rows
 * to login, settings, devices, VIP or activation screens. Screens opened with request code 600
 * report back to onActivityResult, which reinitialises the host, refetches the user or rebinds the
 * session. An observable activated flag drives the layout and decides what the activation row
 * opens. Activation posts the code, stores the encoded code as the auth key, then starts a status
 * check, and both callbacks dismiss the shared activation dialog. Update checks report to
 * onUpdateChecked, and APK downloads report progress, completion and failure to a progress dialog
 * through listener callbacks.
 */
package com.ixbevan.star.wars.ui.home;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ObservableBoolean;

import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.AA;
import com.ixbevan.star.wars.ui.AppSettingsAct;
import com.ixbevan.star.wars.ui.LoginAct;
import com.ixbevan.star.wars.ui.SettingsAct;
import com.ixbevan.star.wars.ui.VipAct;
import com.ixbevan.star.wars.ui.user.ActiveDevicesAct;
import com.extstars.android.support.library.WeLazyFragment;
import com.extstars.android.ui.BaseEnjoyActivity;

import app.chat.common.ActivateRequest;
import app.chat.common.ActivationRequest;
import app.chat.common.ApiClient;
import app.chat.common.ApiService;
import app.chat.common.ApiSubscriber;
import app.chat.common.ApkDownloader;
import app.chat.common.AppLinks;
import app.chat.common.CheckStatusResponse;
import app.chat.common.ClickGuard;
import app.chat.common.ClipboardHelper;
import app.chat.common.CommonResponse;
import app.chat.common.ConfirmDialog;
import app.chat.common.DialogAction;
import app.chat.common.DownloadListener;
import app.chat.common.ErrorMessageHelper;
import app.chat.common.FrgMyBinding;
import app.chat.common.LogSwitch;
import app.chat.common.LoginTokenResponse;
import app.chat.common.PreferenceUtils;
import app.chat.common.ReleaseInfo;
import app.chat.common.ReleaseSource;
import app.chat.common.RxTransformers;
import app.chat.common.SchedulerProvider;
import app.chat.common.SessionEditor;
import app.chat.common.StringCodec;
import app.chat.common.ToastUtils;
import app.chat.common.UpdateCheckListener;
import app.chat.common.UpdateChecker;
import app.chat.common.UserInfoResponse;
import app.chat.common.UserSession;
import app.chat.common.WebLauncher;

public class MyFragment extends WeLazyFragment implements View.OnClickListener, View.OnLongClickListener, DownloadListener, UpdateCheckListener {

    /**
     * Counts long presses on the share row. Starting from 0, the first two presses raise it to 1
     * and 2, and the third toggles logging and resets it, so every third long press toggles.
     */
    public int clickCount = 0;
    public FrgMyBinding binding;
    /**
     * Bound into the layout in onCreateView. It is updated from the session on user refresh, on
     * resume and after a successful activation.
     */
    public ObservableBoolean activated = new ObservableBoolean();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every startForResult in onClick uses 600. The branches are tried in order: a protocol
        // flag finishes the host activity, a login change lets the host reinitialise, a signed-in
        // user is refetched, and otherwise the view is rebound from the current session.
        if (requestCode == 600) {
            if(data != null && data.getBooleanExtra("app_protocol_key", false)){
                getActivity().finish();
            } else if (AA.isLoginChanged()) {
                //登录后初始化
                ((BaseEnjoyActivity) getActivity()).onLoginStateChanged();
            } else if (UserSession.isLoggedIn()) {
                refreshUserInfo();
            } else {
                binding.setUser(UserSession.current());
            }
        }
    }

    /**
     * Guests return at once. On success the session, the activated flag and the binding are all
     * updated. Failures are ignored, so the last shown data stays.
     */
    public void refreshUserInfo() {
        if(!UserSession.isLoggedIn()){
            return;
        }
        addDisposable(ApiClient.getInstance()
                .create(ApiService.class)
                .getUserInfo()
                .subscribeOn(SchedulerProvider.io())
                .compose(RxTransformers.applySchedulers())
                .subscribeWith(new ApiSubscriber<UserInfoResponse>() {
                    @Override
                    public void onSuccess(UserInfoResponse res) {
                        if(res != null && res.isSuccess()){
                            UserSession.update(res);
                            activated.set(UserSession.isActivated());
                            binding.setUser(UserSession.current());
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        // Rows that need an account open LoginAct with the same code 600, so the return after
        // login goes through the same onActivityResult handling.
        switch (v.getId()) {
            case R.id.share_app:
                WebLauncher.shareApp(getActivity());
                break;
            case R.id.app_feedback:
                WebLauncher.openFeedback(getActivity());
                break;
            case R.id.app_faq:
                WebLauncher.openUrl(getContext(), "https://mp.weixin.qq.com/s/LKGUYIQMjVZNscD7XotCiA");
                break;
            case R.id.device_list:
                if(!UserSession.isLoggedIn()){
                    WebLauncher.startForResult(this, LoginAct.class, 600);
                } else{
                    WebLauncher.startForResult(this, ActiveDevicesAct.class, 600);
                }
                break;
            case R.id.app_setting:
                WebLauncher.startForResult(this, AppSettingsAct.class, 600);
                break;
            case R.id.latest_ver_check:
                // 版本检测
                if(!ClickGuard.isFastClick()){
                    checkAppUpdate();
                }
                break;
            case R.id.user_info:
                if(!UserSession.isLoggedIn()){
                    WebLauncher.startForResult(this, LoginAct.class, 600);
                } else{
                    WebLauncher.startForResult(this, SettingsAct.class, 600);
                }
                break;
            case R.id.app_active_container:
                // Three cases: an activated user goes to the VIP screen, a signed-in user who is
                // not activated gets the code dialog, and a guest is sent to login first.
                if(activated.get()){
                    WebLauncher.start(getContext(), VipAct.class);
                } else{
                    if(UserSession.isLoggedIn()){
                        showActivationCodeDialog();
                    } else{
                        WebLauncher.startForResult(this, LoginAct.class, 600);
                    }
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The binding is created here, and onViewCreated and every later callback read it, so it
        // must exist before listeners are attached.
        binding = DataBindingUtil.inflate(inflater, R.layout.frg_my, container, false);
        SessionEditor userSession = UserSession.current();
        activated.set(userSession.isActive());
        binding.setActivated(activated);
        binding.setUser(userSession);
        return binding.getRoot();
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.app_feedback:
                ClipboardHelper.copy(getContext(), "feedback@example.com");
                ToastUtils.showMessage(getContext(), "复制邮箱成功: feedback@example.com");
                break;
            case R.id.share_app:
                // Example: with clickCount at 2, the condition 2 > 1 holds, so logging is toggled
                // and the count goes back to 0.
                if (clickCount > 1) {
                    // 长按可开启日志输出
                    if(LogSwitch.toggle()){
                        binding.tvLogState.setText(R.string.app_check_latest_version_log_disable);
                    } else{
                        binding.tvLogState.setText(R.string.app_check_latest_version_log_enable);
                    }
                    clickCount = 0;
                } else {
                    clickCount++;
                }
                break;
            default:
                break;
        }
        // Returning true consumes the long press, so the row's click action does not also fire.
        return true;
    }

    //权限
    public final String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    // 包含一个未执行就终止的权限请求, 用户同意后需要重新执行
    public int pendingRequest = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The download is resumed only when the first permission was granted and pendingRequest is
        // 2. It is then reset to 0 so a later grant does not start the download again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingRequest == 2) {
            if(upgradeInfo != null){
                downloadApk(upgradeInfo);
            }
            pendingRequest = 0;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SessionEditor userSession = UserSession.current();
        // Only raises the flag to true, when the session is active and holds a non-empty auth key.
        // It never lowers it here.
        if(userSession.isActive() && !TextUtils.isEmpty(userSession.authKey)){
            activated.set(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedView) {
        super.onViewCreated(view, savedView);
        binding.userInfo.setOnClickListener(this);
        binding.appActiveContainer.setOnClickListener(this);
        binding.deviceList.setOnClickListener(this);
        binding.appSetting.setOnClickListener(this);
        binding.appFaq.setOnClickListener(this);
        binding.appVersion.setOnClickListener(this);
        binding.appFeedback.setOnClickListener(this);
        // Only the feedback and share rows get long-click listeners, matching the two cases
        // handled in onLongClick.
        binding.appFeedback.setOnLongClickListener(this);
        binding.latestVerCheck.setOnClickListener(this);
        binding.shareApp.setOnClickListener(this);
        binding.shareApp.setOnLongClickListener(this);
    }

    public ReleaseInfo upgradeInfo;
    @Override
    public void onUpdateChecked(boolean hasNew, ReleaseInfo info) {
        // Hides the indicator that checkAppUpdate showed. When an update exists but the activity
        // is gone or finishing, nothing is shown and no toast appears either.
        dismissLoading();
        if(hasNew && getActivity() != null && !getActivity().isFinishing()) {
            showUpgradeDialog(info);
        }else if(!hasNew) {
            ToastUtils.show(getActivity(), R.string.app_is_latest);
        }
    }

    public ProgressDialog progressDialog;

    @Override
    public void onDownloadFailed(Exception e) {
        // The loading indicator is dismissed even if the activity is gone. The progress dialog and
        // toast are handled only while it is alive.
        dismissLoading();
        if(getActivity() == null || getActivity().isFinishing()){
            return;
        }
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        ToastUtils.show(getActivity(), R.string.apk_download_fail);
    }

    @Override
    public void onUserInvisible() {
    }

    @Override
    public void onDownloadComplete(String apk) {
        // Closes the progress dialog and passes the saved APK path to UpdateChecker.install.
        // Nothing happens if the activity has gone.
        if(getActivity() == null || getActivity().isFinishing()){
            return;
        }
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        UpdateChecker.install(getActivity(), apk);
    }
    @Override
    public void onDownloadProgress(int cur, int total) {
        if(getActivity() == null || getActivity().isFinishing()){
            return;
        }
        if(progressDialog != null && progressDialog.isShowing()) {
            // Values are shown in kilobytes to match the "%1dK/%2dK" format. Example: cur 512000
            // and total 2048000 show 500K/2000K. Integer division truncates, so anything under
            // 1024 bytes shows as 0.
            progressDialog.setMax(total/1024);
            progressDialog.setProgress(cur/1024);
        }
    }

    @Override
    public void onLazyLoad() {
        // The first lazy load only refetches the user. The bound view already holds the session
        // data set in onCreateView.
        refreshUserInfo();
    }

    public final void showUpgradeDialog(ReleaseInfo releaseModel){
        // The title is formatted from versionName and versionCode. The positive button opens the
        // download page in a browser. The negative button stores true under the version name as
        // the preference key, then closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.app_upgrade, releaseModel.versionName, releaseModel.versionCode))
                .setMessage(releaseModel.changelog)
                .setCancelable(true)
                .setPositiveButton(R.string.btn_browser, (dialog, which) -> {
                    WebLauncher.openUrl(getActivity(), AppLinks.downloadPage());
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.btn_ignore_ver, (dialog, which) -> {
                    PreferenceUtils.putBoolean(releaseModel.versionName, true);
                    dialog.dismiss();
                })
                .create().show();
    }

    public final void downloadApk(ReleaseInfo releaseModel) {
        // With an empty download URL nothing is shown or downloaded.
        if(!TextUtils.isEmpty(releaseModel.downloadUrl)) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.download_apk, releaseModel.versionCode));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgressNumberFormat("%1dK/%2dK");
            // Not cancelable, so it stays until onDownloadComplete or onDownloadFailed dismisses
            // it.
            progressDialog.setCancelable(false);
            progressDialog.show();

            // On Q and above with legacy storage, and on anything below Q, the file goes to the
            // public Downloads folder. Under scoped storage it goes to the app's external "apks"
            // directory. In every case the file is named versionName plus ".apk".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (Environment.isExternalStorageLegacy()) {
                    ApkDownloader.download(releaseModel.downloadUrl,
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(),
                            releaseModel.versionName + ".apk",
                            this);
                } else {
                    // 分区存储下保存到应用专属的外部目录
                    ApkDownloader.download(
                            releaseModel.downloadUrl,
                            getActivity().getExternalFilesDir("apks").getPath(),
                            releaseModel.versionName + ".apk",
                            this
                    );
                }
            } else{
                ApkDownloader.download(
                        releaseModel.downloadUrl,
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(),
                        releaseModel.versionName + ".apk",
                        this
                );
            }
        }
    }

    public final void openAccountPage() {
        // Each result path dismisses the loading indicator. A successful response with data opens
        // the account login page with the returned token appended as a query parameter. Any other
        // response, or a failure, opens the plain account page.
        showLoading();
        this.addDisposable(ApiClient.getInstance()
                .create(ApiService.class)
                .getLoginToken()
                .subscribeOn(SchedulerProvider.io())
                .compose(RxTransformers.applySchedulers())
                .subscribeWith(new ApiSubscriber<LoginTokenResponse>() {
                    @Override
                    public void onSuccess(LoginTokenResponse res) {
                        if (res.isSuccess() && res.data != null) {
                            WebLauncher.openUrl(getContext(), "https://accounts.example/auth/token/login?token=" + res.data.token);
                        } else {
                            WebLauncher.openUrl(getContext(), "https://accounts.example");
                        }
                        dismissLoading();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        WebLauncher.openUrl(getContext(), "https://accounts.example");
                        dismissLoading();
                    }
                }));
    }

    public final void checkAppUpdate() {
        try {
            // The result arrives in onUpdateChecked, which dismisses the indicator. If building or
            // starting the check throws, the indicator is dismissed here instead.
            showLoading();
            new UpdateChecker.Builder()
                    .url(ReleaseSource.apiUrl())
                    .manual(true)
                    .preferences(getActivity().getPreferences(Context.MODE_PRIVATE))
                    .versionCode(109072)
                    .build()
                    .check(this);
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoading();
        }
    }

    public final void showBuyCodeDialog() {
        // The description string is rendered as HTML. Confirming calls onBuyCodeConfirmed, which
        // opens the account page.
        new ConfirmDialog.Builder(getContext())
                .title(R.string.user_buy_code_title)
                .content(Html.fromHtml(getString(R.string.user_buy_code_desc)))
                .positiveText(R.string.btn_buy)
                .onPositive(this::onBuyCodeConfirmed)
                .show();
    }

    private void onBuyCodeConfirmed(ConfirmDialog confirmDialog, DialogAction confirmAction) {
        // 支付
        openAccountPage();
    }

    // 激活账号
    public AlertDialog dialog;
    public final void showActivationCodeDialog() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.input_activation_code_view, null);
        // Stored in a field because activate and checkActivation dismiss it from their callbacks.
        // It is not cancelable, so only cancel, buy or a successful activation close it.
        dialog = new AlertDialog.Builder(getContext(), R.style.AppAlertDialog)
                .setView(dialogView)
                .setCancelable(false)
                .create();
        EditText etCode = dialogView.findViewById(R.id.et_code);
        dialogView.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = etCode.getText().toString().trim();
                // The input is trimmed, so a code of only spaces counts as empty. A toast is shown
                // and the dialog stays open.
                if (TextUtils.isEmpty(code)) {
                    ToastUtils.showMessage(getContext(), "激活码不能为空");
                    return;
                }
                activate(code);
            }
        });
        dialogView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.action_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activation dialog is closed first so only the purchase prompt stays on
                // screen.
                dialog.dismiss();
                showBuyCodeDialog();
            }
        });
        dialog.show();
        etCode.requestFocus();
    }

    public final void activate(final String activationCode) {
        showLoading();
        ActivateRequest activateRequest = new ActivateRequest(activationCode);
        // Example: for user id 42 the device id is "42@" followed by StringCodec.encode of the
        // code. The same encoded form is later stored as the auth key.
        activateRequest.deviceId = UserSession.current().getUserId() + "@" + StringCodec.encode(activationCode);
        activateRequest.deviceInfo = AA.getDeviceInfo();
        this.addDisposable(ApiClient.getInstance().create(ApiService.class).activate(activateRequest)
                .subscribeOn(SchedulerProvider.io())
                .compose(RxTransformers.applySchedulers())
                .subscribeWith(new ApiSubscriber<CommonResponse>() {
                    @Override
                    public void onSuccess(CommonResponse res) {
                        // The encoded auth key and active flag are written and the session saved
                        // before AA.onActivated and the status check run, then the binding is
                        // refreshed and the dialog closed. A failed response shows a helper-built
                        // error and keeps the dialog open for another try.
                        if (res != null && res.isSuccess()) {
                            SessionEditor userSession = UserSession.current();
                            userSession.setAuthKey(StringCodec.encode(activationCode));
                            activated.set(true);
                            userSession.setActive(true);
                            UserSession.save();
                            AA.getInstance().onActivated(activationCode);
                            checkActivation();
                            ToastUtils.show(getContext(), R.string.user_active_success);
                            binding.setUser(userSession);
                            dialog.dismiss();
                        } else {
                            ToastUtils.showMessage(getContext(), ErrorMessageHelper.activationError(res));
                        }
                        dismissLoading();
                    }

                    @Override
                    public void onFailure(Throwable err) {
                        // The dialog stays open, so the user can retry after the error message.
                        ToastUtils.showMessage(getContext(), err.getLocalizedMessage());
                        dismissLoading();
                    }
                }));
    }

    public final void checkActivation() {
        ActivationRequest activationRequest = new ActivationRequest();
        activationRequest.deviceId = UserSession.getDeviceId();
        String stepKey = UserSession.current().getStepKey();
        // The step key is sent only when the session has a non-empty one. Otherwise the request
        // field is left as the request class sets it.
        if(!TextUtils.isEmpty(stepKey)){
            activationRequest.stepKey = stepKey;
        }
        this.addDisposable(ApiClient.getInstance().create(ApiService.class)
                .checkStatus(activationRequest)
                .subscribeOn(SchedulerProvider.io())
                .compose(RxTransformers.applySchedulers())
                .subscribeWith(new ApiSubscriber<CheckStatusResponse>() {
                    @Override
                    public void onSuccess(CheckStatusResponse res) {
                        if (res != null && res.isSuccess()) {
                            // On success the check time is stored in epoch milliseconds and the
                            // returned check info is saved to the session. Any other response
                            // shows a helper-built error.
                            PreferenceUtils.putLong("sp_active_check_time_key", System.currentTimeMillis());
                            UserSession.setCheckInfo(res.checkInfo);
                            UserSession.save();
                            dialog.dismiss();
                        } else {
                            ToastUtils.showMessage(getContext(), ErrorMessageHelper.checkError(res));
                        }
                        dismissLoading();
                    }

                    @Override
                    public void onFailure(Throwable err) {
                        ToastUtils.showMessage(getContext(), err.getLocalizedMessage());
                        dismissLoading();
                    }
                }));
    }

}
