package com.ixbevan.star.wars.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.AA;
import com.ixbevan.star.wars.ext.AppSdk;
import com.ixbevan.star.wars.ui.chat.BaseChatAct;
import com.ixbevan.star.wars.ui.chat.RefMsgAct;

import java.util.ArrayList;
import java.util.List;

import app.common.AccountApi;
import app.chat.common.ActivateRequest;
import app.common.ActivateResponse;
import app.chat.common.ApiClient;
import app.common.ApiObserver;
import app.common.ApiUrls;
import app.common.AppSchedulers;
import app.common.AppVersion;
import app.common.BackgroundTask;
import app.common.ChatMessage;
import app.common.ChatPreset;
import app.common.ChatRequest;
import app.common.ChatSharer;
import app.common.CheckActiveRequest;
import app.common.CheckActiveResponse;
import app.common.ClickGuard;
import app.common.CodeUrlRequest;
import app.common.CodeUrlResponse;
import app.chat.common.DeviceListResponse;
import app.common.DialogButton;
import app.common.DownloadListener;
import app.common.ErrorMessages;
import app.common.FileDownloader;
import app.common.HashUtils;
import app.common.HttpHelper;
import app.chat.common.LoginTokenResponse;
import app.common.MapFunction;
import app.common.MessageDialog;
import app.common.MsgItem;
import app.common.Navigator;
import app.common.Prefs;
import app.common.PresetMessage;
import app.common.RxHelper;
import app.common.TextHelper;
import app.chat.common.ToastUtils;
import app.common.UpdateChecker;
import app.common.UpdateConfig;
import app.common.UpgradeListener;
import app.common.UserInfo;
import app.common.UserMsgItem;
import app.chat.common.UserSession;

public class MAct extends BaseChatAct implements DownloadListener, UpgradeListener {
    public AlertDialog activationDialog;
    public ProgressDialog progressDialog;

    @Override
    public void initData(Bundle bundle) {
        super.initData(bundle);
        if (TextHelper.isBlank(AA.getInstance().getAuthCode())) {
            fetchActiveCode();
        }
    }

    @Override
    public void checkUpdate() {
        try {
            if (UpdateChecker.shouldCheck(getPreferences(0))) {
                new UpdateChecker.Builder().setUrl(UpdateConfig.getUrl()).setAutoCheck(true).setPreferences(getPreferences(0)).setVersionCode(109072).build().check(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkActiveStatus() {
        if (!UserSession.getUser().isValid()) {
            return;
        }
        if (!UserSession.getUser().isActive()) {
            return;
        }
        // Re-check the activation at most every 6 hours
        long elapsedSeconds = (System.currentTimeMillis() - Prefs.getLong("sp_active_check_time_key", 0L)) / 1000;
        if (elapsedSeconds < 21600) {
            return;
        }
        CheckActiveRequest request = new CheckActiveRequest();
        request.deviceId = AA.getDeviceId();
        String stepKey = UserSession.getUser().getStepKey();
        if (!TextUtils.isEmpty(stepKey)) {
            request.stepKey = stepKey;
        }
        addDisposable(ApiClient.getInstance().create(AccountApi.class).checkActive(request).subscribeOn(AppSchedulers.io()).compose(RxHelper.applySchedulers()).subscribeWith(new ApiObserver<CheckActiveResponse>() {
            @Override
            public void onFailure(Throwable th) {
            }

            @Override
            public void onSuccess(CheckActiveResponse checkInfoResp) {
                if (checkInfoResp != null) {
                    if (checkInfoResp.isInvalid()) {
                        UserSession.getUser().setActive(false);
                        UserSession.save();
                        AA.setVip(false);
                        return;
                    }
                    Prefs.put("sp_active_check_time_key", System.currentTimeMillis());
                    UserSession.setCheckInfo(checkInfoResp.checkInfo);
                    UserSession.save();
                }
            }
        }));
    }

    @Override
    public boolean isVipUser() {
        return AA.getInstance().isVip();
    }

    @Override
    public void onDownloadProgress(int current, int total) {
        Dialog dialog = this.progressDialog;
        if (dialog != null && dialog.isShowing()) {
            this.progressDialog.setMax(total / 1024);
            this.progressDialog.setProgress(current / 1024);
        }
    }

    @Override
    public void onDownloadFailed(Exception e) {
        Dialog dialog = this.progressDialog;
        if (dialog != null && dialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    public void onUpgradeCheck(boolean hasNewVersion, AppVersion appVersion) {
        if (hasNewVersion && !isFinishing()) {
            showUpgradeDialog(appVersion);
        }
    }

    public final void showUpgradeDialog(final AppVersion appVersion) {
        if (Prefs.getBoolean(appVersion.versionName, false)) {
            return;
        }
        new AlertDialog.Builder(this).setTitle(getString(R.string.app_upgrade, appVersion.versionName, appVersion.versionCode)).setMessage(appVersion.changelog).setCancelable(true).setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (MAct.this.hasStoragePermission()) {
                    downloadUpdateApk(appVersion);
                } else {
                    ToastUtils.show(MAct.this, R.string.storage_permission_permission);
                }
            }
        }).setPositiveButton(R.string.btn_browser, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Navigator.openBrowser(MAct.this, ApiUrls.downloadPageUrl());
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.btn_ignore_ver, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Prefs.put(appVersion.versionName, Boolean.TRUE);
                dialog.dismiss();
            }
        }).create().show();
    }

    public final void downloadUpdateApk(AppVersion appVersion) {
        if (!TextUtils.isEmpty(appVersion.downloadUrl)) {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setMessage(getString(R.string.download_apk, appVersion.versionCode));
            this.progressDialog.setProgressStyle(1);
            this.progressDialog.setProgressNumberFormat("%1dK/%2dK");
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            if (Build.VERSION.SDK_INT < 29) {
                FileDownloader.download(appVersion.downloadUrl, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(), appVersion.versionName + ".apk", this);
                return;
            }
            if (Environment.isExternalStorageLegacy()) {
                FileDownloader.download(appVersion.downloadUrl, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(), appVersion.versionName + ".apk", this);
                return;
            }
            FileDownloader.download(appVersion.downloadUrl, getExternalFilesDir("apks").getPath(), appVersion.versionName + ".apk", this);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.iv_send_container && !ClickGuard.isFastClick()) {
            if (this.isSending.get()) {
                ToastUtils.showAt(this, R.string.my_msg_is_sending, "CENTER");
            } else if (AA.getInstance().isVip()) {
                sendMessage();
            } else {
                showActivationDialog();
            }
        }
    }

    @Override
    public void onMessageMenuClick(final View view, final MsgItem item) {
        if (this.isMultiSelect.get()) {
            super.onMessageMenuClick(view, item);
            return;
        }
        if (view.getId() == R.id.tv_msg_quote && item.msg.refMsgId > 0) {
            long now = System.currentTimeMillis();
            if (now - this.lastQuoteClickTime < ViewConfiguration.getDoubleTapTimeout()) {
                // Double tap: jump to the quoted message instead of opening it
                this.handler.removeCallbacksAndMessages(null);
                this.lastQuoteClickTime = 0L;
                addDisposable(RxHelper.runTask(new BackgroundTask<Integer>() {
                    @Override
                    public Integer doInBackground() {
                        for (int i = 0; i < MAct.this.adapter.getData().size(); i++) {
                            if (item.msg.refMsgId == MAct.this.adapter.getItem(i).msg.id) {
                                return i;
                            }
                        }
                        return -1;
                    }

                    @Override
                    public void onResult(Integer v) {
                        if (v.intValue() < 0) {
                            MAct.this.loadPage(MAct.this.currentPage + 1);
                        } else {
                            MAct.this.scrollToPosition(v);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                    }
                }));
                return;
            }
            this.lastQuoteClickTime = now;
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    bundle.putLong("app_chat_msg_id", item.msg.refMsgId);
                    Navigator.start(MAct.this, RefMsgAct.class, bundle);
                    MAct.this.overridePendingTransition(android.R.anim.fade_in, R.anim.fast_fade_out);
                    MAct.this.lastQuoteClickTime = 0L;
                }
            }, this.doubleTapDelay);
            return;
        }
        if (view.getId() == R.id.tv_share_chat) {
            if (!AA.getInstance().isVip()) {
                showActivationDialog();
                return;
            }
            List<MsgItem> list = new ArrayList<>();
            int index = this.adapter.getData().indexOf(item);
            if (item.msg.reqType == 1) {
                list.add(item);
                MsgItem nextItem = this.adapter.getItem(index + 1);
                if (nextItem instanceof UserMsgItem) {
                    list.add(nextItem);
                }
            } else {
                MsgItem prevItem = this.adapter.getItem(index - 1);
                if (prevItem instanceof UserMsgItem) {
                    list.add(prevItem);
                }
                list.add(item);
            }
            new ChatSharer(this, AA.getShareInfo()).share(list);
            return;
        }
        super.onMessageMenuClick(view, item);
    }

    @Override
    public boolean onMessageLongClick(View v, final MsgItem msgItemViewModel) {
        return true;
    }

    @Override
    public void sendChatRequest(UserMsgItem userMessage, List<ChatMessage> requestMessages) {
        float temperature;
        float presencePenalty;
        float frequencyPenalty;
        boolean isConversation;
        List<ChatMessage> presetMessages = new ArrayList<>();
        ChatPreset preset = this.chatPreset;
        if (preset != null) {
            if (!preset.useMessages() || this.chatPreset.messages == null || this.chatPreset.messages.size() <= 0) {
                if (TextHelper.isNotBlank(this.chatPreset.desc)) {
                    presetMessages.add(0, new ChatMessage("system", this.chatPreset.desc));
                }
            } else {
                for (PresetMessage presetMessage : this.chatPreset.messages) {
                    presetMessages.add(new ChatMessage(presetMessage.role, presetMessage.desc));
                }
            }
            temperature = this.chatPreset.temperature;
            presencePenalty = this.chatPreset.presence_penalty;
            frequencyPenalty = this.chatPreset.frequency_penalty;
            isConversation = this.chatPreset.isConversation;
        } else {
            float defaultTemperature = AppSdk.INSTANCE.getChatSettings().temperature;
            temperature = defaultTemperature;
            presencePenalty = defaultTemperature;
            frequencyPenalty = defaultTemperature;
            isConversation = false;
        }
        ChatRequest request = new ChatRequest();
        if (this.useGpt4Once.get()) {
            this.useGpt4Once.set(false);
            request.model = "gpt-4";
        } else {
            request.model = this.chatPreset != null ? this.chatPreset.getModel() : "gpt-3.5-turbo";
        }
        request.temperature = temperature;
        request.presence_penalty = presencePenalty;
        request.frequency_penalty = frequencyPenalty;
        request.stream = true;
        if (TextHelper.isSame(request.model, "gpt-4") || TextHelper.isSame(request.model, "gpt-4-32k")) {
            String authCode = AA.getInstance().getAuthCode();
            String activeCode = AA.getInstance().getActiveCode();
            if (TextHelper.isBlank(authCode) || TextHelper.isBlank(activeCode)) {
                fetchActiveCode();
                ToastUtils.show(this, R.string.gpt4_is_querying);
                return;
            }
        }
        requestChat(ApiUrls.chatUrl(""), getChatToken(), userMessage, request, isConversation, presetMessages, requestMessages);
    }

    @Override
    public void showErrorMessage(String errMsg) {
        if (isFinishing()) {
            return;
        }
        Dialog dialog = this.progressDialog;
        if (dialog != null && dialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        UpdateChecker.showResult(this, errMsg);
    }

    @Override
    public void showActivationDialog() {
        if (!UserSession.isLoggedIn()) {
            Navigator.startForResult(this, LoginAct.class, 600);
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.input_activation_code_view, null);
        this.activationDialog = new AlertDialog.Builder(this, R.style.AppAlertDialog).setView(view).setCancelable(false).create();
        final EditText etCode = (EditText) view.findViewById(R.id.et_code);
        ((TextView) view.findViewById(R.id.tv_sure)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = etCode.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    ToastUtils.show(MAct.this, R.string.app_vip_active_code_is_empty);
                } else {
                    activateWithCode(code);
                }
            }
        });
        ((TextView) view.findViewById(R.id.tv_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MAct.this.activationDialog.dismiss();
            }
        });
        ((TextView) view.findViewById(R.id.action_buy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MAct.this.activationDialog.dismiss();
                showBuyCodeDialog();
            }
        });
        this.activationDialog.show();
        etCode.requestFocus();
    }

    public final void activateWithCode(final String code) {
        showLoading();
        ActivateRequest request = new ActivateRequest(code);
        request.deviceId = UserSession.getUser().getUserId() + "@" + HashUtils.hash(code);
        request.deviceInfo = AA.getDeviceInfo();
        addDisposable(ApiClient.getInstance().create(AccountApi.class).activate(request).subscribeOn(AppSchedulers.io()).compose(RxHelper.applySchedulers()).subscribeWith(new ApiObserver<ActivateResponse>() {
            @Override
            public void onFailure(Throwable th) {
                ToastUtils.showText(MAct.this, th.getLocalizedMessage());
                MAct.this.hideLoading();
            }

            @Override
            public void onSuccess(ActivateResponse resp) {
                if (resp != null && resp.isSuccess()) {
                    UserInfo userInfo = UserSession.getUser();
                    userInfo.setCodeHash(HashUtils.hash(code));
                    userInfo.setActive(true);
                    AA.setVip(true);
                    UserSession.save();
                    AA.getInstance().setActiveCode(code);
                    MAct.this.checkActiveState();
                    MAct.this.fetchActiveCode();
                    MAct.this.activationDialog.dismiss();
                } else {
                    ToastUtils.showText(MAct.this, ErrorMessages.fromActivate(resp));
                }
                MAct.this.hideLoading();
            }
        }));
    }

    public void markVipActive() {
        AA.setVip(true);
        ToastUtils.show(this, R.string.app_vip_is_active);
    }

    public final void checkActiveState() {
        CheckActiveRequest request = new CheckActiveRequest();
        request.deviceId = AA.getDeviceId();
        String stepKey = UserSession.getUser().getStepKey();
        if (!TextUtils.isEmpty(stepKey)) {
            request.stepKey = stepKey;
        }
        addDisposable(ApiClient.getInstance().create(AccountApi.class).checkActive(request).subscribeOn(AppSchedulers.io()).compose(RxHelper.applySchedulers()).subscribeWith(new ApiObserver<CheckActiveResponse>() {
            @Override
            public void onFailure(Throwable th) {
                ToastUtils.showText(MAct.this, th.getLocalizedMessage());
                MAct.this.hideLoading();
            }

            @Override
            public void onSuccess(CheckActiveResponse resp) {
                if (resp != null && resp.isSuccess()) {
                    Prefs.put("sp_active_check_time_key", System.currentTimeMillis());
                    UserSession.setCheckInfo(resp.checkInfo);
                    UserSession.save();
                    MAct.this.activationDialog.dismiss();
                    MAct.this.markVipActive();
                } else {
                    ToastUtils.showText(MAct.this, ErrorMessages.fromCheck(resp));
                }
                MAct.this.hideLoading();
            }
        }));
    }

    public final void fetchActiveCode() {
        addDisposable(ApiClient.getInstance().create(AccountApi.class).getDevices().map(new MapFunction<DeviceListResponse, CheckActiveResponse>() {
            @Override
            public CheckActiveResponse apply(DeviceListResponse resp) throws Exception {
                if (resp != null && resp.isSuccess()) {
                    String activeCode = resp.devices.get(0).activeCode;
                    CodeUrlResponse urlResponse = HttpHelper.post(ApiUrls.authCodeUrl(), new CodeUrlRequest(activeCode));
                    if (urlResponse != null && urlResponse.data != null && TextHelper.isNotBlank(urlResponse.data.url)) {
                        Uri uri = Uri.parse(urlResponse.data.url);
                        if (uri != null) {
                            AA.getInstance().setAuthCode(uri.getQueryParameter("code"));
                        }
                        AA.getInstance().setActiveCode(activeCode);
                    }
                }
                return null;
            }
        }).subscribeOn(AppSchedulers.io()).compose(RxHelper.applySchedulers()).subscribeWith(new ApiObserver<CheckActiveResponse>() {
            @Override
            public void onComplete() {
                MAct.this.hideLoading();
            }

            @Override
            public void onFailure(Throwable th) {
            }

            @Override
            public void onSuccess(CheckActiveResponse e) {
            }
        }));
    }

    public final void showBuyCodeDialog() {
        MAct mAct = this;
        new MessageDialog.Builder(this).title(R.string.user_buy_code_title).content(Html.fromHtml(getString(R.string.user_buy_code_desc))).positiveText(R.string.btn_buy).onPositive((dialog, which) -> mAct.onBuyCodeConfirmed(dialog, which)).show();
    }

    private void onBuyCodeConfirmed(MessageDialog dialog, DialogButton which) {
        openAccountsLogin();
    }

    public final void openAccountsLogin() {
        showLoading();
        addDisposable(ApiClient.getInstance().create(AccountApi.class).getLoginToken().subscribeOn(AppSchedulers.io()).compose(RxHelper.applySchedulers()).subscribeWith(new ApiObserver<LoginTokenResponse>() {
            @Override
            public void onFailure(Throwable th) {
                Navigator.openUrl(MAct.this, "https://accounts.app.example");
                MAct.this.hideLoading();
            }

            @Override
            public void onSuccess(LoginTokenResponse value) {
                if (value.isSuccess() && value.data != null) {
                    Navigator.openUrl(MAct.this, "https://accounts.app.example/auth/token/login?token=" + value.data.token);
                } else {
                    Navigator.openUrl(MAct.this, "https://accounts.app.example");
                }
                MAct.this.hideLoading();
            }
        }));
    }
}
