/*
 * Runs the main chat screen: a drawer holds the user page, the prompt picked elsewhere is read
 * back from preferences, and sending, sharing and the larger models are gated on the activation
 * state kept in AA. Chat requests take temperature, penalties, model and preset messages from the
 * current prompt and are streamed by the base class. Activation runs from showActivationDialog to
 * activateWithCode, then checkActiveState and fetchActiveCode, while checkActiveStatus
 * re-validates active accounts on a timer. Update checks go from checkUpdate to onUpdateChecked,
 * showUpgradeDialog and downloadUpdateApk, and the download callbacks and showErrorMessage all act
 * on the shared progressDialog.
 */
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;

import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.AA;
import com.ixbevan.star.wars.ext.AppSdk;
import com.ixbevan.star.wars.ui.chat.BaseChatAct;
import com.ixbevan.star.wars.ui.chat.RefMsgAct;
import com.ixbevan.star.wars.ui.home.MyFragment;

import java.util.ArrayList;
import java.util.List;

import app.chat.common.ApiHelper;
import app.chat.common.ApiMessage;
import app.chat.common.ApiService;
import app.chat.common.ActivateRequest;
import app.chat.common.ActivationRequest;
import app.chat.common.ApiClient;
import app.chat.common.ApiSubscriber;
import app.chat.common.AppLinks;
import app.chat.common.ApkDownloader;
import app.chat.common.ChatItemModel;
import app.chat.common.ChatRequest;
import app.chat.common.ChatShareHelper;
import app.chat.common.CheckStatusResponse;
import app.chat.common.ClickGuard;
import app.chat.common.CodeQueryRequest;
import app.chat.common.CodeQueryResponse;
import app.chat.common.CommonResponse;
import app.chat.common.ConfirmDialog;
import app.chat.common.DeviceListResponse;
import app.chat.common.DialogAction;
import app.chat.common.DownloadListener;
import app.chat.common.ErrorMessageHelper;
import app.chat.common.JsonUtils;
import app.chat.common.LoginTokenResponse;
import app.chat.common.MapFunction;
import app.chat.common.MessageViewModel;
import app.chat.common.PreferenceUtils;
import app.chat.common.PromptInfo;
import app.chat.common.PromptMessage;
import app.chat.common.ReleaseInfo;
import app.chat.common.ReleaseSource;
import app.chat.common.RequestOptions;
import app.chat.common.RxTask;
import app.chat.common.RxTransformers;
import app.chat.common.SchedulerProvider;
import app.chat.common.SessionEditor;
import app.chat.common.StringCodec;
import app.chat.common.StringUtils;
import app.chat.common.ToastUtils;
import app.chat.common.UpdateCheckListener;
import app.chat.common.UpdateChecker;
import app.chat.common.UserMessageItem;
import app.chat.common.UserSession;
import app.chat.common.WebLauncher;

public class MAct extends BaseChatAct implements DownloadListener, UpdateCheckListener {
    /**
     * Rebuilt on every showActivationDialog call; closed by its own buttons and by a successful
     * activation or status check.
     */
    public AlertDialog activationDialog;
    /**
     * Created by downloadUpdateApk; the download callbacks and showErrorMessage only act on it
     * while it is showing.
     */
    public ProgressDialog progressDialog;
    public MyFragment myFragment;
    public ActionBarDrawerToggle drawerToggle;

    @Override
    public void initView(Bundle bundle) {
        // The base setup runs first because the drawer code below reads the inherited binding.
        super.initView(bundle);
        // the personal page in the drawer
        myFragment = new MyFragment();
        // A fragment commit is asynchronous, so myFragment's views may not exist yet when initView
        // returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.drawer_container, myFragment).commit();
        drawerToggle = new ActionBarDrawerToggle(this, binding.drawerLayout, R.string.app_name, R.string.app_name);
        binding.drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // syncState makes the home indicator match whether the drawer is open or closed at this
        // moment.
        drawerToggle.syncState();
        // Codes are fetched here only when no auth code is cached yet.
        if (StringUtils.isEmpty(AA.getInstance().getAuthCode())) {
            fetchActiveCode();
        }
        currentPrompt = pickedPrompt();
    }

    /** The prompt picked in PromptsAct, or null. */
    public PromptInfo pickedPrompt() {
        // The prompt is kept as JSON under sp_chat_prompt and parsed into a new PromptInfo on
        // every call.
        return JsonUtils.fromJson(PreferenceUtils.getString("sp_chat_prompt", ""), PromptInfo.class);
    }

    /** Back from PromptsAct: the picked prompt is used, and the history is that of a newly picked one. */
    @Override
    protected void onResume() {
        super.onResume();
        PromptInfo picked = pickedPrompt();
        if (picked == null) {
            return;
        }
        // Prompts are compared by id, so picking the same prompt again with edited settings
        // updates currentPrompt but keeps the loaded messages.
        boolean changed = currentPrompt == null || picked.id != currentPrompt.id;
        currentPrompt = picked;
        if (changed) {
            // A different prompt drops the shown messages, resets paging and reloads from page 0.
            adapter.getItems().clear();
            adapter.notifyDataSetChanged();
            currentPage = 0;
            loadPage(0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button first and consumes it by opening or closing the
        // drawer.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoginStateChanged() {
        myFragment.refreshUserInfo();
    }

    @Override
    public void checkUpdate() {
        try {
            // getPreferences(0) is this activity's private preference file; the result comes back
            // through onUpdateChecked because this activity is the listener.
            if (UpdateChecker.shouldCheck(getPreferences(0))) {
                new UpdateChecker.Builder().url(ReleaseSource.apiUrl()).manual(false).preferences(getPreferences(0)).versionCode(109072).build().check(this);
            }
        } catch (Exception e) {
            // Any exception from the check is printed and swallowed, so it does not reach the
            // caller.
            e.printStackTrace();
        }
    }

    @Override
    public void checkActiveStatus() {
        // Only logged-in accounts that are already active are re-checked.
        if (!UserSession.current().hasAccount()) {
            return;
        }
        if (!UserSession.current().isActive()) {
            return;
        }
        // Re-check the activation at most every 6 hours
        long elapsedSeconds = (System.currentTimeMillis() - PreferenceUtils.getLong("sp_active_check_time_key", 0L)) / 1000;
        if (elapsedSeconds < 21600) {
            return;
        }
        ActivationRequest request = new ActivationRequest();
        request.deviceId = UserSession.getDeviceId();
        String stepKey = UserSession.current().getStepKey();
        // The step key is sent only when the session has a non-empty one.
        if (!TextUtils.isEmpty(stepKey)) {
            request.stepKey = stepKey;
        }
        addDisposable(ApiClient.getInstance().create(ApiService.class).checkStatus(request).subscribeOn(SchedulerProvider.io()).compose(RxTransformers.applySchedulers()).subscribeWith(new ApiSubscriber<CheckStatusResponse>() {
            // Failures are ignored and the stored time stays unchanged, so the next call tries
            // again.
            @Override
            public void onFailure(Throwable th) {
            }

            @Override
            public void onSuccess(CheckStatusResponse checkInfoResp) {
                if (checkInfoResp != null) {
                    // An expired result clears the active flag in both the session and AA and
                    // leaves the check time as it was.
                    if (checkInfoResp.isExpired()) {
                        UserSession.current().setActive(false);
                        UserSession.save();
                        AA.setActivated(false);
                        return;
                    }
                    // Only a valid, non-expired result restarts the 21600 second window.
                    PreferenceUtils.putLong("sp_active_check_time_key", System.currentTimeMillis());
                    UserSession.setCheckInfo(checkInfoResp.checkInfo);
                    UserSession.save();
                }
            }
        }));
    }

    @Override
    public boolean checkLoginState() {
        // Being logged in here means the activation flag in AA.
        return AA.getInstance().isActivated();
    }

    @Override
    public void onDownloadProgress(int current, int total) {
        Dialog dialog = this.progressDialog;
        if (dialog != null && dialog.isShowing()) {
            // Sizes are shown in whole KiB by integer division: a total of 5242880 bytes gives a
            // maximum of 5120, matching the %1dK/%2dK format.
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
    public void onDownloadComplete(String apk) {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        // The dialog is closed before the base class handles the finished file.
        super.onDownloadComplete(apk);
    }

    @Override
    public void onUpdateChecked(boolean hasNewVersion, ReleaseInfo appVersion) {
        // No dialog is built for an activity that is already finishing.
        if (hasNewVersion && !isFinishing()) {
            showUpgradeDialog(appVersion);
        }
    }

    public final void showUpgradeDialog(final ReleaseInfo appVersion) {
        // The version name itself is the preference key, so an ignored version is never offered
        // again, while a new version name shows the dialog again.
        if (PreferenceUtils.getBoolean(appVersion.versionName, false)) {
            return;
        }
        new AlertDialog.Builder(this).setTitle(getString(R.string.app_upgrade, appVersion.versionName, appVersion.versionCode)).setMessage(appVersion.changelog).setCancelable(true).setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without storage permission the button only shows a toast and starts no download.
                if (MAct.this.hasStoragePermission()) {
                    downloadUpdateApk(appVersion);
                } else {
                    ToastUtils.show(MAct.this, R.string.storage_permission_permission);
                }
            }
        }).setNeutralButton(R.string.btn_browser, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WebLauncher.openUrl(MAct.this, AppLinks.downloadPage());
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.btn_ignore_ver, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stores the flag that showUpgradeDialog reads to skip this version.
                PreferenceUtils.putBoolean(appVersion.versionName, Boolean.TRUE);
                dialog.dismiss();
            }
        }).create().show();
    }

    public final void downloadUpdateApk(ReleaseInfo appVersion) {
        // With an empty download URL nothing happens and no progress dialog appears.
        if (!TextUtils.isEmpty(appVersion.downloadUrl)) {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setMessage(getString(R.string.download_apk, appVersion.versionCode));
            // Style 1 is the horizontal bar; the dialog can't be cancelled, so it stays until a
            // download callback or showErrorMessage closes it.
            this.progressDialog.setProgressStyle(1);
            this.progressDialog.setProgressNumberFormat("%1dK/%2dK");
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            // Below API 29 the APK goes to public Downloads; from API 29 it goes there only under
            // legacy external storage, otherwise to the app's own apks folder, each named
            // versionName plus .apk.
            if (Build.VERSION.SDK_INT < 29) {
                ApkDownloader.download(appVersion.downloadUrl, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(), appVersion.versionName + ".apk", this);
                return;
            }
            if (Environment.isExternalStorageLegacy()) {
                ApkDownloader.download(appVersion.downloadUrl, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(), appVersion.versionName + ".apk", this);
                return;
            }
            ApkDownloader.download(appVersion.downloadUrl, getExternalFilesDir("apks").getPath(), appVersion.versionName + ".apk", this);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the send button is handled here, and ClickGuard drops rapid repeat taps.
        if (v.getId() == R.id.iv_send_container && !ClickGuard.isFastClick()) {
            // While a reply is still being sent, a new send is refused with a centred toast.
            if (this.isSending.get()) {
                ToastUtils.showAt(this, R.string.my_msg_is_sending, "CENTER");
            } else if (AA.getInstance().isActivated()) {
                sendInput();
            } else {
                // Users who are not activated get the activation dialog, or the login screen if
                // not logged in.
                showActivationDialog();
            }
        }
    }

    @Override
    public void onItemClick(final View view, final ChatItemModel item) {
        // In multi-select mode every click goes to the base class.
        if (this.isMultiSelect.get()) {
            super.onItemClick(view, item);
            return;
        }
        // A refMsgId above 0 means the message quotes another one.
        if (view.getId() == R.id.tv_msg_quote && item.message.refMsgId > 0) {
            long now = System.currentTimeMillis();
            if (now - this.lastQuoteClickTime < ViewConfiguration.getDoubleTapTimeout()) {
                // Double tap: jump to the quoted message instead of opening it
                this.handler.removeCallbacksAndMessages(null);
                this.lastQuoteClickTime = 0L;
                // The search returns the index of the quoted message among the loaded items, or
                // -1.
                addDisposable(RxTransformers.submit(new RxTask<Integer>() {
                    @Override
                    public Integer execute() {
                        for (int i = 0; i < MAct.this.adapter.getItems().size(); i++) {
                            if (item.message.refMsgId == MAct.this.adapter.getItem(i).message.id) {
                                return i;
                            }
                        }
                        return -1;
                    }

                    @Override
                    public void onSuccess(Integer v) {
                        if (v.intValue() < 0) {
                            // If the quoted message is not loaded, the next page is loaded, but
                            // the search is not repeated afterwards.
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
            // A first tap only records its time and delays the open, so a second tap in time can
            // cancel it.
            this.lastQuoteClickTime = now;
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    bundle.putLong("app_chat_msg_id", item.message.refMsgId);
                    WebLauncher.start(MAct.this, RefMsgAct.class, bundle);
                    MAct.this.overridePendingTransition(android.R.anim.fade_in, R.anim.fast_fade_out);
                    // Resetting the time makes the next tap start a fresh pair.
                    MAct.this.lastQuoteClickTime = 0L;
                }
            }, this.doubleTapTimeout);
            return;
        }
        if (view.getId() == R.id.tv_share_chat) {
            // Sharing also requires activation.
            if (!AA.getInstance().isActivated()) {
                showActivationDialog();
                return;
            }
            List<ChatItemModel> list = new ArrayList<>();
            int index = this.adapter.getItems().indexOf(item);
            // When reqType is 1 the item is shared with the next item if that is a
            // MessageViewModel but not a UserMessageItem; otherwise with the preceding
            // UserMessageItem, placed first, giving e.g. [question, answer].
            if (item.message.reqType == 1) {
                list.add(item);
                ChatItemModel nextItem = this.adapter.getItem(index + 1);
                if (nextItem instanceof MessageViewModel && !(nextItem instanceof UserMessageItem)) {
                    list.add(nextItem);
                }
            } else {
                ChatItemModel prevItem = this.adapter.getItem(index - 1);
                if (prevItem instanceof UserMessageItem) {
                    list.add(prevItem);
                }
                list.add(item);
            }
            new ChatShareHelper(this, AA.getShareInfo()).share(list);
            return;
        }
        super.onItemClick(view, item);
    }

    @Override
    public boolean onItemLongClick(View v, final ChatItemModel item) {
        // Returning true consumes every long click, so base long-press handling never runs.
        return true;
    }

    @Override
    public void sendChatRequest(MessageViewModel userMessage, List<ApiMessage> requestMessages) {
        float temperature;
        float presencePenalty;
        float frequencyPenalty;
        boolean isConversation;
        List<ApiMessage> presetMessages = new ArrayList<>();
        PromptInfo preset = this.currentPrompt;
        // Without a prompt, the SDK's default temperature is used with zero penalties and no
        // conversation mode.
        if (preset != null) {
            // Single-role prompts, or multi-role prompts without messages, add at most one system
            // message from desc; multi-role prompts add each preset message with its own role, in
            // order.
            if (!preset.isMultiRole() || this.currentPrompt.messages == null || this.currentPrompt.messages.size() <= 0) {
                if (StringUtils.isNotEmpty(this.currentPrompt.desc)) {
                    presetMessages.add(0, new ApiMessage("system", this.currentPrompt.desc));
                }
            } else {
                for (PromptMessage presetMessage : this.currentPrompt.messages) {
                    presetMessages.add(new ApiMessage(presetMessage.role, presetMessage.desc));
                }
            }
            temperature = this.currentPrompt.temperature;
            presencePenalty = this.currentPrompt.presence_penalty;
            frequencyPenalty = this.currentPrompt.frequency_penalty;
            isConversation = this.currentPrompt.isConversation;
        } else {
            float defaultTemperature = AppSdk.INSTANCE.getChatSettings().temperature;
            temperature = defaultTemperature;
            presencePenalty = 0;
            frequencyPenalty = 0;
            isConversation = false;
        }
        ChatRequest request = new ChatRequest();
        // The one-shot flag is cleared before sending, so it affects only this request.
        if (this.useGpt4Once.get()) {
            this.useGpt4Once.set(false);
            request.model = "gpt-4";
        } else {
            request.model = this.currentPrompt != null ? this.currentPrompt.getModel() : "gpt-3.5-turbo";
        }
        request.temperature = temperature;
        request.presence_penalty = presencePenalty;
        request.frequency_penalty = frequencyPenalty;
        request.stream = true;
        // Both larger models need the auth and active codes; if either is missing the codes are
        // refetched, the loading item fails with a message, and the user has to send again.
        if (StringUtils.equals(request.model, "gpt-4") || StringUtils.equals(request.model, "gpt-4-32k")) {
            String authCode = AA.getInstance().getAuthCode();
            String activeCode = AA.getInstance().getActiveCode();
            if (StringUtils.isEmpty(authCode) || StringUtils.isEmpty(activeCode)) {
                fetchActiveCode();
                ToastUtils.show(this, R.string.gpt4_is_querying);
                failLoadingItem(getString(R.string.gpt4_is_querying));
                return;
            }
        }
        // Preset messages and history are passed separately to the base streaming call.
        streamCompletion(RequestOptions.completionsUrl(""), buildHeaders(), userMessage, request, isConversation, presetMessages, requestMessages);
    }

    @Override
    public void showErrorMessage(String errMsg) {
        // A finishing activity shows no error.
        if (isFinishing()) {
            return;
        }
        Dialog dialog = this.progressDialog;
        if (dialog != null && dialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        // The progress dialog is closed first so the result is not hidden behind it.
        UpdateChecker.showResult(this, errMsg);
    }

    @Override
    public void showActivationDialog() {
        if (!UserSession.isLoggedIn()) {
            // A user who is not logged in goes to the login screen with request code 600 and no
            // dialog is built.
            WebLauncher.startForResult(this, LoginAct.class, 600);
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.input_activation_code_view, null);
        // The dialog can't be cancelled: only its buttons or a successful activation close it.
        this.activationDialog = new AlertDialog.Builder(this, R.style.AppAlertDialog).setView(view).setCancelable(false).create();
        final EditText etCode = (EditText) view.findViewById(R.id.et_code);
        ((TextView) view.findViewById(R.id.tv_sure)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is trimmed; a blank entry shows a toast and leaves the dialog open.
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
        // The device id sent is the user id, "@", and the encoded code.
        request.deviceId = UserSession.current().getUserId() + "@" + StringCodec.encode(code);
        request.deviceInfo = AA.getDeviceInfo();
        addDisposable(ApiClient.getInstance().create(ApiService.class).activate(request).subscribeOn(SchedulerProvider.io()).compose(RxTransformers.applySchedulers()).subscribeWith(new ApiSubscriber<CommonResponse>() {
            @Override
            public void onFailure(Throwable th) {
                ToastUtils.showMessage(MAct.this, th.getLocalizedMessage());
                MAct.this.hideLoading();
            }

            @Override
            public void onSuccess(CommonResponse resp) {
                if (resp != null && resp.isSuccess()) {
                    SessionEditor userInfo = UserSession.current();
                    // On success the encoded code becomes the auth key, both activation flags are
                    // set and saved, and the raw code is cached before the status check and code
                    // refresh run.
                    userInfo.setAuthKey(StringCodec.encode(code));
                    userInfo.setActive(true);
                    AA.setActivated(true);
                    UserSession.save();
                    AA.getInstance().setActiveCode(code);
                    MAct.this.checkActiveState();
                    MAct.this.fetchActiveCode();
                    MAct.this.activationDialog.dismiss();
                } else {
                    ToastUtils.showMessage(MAct.this, ErrorMessageHelper.activationError(resp));
                }
                // Loading is hidden on both success and rejection.
                MAct.this.hideLoading();
            }
        }));
    }

    public void markVipActive() {
        AA.setActivated(true);
        ToastUtils.show(this, R.string.app_vip_is_active);
    }

    public final void checkActiveState() {
        // Unlike checkActiveStatus this runs without the account or timer checks and reports its
        // result to the user, restarting the check timer on success.
        ActivationRequest request = new ActivationRequest();
        request.deviceId = UserSession.getDeviceId();
        String stepKey = UserSession.current().getStepKey();
        if (!TextUtils.isEmpty(stepKey)) {
            request.stepKey = stepKey;
        }
        addDisposable(ApiClient.getInstance().create(ApiService.class).checkStatus(request).subscribeOn(SchedulerProvider.io()).compose(RxTransformers.applySchedulers()).subscribeWith(new ApiSubscriber<CheckStatusResponse>() {
            @Override
            public void onFailure(Throwable th) {
                ToastUtils.showMessage(MAct.this, th.getLocalizedMessage());
                MAct.this.hideLoading();
            }

            @Override
            public void onSuccess(CheckStatusResponse resp) {
                if (resp != null && resp.isSuccess()) {
                    PreferenceUtils.putLong("sp_active_check_time_key", System.currentTimeMillis());
                    UserSession.setCheckInfo(resp.checkInfo);
                    UserSession.save();
                    MAct.this.activationDialog.dismiss();
                    MAct.this.markVipActive();
                } else {
                    ToastUtils.showMessage(MAct.this, ErrorMessageHelper.checkError(resp));
                }
                MAct.this.hideLoading();
            }
        }));
    }

    public final void fetchActiveCode() {
        // The code query inside map runs on the same io scheduler as the device request.
        addDisposable(ApiClient.getInstance().create(ApiService.class).getDevices().map(new MapFunction<DeviceListResponse, CheckStatusResponse>() {
            @Override
            public CheckStatusResponse apply(DeviceListResponse resp) throws Exception {
                if (resp != null && resp.isSuccess()) {
                    // Only the first device's active code is used.
                    String activeCode = resp.devices.get(0).activeCode;
                    CodeQueryResponse urlResponse = ApiHelper.queryCode(RequestOptions.getBaseUrl(), new CodeQueryRequest(activeCode));
                    if (urlResponse != null && urlResponse.data != null && StringUtils.isNotEmpty(urlResponse.data.url)) {
                        Uri uri = Uri.parse(urlResponse.data.url);
                        if (uri != null) {
                            // The auth code is the code query parameter of the returned URL: a
                            // query of code=abc stores abc.
                            AA.getInstance().setAuthCode(uri.getQueryParameter("code"));
                        }
                        // The active code is cached only when the query returned a non-empty URL.
                        AA.getInstance().setActiveCode(activeCode);
                    }
                }
                return null;
            }
        }).subscribeOn(SchedulerProvider.io()).compose(RxTransformers.applySchedulers()).subscribeWith(new ApiSubscriber<CheckStatusResponse>() {
            @Override
            public void onComplete() {
                // Loading is hidden on completion, and failures show nothing.
                MAct.this.hideLoading();
            }

            @Override
            public void onFailure(Throwable th) {
            }

            @Override
            public void onSuccess(CheckStatusResponse response) {
            }
        }));
    }

    public final void showBuyCodeDialog() {
        MAct mAct = this;
        // Confirming the dialog leads through onBuyCodeConfirmed to openAccountsLogin.
        new ConfirmDialog.Builder(this).title(R.string.user_buy_code_title).content(Html.fromHtml(getString(R.string.user_buy_code_desc))).positiveText(R.string.btn_buy).onPositive((dialog, which) -> mAct.onBuyCodeConfirmed(dialog, which)).show();
    }

    private void onBuyCodeConfirmed(ConfirmDialog dialog, DialogAction which) {
        openAccountsLogin();
    }

    public final void openAccountsLogin() {
        showLoading();
        // A successful token response opens the account site logged in with that token; any other
        // outcome opens the plain account site, and loading is hidden either way.
        addDisposable(ApiClient.getInstance().create(ApiService.class).getLoginToken().subscribeOn(SchedulerProvider.io()).compose(RxTransformers.applySchedulers()).subscribeWith(new ApiSubscriber<LoginTokenResponse>() {
            @Override
            public void onFailure(Throwable th) {
                WebLauncher.openUrl(MAct.this, "https://accounts.app.example");
                MAct.this.hideLoading();
            }

            @Override
            public void onSuccess(LoginTokenResponse value) {
                if (value.isSuccess() && value.data != null) {
                    WebLauncher.openUrl(MAct.this, "https://accounts.app.example/auth/token/login?token=" + value.data.token);
                } else {
                    WebLauncher.openUrl(MAct.this, "https://accounts.app.example");
                }
                MAct.this.hideLoading();
            }
        }));
    }
}
