/*
 * A chat screen that turns each typed prompt into an image-generation request and shows the first
 * returned image address as the answer, with sending gated behind an activation code. A send adds
 * a question row and a querying placeholder (the inherited loadingItem) to the adapter, then
 * sendChatRequest and queryChatGpt fill in or fail that placeholder and save both messages through
 * MessageStore. Activation runs showActivationDialog, then submitActivationCode, then
 * checkActivationCode, each updating UserSession and AA and closing the shared activationDialog.
 * syncActivationCode fills AA's auth and active codes from the device list, and no image request
 * is sent until both are present. The inherited isSending, loadingItem and currentPrompt are
 * shared by all these network callbacks.
 */
package com.ixbevan.star.wars.ui;

import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.ObservableBoolean;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.AA;
import com.ixbevan.star.wars.ui.chat.BaseChatAct;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.chat.common.CodeQueryResponse;
import app.chat.common.CodeQueryRequest;
import app.chat.common.SchedulerProvider;
import app.chat.common.CommonResponse;
import app.chat.common.ApiClient;
import app.chat.common.ImageData;
import app.chat.common.RxTransformers;
import app.chat.common.ChatConstants;
import app.chat.common.ActivationRequest;
import app.chat.common.ErrorMessageHelper;
import app.chat.common.ToastUtils;
import app.chat.common.CheckStatusResponse;
import app.chat.common.ChatImageViewModel;
import app.chat.common.UserSession;
import app.chat.common.MessageViewModel;
import app.chat.common.MapFunction;
import app.chat.common.ChatItemModel;
import app.chat.common.LoginTokenResponse;
import app.chat.common.ImageRequest;
import app.chat.common.ImageResponse;
import app.chat.common.ClickGuard;
import app.chat.common.SessionEditor;
import app.chat.common.DialogAction;
import app.chat.common.StringCodec;
import app.chat.common.ChatMessage;
import app.chat.common.ConfirmDialog;
import app.chat.common.ApiService;
import app.chat.common.ActivateRequest;
import app.chat.common.DeviceListResponse;
import app.chat.common.RequestOptions;
import app.chat.common.MessageStore;
import app.chat.common.ApiSubscriber;
import app.chat.common.PromptInfo;
import app.chat.common.StringUtils;
import app.chat.common.PreferenceUtils;
import app.chat.common.ApiHelper;
import app.chat.common.WebLauncher;
import app.chat.common.ApiMessage;

public class ChatImageAct extends BaseChatAct {

    /**
     * Rebuilt on every showActivationDialog call and stays null until then; the success callbacks
     * of submitActivationCode and checkActivationCode dismiss whichever instance was built last.
     */
    public AlertDialog activationDialog;

    /**
     * Positive-button handler of the buy dialog; it ignores both arguments and opens the account
     * site through openAccountLogin.
     */
    private void onBuyConfirmed(ConfirmDialog dialog, DialogAction action) {
        openAccountLogin();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The guards run in order: rapid repeat taps are dropped first, then a send already in
        // flight, and only then is the activation state checked.
        if (view.getId() == R.id.iv_send_container) {//Sending
            if (ClickGuard.isFastClick()) {
                return;
            }
            // isSending is set in sendChatRequest and cleared by queryChatGpt's callbacks, so this
            // button allows one image request at a time.
            if (isSending.get()) {
                ToastUtils.showAt(this, R.string.my_msg_is_sending, "CENTER");
                return;
            }
            // An unactivated user gets the activation dialog instead of a send, and the typed
            // input stays in place.
            if (AA.getInstance().isActivated()) {
                sendInput();
            } else {
                showActivationDialog();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat_image, menu);
        return true;
    }

    /**
     * Runs only for an account already marked active, and at most once every six hours; a failed
     * or expired check leaves the stored time unchanged.
     */
    @Override
    public void checkActiveStatus() {
        if (!UserSession.current().hasAccount()) {
            return;
        }
        if (!UserSession.current().isActive()) {
            return;
        }
        // check at most once every six hours
        final long lastCheckTime = PreferenceUtils.getLong("sp_active_check_time_key", 0L);
        // Elapsed seconds since the last stamped check; with the default of 0 the first check
        // always passes. For example, a check stamped 5 hours ago gives 18000, below 21600, so it
        // returns early.
        long offset = (System.currentTimeMillis() - lastCheckTime) / 1000;
        if (offset < 6 * 60 * 60) {
            return;
        }
        // Same request shape as checkActivationCode: the device id, plus the step key only when
        // one is stored.
        ActivationRequest request = new ActivationRequest();
        request.deviceId = UserSession.getDeviceId();
        String stepKey = UserSession.current().getStepKey();
        if (!TextUtils.isEmpty(stepKey)) {
            request.stepKey = stepKey;
        }

        addDisposable(ApiClient.getInstance().create(ApiService.class)
                .checkStatus(request)
                .subscribeOn(SchedulerProvider.io())
                .compose(RxTransformers.applySchedulers())
                .subscribeWith(new ApiSubscriber<CheckStatusResponse>() {
                    // Network failures are ignored, so the next call retries because the time was
                    // not stamped.
                    @Override
                    public void onFailure(Throwable t) {
                    }

                    @Override
                    public void onSuccess(CheckStatusResponse response) {
                        if (response != null) {
                            if (response.isExpired()) {//expired
                                UserSession.current().setActive(false);
                                UserSession.save();
                                AA.setActivated(false);
                            } else {
                                // Only a non-expired answer stamps the check time, which starts a
                                // new six-hour window.
                                PreferenceUtils.putLong("sp_active_check_time_key", System.currentTimeMillis());
                                UserSession.setCheckInfo(response.checkInfo);
                                UserSession.save();
                            }
                        }
                    }
                }));
    }

    @Override
    public boolean checkLoginState() {
        // Login state here is the same as AA's activation flag, not the UserSession login used by
        // showActivationDialog.
        return AA.getInstance().isActivated();
    }

    @Override
    public void showActivationDialog() {
        // A user who is not logged in goes to LoginAct for a result under request code 600, and no
        // dialog is built.
        if (!UserSession.isLoggedIn()) {
            WebLauncher.startForResult(this, LoginAct.class, 600);
            return;
        }

        View view = LayoutInflater.from(this).inflate(R.layout.input_activation_code_view, null);
        // Not cancelable, so back presses and outside taps do not close it; only the cancel, buy
        // or success paths do.
        activationDialog = new AlertDialog.Builder(this, R.style.AppAlertDialog)
                .setView(view)
                .setCancelable(false)
                .create();

        final EditText codeInput = view.findViewById(R.id.et_code);
        TextView sureButton = view.findViewById(R.id.tv_sure);
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is trimmed, so input of only spaces counts as empty and shows a toast
                // instead of calling the server.
                String code = codeInput.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    ToastUtils.show(ChatImageAct.this, R.string.app_vip_active_code_is_empty);
                } else {
                    submitActivationCode(code);
                }
            }
        });

        TextView cancelButton = view.findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activationDialog.dismiss();
            }
        });

        TextView buyButton = view.findViewById(R.id.action_buy);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first so the buy dialog does not open on top of the code dialog.
                activationDialog.dismiss();
                showBuyDialog();
            }
        });

        activationDialog.show();
        codeInput.requestFocus();
    }

    /**
     * Both branches call super, so in multi-select and normal mode a tap is handled the same way.
     */
    @Override
    public void onItemClick(View view, ChatItemModel item) {
        if (isMultiSelect.get()) {
            super.onItemClick(view, item);
            return;
        }
        super.onItemClick(view, item);
    }

    /**
     * Builds two rows: the user's question (reqType 1) and an empty answer placeholder (reqType 4)
     * that the image callbacks fill in later.
     */
    @Override
    public void sendMessage(String message, List<ChatMessage> messages) {
        //Create a request message
        ChatMessage request = new ChatMessage();
        request.msgTime = System.currentTimeMillis();
        request.userId = 0;
        // A locally set nickname wins over the account nickname, and a local avatarPath wins over
        // the account avatar.
        request.nickname = StringUtils.isNotEmpty(UserSession.current().localNickname) ?
                UserSession.current().localNickname :
                UserSession.current().getNickname();
        request.avatar = StringUtils.isNotEmpty(avatarPath) ? avatarPath : UserSession.current().getAvatar();
        request.reqType = 1;
        if (adapter.getItemCount() > 0) {
            // Show the time when it is far enough from the previous item
            ChatItemModel question = adapter.getItem(adapter.getItemCount() - 1);
            // For example, if the last row is older than TIME_DISPLAY_INTERVAL, the question shows
            // its time; otherwise the time is hidden as a repeat.
            request.showTime = (request.msgTime - question.getMsgTime() > ChatConstants.TIME_DISPLAY_INTERVAL);
        } else {
            request.showTime = true;
        }
        request.msg = message;
        //Add to the message list
        final MessageViewModel questionItem = new MessageViewModel(request, isMultiSelect, null);
        adapter.addItem(questionItem);

        // create answer item
        ChatMessage response = new ChatMessage();
        response.msgTime = System.currentTimeMillis();
        response.userId = 0;
        // currentPrompt is set in initView, so after init the answer is named with that prompt's
        // title rather than the fixed fallback.
        response.nickname = currentPrompt != null ? currentPrompt.title : "ChatGPT";
        response.reqType = 4;
        if (adapter.getItemCount() > 0) {
            // Show the time when it is far enough from the previous item
            ChatItemModel question = adapter.getItem(adapter.getItemCount() - 1);
            // The last item is now the question added just above, timed a moment earlier, so the
            // answer shows its time only if that small gap exceeds TIME_DISPLAY_INTERVAL.
            response.showTime = (response.msgTime - question.getMsgTime() > ChatConstants.TIME_DISPLAY_INTERVAL);
        } else {
            response.showTime = true;
        }
        response.msg = "";
        // The field is replaced on every send, and queryChatGpt's callbacks read the field when
        // they run, not a copy taken at send time.
        loadingItem = new ChatImageViewModel(response);
        loadingItem.state.set(ChatConstants.STATE_QUERYING);//querying
        adapter.addItem(loadingItem);

        scrollToBottom();
        //Send the message request
        List<ApiMessage> historyList = new ArrayList();
        historyList.add(new ApiMessage("user", message));
        sendChatRequest(questionItem, historyList);
    }

    public void prepareQuery() {
    }

    @Override
    public void sendChatRequest(MessageViewModel questionItem, List<ApiMessage> historyList) {

        ImageRequest request = new ImageRequest();
        // The prompt is exactly the question text; no earlier messages are sent.
        request.prompt = questionItem.message.msg;

        String authToken = RequestOptions.buildAuthorization("");
        final String authCode = AA.getInstance().getAuthCode();
        final String activeCode = AA.getInstance().getActiveCode();
        // Both AA codes are needed. If either is empty, the placeholder fails with a notice and
        // syncActivationCode is started, and isSending stays false so the user can send again once
        // the sync is done.
        if (!StringUtils.isNotEmpty(authCode) || !StringUtils.isNotEmpty(activeCode)) {
            ToastUtils.show(this, R.string.gpt4_is_querying);
            failLoadingItem(getString(R.string.gpt4_is_querying));
            syncActivationCode();
            return;
        }
        // Set only after every check has passed, so an early return never leaves the send button
        // blocked.
        isSending.set(true);
        queryChatGpt(authToken, buildHeaders(), questionItem, request);
    }

    public final void submitActivationCode(final String code) {
        // showLoading is closed by hideLoading in either callback of this request.
        showLoading();

        //获取请求参数
        ActivateRequest request = new ActivateRequest(code);
        // The device id joins the user id and the encoded code with "@"; for example, user id 42
        // gives "42@" followed by the encoded code.
        request.deviceId = UserSession.current().getUserId() + "@" + StringCodec.encode(code);
        request.deviceInfo = AA.getDeviceInfo();
        //执行请求
        addDisposable(ApiClient.getInstance().create(ApiService.class)
                .activate(request)
                .subscribeOn(SchedulerProvider.io())
                .compose(RxTransformers.applySchedulers())
                .subscribeWith(new ApiSubscriber<CommonResponse>() {

                    @Override
                    public void onFailure(Throwable t) {
                        ToastUtils.showMessage(ChatImageAct.this, t.getLocalizedMessage());
                        hideLoading();
                    }

                    @Override
                    public void onSuccess(CommonResponse response) {
                        // On success the encoded code is stored as the session auth key and the
                        // raw code is given to AA. checkActivationCode then confirms status and
                        // calls onActivationSuccess.
                        if (response != null && response.isSuccess()) {
                            SessionEditor editor = UserSession.current();
                            editor.setAuthKey(StringCodec.encode(code));
                            editor.setActive(true);
                            AA.setActivated(true);
                            UserSession.save();
                            AA.getInstance().setActiveCode(code);
                            checkActivationCode();
                            activationDialog.dismiss();
                        } else {
                            // A null response also reaches this branch, and ErrorMessageHelper
                            // builds the toast text from it.
                            ToastUtils.showMessage(ChatImageAct.this, ErrorMessageHelper.activationError(response));
                        }
                        hideLoading();
                    }
                }));
    }

    public void onActivationSuccess() {
        // Sets AA's flag again (already set in submitActivationCode) and tells the user activation
        // worked.
        AA.setActivated(true);
        ToastUtils.show(this, R.string.app_vip_is_active);
    }

    public final void showBuyDialog() {
        new ConfirmDialog.Builder(this)
                .title(R.string.user_buy_code_title)
                .content(Html.fromHtml(getString(R.string.user_buy_code_desc)))
                .positiveText(R.string.btn_buy)
                .onPositive(this::onBuyConfirmed)
                .show();
    }

    /**
     * Unlike checkActiveStatus, this runs with no six-hour limit and no active check, and it
     * dismisses the activation dialog when the status is confirmed.
     */
    public final void checkActivationCode() {
        ActivationRequest request = new ActivationRequest();
        request.deviceId = UserSession.getDeviceId();
        String stepKey = UserSession.current().getStepKey();
        if (!TextUtils.isEmpty(stepKey)) {
            request.stepKey = stepKey;
        }

        //respond
        addDisposable(ApiClient.getInstance().create(ApiService.class)
                .checkStatus(request)
                .subscribeOn(SchedulerProvider.io())
                .compose(RxTransformers.applySchedulers())
                .subscribeWith(new ApiSubscriber<CheckStatusResponse>() {
                    @Override
                    public void onFailure(Throwable t) {
                        ToastUtils.showMessage(ChatImageAct.this, t.getLocalizedMessage());
                        hideLoading();
                    }

                    @Override
                    public void onSuccess(CheckStatusResponse response) {
                        if (response != null && response.isSuccess()) {
                            // Stamps the same check time that checkActiveStatus reads, so a fresh
                            // activation also starts a new six-hour window.
                            PreferenceUtils.putLong("sp_active_check_time_key", System.currentTimeMillis());
                            UserSession.setCheckInfo(response.checkInfo);
                            UserSession.save();

                            activationDialog.dismiss();
                            onActivationSuccess();
                        } else {
                            ToastUtils.showMessage(ChatImageAct.this, ErrorMessageHelper.checkError(response));
                        }
                        hideLoading();
                    }
                }));
    }

    /**
     * Opens the account site, logged in with a token when one is available
     */
    public final void openAccountLogin() {
        showLoading();
        addDisposable(ApiClient.getInstance().create(ApiService.class)
                .getLoginToken()
                .subscribeOn(SchedulerProvider.io())
                .compose(RxTransformers.applySchedulers())
                .subscribeWith(new ApiSubscriber<LoginTokenResponse>() {
                    @Override
                    public void onFailure(Throwable t) {
                        // When the token request fails, the plain account site opens with no
                        // token.
                        String url = "https://accounts.service.example";
                        WebLauncher.openUrl(ChatImageAct.this, url);
                        hideLoading();
                    }

                    @Override
                    public void onSuccess(LoginTokenResponse response) {
                        String url;
                        // The token is added as a query parameter only when the call succeeded and
                        // carried data; any other answer opens the plain site.
                        if (response.isSuccess() && response.data != null) {
                            url = "https://accounts.service.example/auth/token/login?token=" + response.data.token;
                        } else {
                            url = "https://accounts.service.example";
                        }
                        WebLauncher.openUrl(ChatImageAct.this, url);
                        hideLoading();
                    }
                }));
    }

    @Override
    public boolean onItemLongClick(View view, ChatItemModel item) {
        return true;
    }

    /**
     * Sends the image request and updates the shared loadingItem and the given question row from
     * its callbacks. STATE_SUCCESS is set only in onComplete, and only if nothing has marked the
     * placeholder failed.
     */
    public void queryChatGpt(String authKey, Map<String, String> headers, final MessageViewModel questionItem, ImageRequest request) {
        addDisposable(ApiClient.getInstance().create(ApiService.class)
                .generateImages(authKey, headers, request)
                .subscribeOn(SchedulerProvider.io())
                .compose(RxTransformers.applySchedulers())
                .subscribeWith(new ApiSubscriber<ImageResponse>() {
                    @Override
                    public void onComplete() {
                        isSending.set(false);
                        if (loadingItem != null) {
                            if (!loadingItem.isFailed()) {
                                loadingItem.state.set(ChatConstants.STATE_SUCCESS);
                            }
                            // The row is found by the placeholder's index in the adapter's item
                            // list, so it refreshes correctly even if rows were added after it.
                            adapter.notifyItemChanged(adapter.getItems().indexOf(loadingItem));
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        hideLoading();
                        isSending.set(false);
                        // A throwable with a message shows that message on the placeholder;
                        // otherwise a generic failure text and toast are used.
                        if (t != null && !TextUtils.isEmpty(t.getMessage())) {
                            ToastUtils.showMessage(ChatImageAct.this, t.getMessage());
                            if (loadingItem != null) {
                                loadingItem.message.error = t.getMessage();
                                loadingItem.state.set(ChatConstants.STATE_FAILED);
                            }
                        } else {
                            if (loadingItem != null) {
                                loadingItem.message.error = getString(R.string.my_msg_response_fail);
                                loadingItem.state.set(ChatConstants.STATE_FAILED);
                            }
                            ToastUtils.show(ChatImageAct.this, R.string.failure);
                        }
                        // The question is marked failed too, so both rows of the exchange show the
                        // failure.
                        questionItem.state.set(ChatConstants.STATE_FAILED);
                        // Refreshes the last position, which is the placeholder as long as no row
                        // was added after it.
                        adapter.notifyItemChanged(adapter.getItemCount() - 1);
                    }

                    @Override
                    public void onSuccess(ImageResponse response) {
                        if (response != null) {
                            List<ImageData> choices = response.data;
                            //If there is an answer (content)
                            if (choices != null && choices.size() > 0) {
                                if (currentPrompt != null) {
                                    //Link the question to the prompt
                                    questionItem.message.promptId = currentPrompt.id;
                                }
                                //Save in history
                                long roomId = MessageStore.save(questionItem.message);
                                if (roomId > 0 && questionItem.message.id <= 0) {
                                    questionItem.message.id = roomId;
                                }
                                //Display answer
                                if (loadingItem != null) {
                                    if (currentPrompt != null) {
                                        loadingItem.message.nickname = currentPrompt.title;
                                        loadingItem.message.promptId = currentPrompt.id;
                                    }
                                    //Show the image address as the answer
                                    String url = response.data.get(0).url;
                                    loadingItem.message.msg = url;
                                    //Save in history
                                    roomId = MessageStore.save(loadingItem.message);
                                    if (roomId > 0 && loadingItem.message.id <= 0) {
                                        loadingItem.message.id = roomId;
                                    }
                                }
                            } else if (response.error != null) {//There is an error
                                if (loadingItem != null) {
                                    // Errors are matched in order: type insufficient_quota, then
                                    // code invalid_api_key, then type server_error. Anything else
                                    // gets the generic text with the error object appended on a
                                    // new line.
                                    if (StringUtils.equals("insufficient_quota", response.error.type)) {
                                        loadingItem.message.error = getString(R.string.open_ai_api_insufficient_quota);
                                    } else if (StringUtils.equals("invalid_api_key", response.error.code)) {
                                        loadingItem.message.error = getString(R.string.open_ai_api_invalid_api_key);
                                    } else if (StringUtils.equals("server_error", response.error.type)) {
                                        loadingItem.message.error = getString(R.string.my_msg_server_error);
                                    } else {
                                        loadingItem.message.error = getString(R.string.my_msg_response_fail);
                                        if (response.error != null) {
                                            loadingItem.message.error = loadingItem.message.error + "\n" + response.error;
                                        }
                                    }
                                    ToastUtils.showMessage(ChatImageAct.this, loadingItem.message.error);
                                    loadingItem.state.set(ChatConstants.STATE_FAILED);
                                }
                                questionItem.state.set(ChatConstants.STATE_FAILED);
                            } else {//No error no data
                                if (loadingItem != null) {
                                    // A response with neither data nor error is treated as a
                                    // failed request.
                                    failLoadingItem(getString(R.string.my_msg_response_fail));
                                }
                                questionItem.state.set(ChatConstants.STATE_FAILED);
                            }
                        }
                        // Clears the send lock on every success path, including a null response.
                        hideLoading();
                        isSending.set(false);
                    }
                }));
    }

    public final void syncActivationCode() {
        // Every side effect happens inside the mapper, which runs on the io scheduler because
        // subscribeOn applies to the whole upstream chain; the subscriber only closes the loading
        // view on completion.
        addDisposable(ApiClient.getInstance().create(ApiService.class)
                .getDevices()
                .map(new MapFunction<DeviceListResponse, CheckStatusResponse>() {
                    @Override
                    public CheckStatusResponse apply(DeviceListResponse r) throws Exception {
                        if (r != null && r.isSuccess()) {
                            // Only the first device's active code is used.
                            String activeCode = r.devices.get(0).activeCode;
                            // fetch the key code for the active code
                            CodeQueryResponse cr = ApiHelper.queryCode(RequestOptions.getBaseUrl(), new CodeQueryRequest(activeCode));
                            if (cr != null && cr.data != null && StringUtils.isNotEmpty(cr.data.url)) {
                                Uri uri = Uri.parse(cr.data.url);
                                if (uri != null) {
                                    // The auth code is the code query parameter of the returned
                                    // URL; getQueryParameter gives null when that parameter is
                                    // missing, and sendChatRequest then still treats the auth code
                                    // as empty.
                                    AA.getInstance().setAuthCode(uri.getQueryParameter("code"));
                                }
                                // The active code is stored only when the query returned a
                                // non-empty URL, so both AA codes are set together.
                                AA.getInstance().setActiveCode(activeCode);
                            }
                        }
                        return null;
                    }
                })
                .subscribeOn(SchedulerProvider.io())
                .compose(RxTransformers.applySchedulers())
                .subscribeWith(new ApiSubscriber<CheckStatusResponse>() {
                    @Override
                    public void onFailure(Throwable t) {
                    }

                    @Override
                    public void onSuccess(CheckStatusResponse response) {

                    }

                    @Override
                    public void onComplete() {
                        hideLoading();
                    }
                }));
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // Starts the sync at startup only when no auth code is held, so the first send usually
        // does not fail the check in sendChatRequest.
        if (StringUtils.isEmpty(AA.getInstance().getAuthCode())) {
            syncActivationCode();
        }
        // A fixed prompt with id -1 and the image title; every saved question and answer gets
        // promptId -1, and answers are named with this title.
        currentPrompt = new PromptInfo();
        currentPrompt.id = -1;
        currentPrompt.title = getString(R.string.chat_gpt_prompt_new_images);
        inputView.setHint(R.string.chat_images_hint);
        // Locked closed, so the inherited drawer cannot be opened on this screen.
        binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

    }
}
