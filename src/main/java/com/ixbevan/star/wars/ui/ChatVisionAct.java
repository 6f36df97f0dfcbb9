/*
 * Runs a chat screen that sends one typed question, with an optional picked image, as a single
 * request and shows the reply in a placeholder bubble. The gallery picker stores the chosen path
 * in imageUrl. sendMessage copies that path into the outgoing message, and it is cleared only
 * after a reply with content arrives. A request goes out only when both an auth code and an active
 * code are present; otherwise loadActiveDevice fetches them, and initView also calls it at
 * startup. Activation runs in order: submitActivationCode, then checkActivation, then
 * onActivationSuccess, and each success path dismisses the shared dialog field.
 */
package com.ixbevan.star.wars.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.AA;
import com.ixbevan.star.wars.ui.chat.BaseChatAct;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.engine.UriToFileTransformEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.SandboxTransformUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.chat.common.ApiMessage;
import app.chat.common.ApiClient;
import app.chat.common.ApiHelper;
import app.chat.common.ApiService;
import app.chat.common.ApiSubscriber;
import app.chat.common.ActivateRequest;
import app.chat.common.ActivationRequest;
import app.chat.common.ChatResponse;
import app.chat.common.ChatConstants;
import app.chat.common.ChatItemModel;
import app.chat.common.ChatMessage;
import app.chat.common.ChatRequest;
import app.chat.common.ChatRequestMessage;
import app.chat.common.ClickGuard;
import app.chat.common.CodeQueryRequest;
import app.chat.common.CodeQueryResponse;
import app.chat.common.CommonResponse;
import app.chat.common.CheckStatusResponse;
import app.chat.common.CompressListener;
import app.chat.common.DialogAction;
import app.chat.common.ConfirmDialog;
import app.chat.common.DeviceListResponse;
import app.chat.common.ErrorMessageHelper;
import app.chat.common.ImageCompressor;
import app.chat.common.ImageEngineFactory;
import app.chat.common.LoginTokenResponse;
import app.chat.common.MapFunction;
import app.chat.common.MessageStore;
import app.chat.common.MessageViewModel;
import app.chat.common.PreferenceUtils;
import app.chat.common.PromptInfo;
import app.chat.common.RequestOptions;
import app.chat.common.RxTask;
import app.chat.common.RxTransformers;
import app.chat.common.SchedulerProvider;
import app.chat.common.SessionEditor;
import app.chat.common.StringCodec;
import app.chat.common.StringUtils;
import app.chat.common.ToastUtils;
import app.chat.common.UserMessageItem;
import app.chat.common.UserSession;
import app.chat.common.WebLauncher;

/**
 * Extends the shared chat activity, reusing its adapter, input view, binding, isSending flag,
 * loadingItem and currentPrompt, and overrides its send, activation and click hooks.
 */
public class ChatVisionAct extends BaseChatAct {

    /**
     * Created anew on each showActivationDialog call; the success callbacks of
     * submitActivationCode and checkActivation dismiss it, so they expect the dialog to have been
     * built first.
     */
    public AlertDialog dialog;

    /**
     * Local path of the picked image, with the empty string meaning none is picked; it is copied
     * into each outgoing message and reset after a reply that has content.
     */
    public String imageUrl ="";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflating the vision menu and returning true makes the menu visible.
        getMenuInflater().inflate(R.menu.menu_chat_vision, menu);
        return true;
    }

    @Override
    public void checkActiveStatus() {
        // Returns early unless an account exists and is currently marked active, so an inactive
        // user is never re-checked here.
        if(!UserSession.current().hasAccount()){
            return;
        }
        if(!UserSession.current().isActive()){
            return;
        }
        // The default of 0 means a first run always passes the time gate, because the elapsed
        // seconds are then the whole epoch time.
        long savedCheckTime = PreferenceUtils.getLong("sp_active_check_time_key", 0L);
        long elapsedSeconds = (System.currentTimeMillis() - savedCheckTime) / 1000L;
        // re-check at most every six hours
        if (elapsedSeconds < 21600L) {
            return;
        }

        ActivationRequest request = new ActivationRequest();
        request.deviceId = UserSession.getDeviceId();
        String stepKey = UserSession.current().getStepKey();
        // The step key is sent only when non-empty; otherwise the request keeps the field's
        // default value.
        if(!TextUtils.isEmpty(stepKey)){
            request.stepKey = stepKey;
        }
        addDisposable(ApiClient.getInstance()
                .create(ApiService.class)
                .checkStatus(request)
                .subscribeOn(SchedulerProvider.io())
                .compose(RxTransformers.applySchedulers())
                .subscribeWith(new ApiSubscriber<CheckStatusResponse>() {
                    @Override
                    public void onNext(CheckStatusResponse response) {
                        if (response != null) {
                            // On expiry the active flag is cleared and saved, and the check time
                            // is left as it was; later calls then stop at the isActive test above.
                            if(response.isExpired()){
                                UserSession.current().setActive(false);
                                UserSession.save();
                                AA.setActivated(false);
                            } else {
                                // Only a non-expired answer records the time, which restarts the
                                // six-hour window from now.
                                PreferenceUtils.putLong("sp_active_check_time_key", System.currentTimeMillis());
                                UserSession.setCheckInfo(response.checkInfo);
                                UserSession.save();
                            }
                        }
                    }

                    // Network errors are ignored and the check time stays unchanged, so the next
                    // call past the gate tries again.
                    @Override
                    public void onError(Throwable t) {

                    }
                }));
    }

    @Override
    public boolean checkLoginState() {
        // Login state here is just the activation flag reported by AA.getInstance().
        return AA.getInstance().isActivated();
    }

    @Override
    public void showActivationDialog() {
        // A user who is not logged in is sent to the login screen with request code 600, and the
        // activation dialog is not built.
        if(!UserSession.isLoggedIn()){
            WebLauncher.startForResult(this, LoginAct.class, 600);
            return;
        }

        View dialogView = LayoutInflater.from(this).inflate(R.layout.input_activation_code_view, null);
        View view = dialogView.findViewById(R.id.et_code);
        // Because the dialog is not cancelable, it closes only through the cancel or buy buttons
        // or a successful activation.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppAlertDialog)
                .setView(dialogView)
                .setCancelable(false);

        // Kept in the field so that the asynchronous activation callbacks can dismiss it later.
        dialog = builder.create();
        EditText codeInput = (EditText) view;
        TextView tvSure = dialogView.findViewById(R.id.tv_sure);
        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is trimmed, so input made only of spaces counts as empty and gets the
                // toast.
                String code = codeInput.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    ToastUtils.show(ChatVisionAct.this, R.string.app_vip_active_code_is_empty);
                    return;
                }
                submitActivationCode(code);
            }
        });
        TextView tvCancel = dialogView.findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView buyView = dialogView.findViewById(R.id.action_buy);
        buyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activation dialog closes before the buy dialog opens, so the two are never
                // shown together.
                dialog.dismiss();
                showBuyCodeDialog();
            }
        });

        dialog.show();
        codeInput.requestFocus();
    }

    @Override
    public void onItemClick(View view, ChatItemModel item) {
        // In both selection modes the base class handles the click the same way.
        if (isMultiSelect.get()) {
            super.onItemClick(view, item);
            return;
        }
        super.onItemClick(view, item);

    }

    @Override
    public void onClick(View view) {
        // The base class handles its shared views first; this method then handles the send button
        // and the image picker.
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.iv_send_container) {
            // Rapid repeated taps are dropped before any other check runs.
            if ((ClickGuard.isFastClick())) {
                return;
            }
            // isSending is set in sendInput and cleared when the request ends, so a second request
            // cannot start while one is still in flight.
            if (isSending.get()) {
                ToastUtils.showAt(this, R.string.my_msg_is_sending, "CENTER");
                return;
            }
            // An unactivated user gets the activation dialog instead of a request.
            boolean isActivated = AA.getInstance().isActivated();
            if (isActivated) {
                sendInput();
            } else {
                showActivationDialog();
            }
        } else if (id == R.id.iv_img_vision) {
            // Opens the gallery for one image, with a camera tile, and returns as soon as one item
            // is picked.
            PictureSelector.create(ChatVisionAct.this).openGallery(SelectMimeType.ofImage()).setSelectionMode(SelectModeConfig.SINGLE)
                    .isDirectReturnSingle(true)
                    .isDisplayCamera(true).setCompressEngine(new CompressFileEngine() {
                @Override
                public void onStartCompress(Context context, ArrayList<Uri> source, OnKeyValueResultCallbackListener call) {
                    // Each selected source is compressed with the 512 size limit, and the
                    // compressor reports each result back through the picker callback.
                    ImageCompressor.with(context)
                            .load(source)
                            .setMaxSize(512)
                            .setListener(new CompressListener() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onSuccess(String source, File compressFile) {
                                    if (call != null) {
                                        // The compressed file's path is reported under the
                                        // original source key.
                                        call.onCallback(source, compressFile.getAbsolutePath());
                                    }
                                }

                                @Override
                                public void onError(String source, Throwable e) {
                                    if (call != null) {
                                        // A null path tells the picker that compression failed for
                                        // this source.
                                        call.onCallback(source, null);
                                    }
                                }
                            }).launch();
                }
            }).setImageEngine(ImageEngineFactory.create()).setSandboxFileEngine(new UriToFileTransformEngine() {
                @Override
                public void onUriToFileAsyncTransform(Context context, String srcPath, String mineType, OnKeyValueResultCallbackListener call) {
                    if (call != null) {
                        // Copies the picked file into the app sandbox and reports the sandbox path
                        // under the original source path.
                        call.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType));
                    }
                }
            }).forResult(new OnResultCallbackListener<LocalMedia>() {


                @Override
                public void onResult(ArrayList<LocalMedia> result) {
                    // An empty result shows a toast and leaves any earlier imageUrl and preview in
                    // place.
                    if (result == null || result.isEmpty()) {
                        Toast.makeText(ChatVisionAct.this, "图片为空...", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Only a non-empty available path replaces imageUrl and loads it into the
                    // preview with Glide.
                    if (StringUtils.isNotEmpty(result.get(0).getAvailablePath())) {
                        imageUrl = result.get(0).getAvailablePath();
                        Glide.with(ChatVisionAct.this).load(imageUrl).into(binding.imageView);
                    }
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    @Override
    public void sendInput() {
        Editable s = inputView.getText();
        // Empty input returns before isSending is set, so nothing gets locked.
        if (TextUtils.isEmpty(s)) {
            return;
        }
        hideKeyboard();
        isSending.set(true);
        String msg = s.toString();
        // The history list is always empty, so each request stands alone with no earlier turns.
        List<ChatMessage> history = new ArrayList<>();
        sendMessage(msg, history);
    }

    @Override
    public void sendMessage(String msg, List<ChatMessage> history) {
        // Two bubbles are added: the user's message and a placeholder for the reply.
        ChatMessage request = new ChatMessage();
        request.msgTime = System.currentTimeMillis();
        request.userId = 0L;
        request.nickname = StringUtils.isNotEmpty(UserSession.current().localNickname) ?
                UserSession.current().localNickname : UserSession.current().getNickname();
        request.avatar = StringUtils.isNotEmpty(avatarPath) ? avatarPath : UserSession.current().getAvatar();
        request.reqType = 5;
        if (adapter.getItemCount() > 0) {
            ChatItemModel lastItem = adapter.getItem(adapter.getItemCount() - 1);
            // A timestamp is shown only when more than TIME_DISPLAY_INTERVAL ms have passed since
            // the last item; for example, with the last item at 1000 ms and this one at 1000 +
            // interval + 1 ms, showTime is true.
            request.showTime = (request.msgTime - lastItem.getMsgTime()) > ChatConstants.TIME_DISPLAY_INTERVAL;
        } else {
            request.showTime = true;
        }
        request.msg = msg;
        // The current imageUrl is attached as is, so a message with no picked image carries an
        // empty string.
        request.imgUrl = imageUrl;
        UserMessageItem userItem = new UserMessageItem(request, isMultiSelect, callback);
        adapter.addItem(userItem);

        ChatMessage response = new ChatMessage();
        response.msgTime = System.currentTimeMillis();
        response.userId = 0L;
        // initView sets currentPrompt, so the reply is normally labelled with the vision title,
        // and "ChatGPT" is used only when no prompt is set.
        response.nickname = currentPrompt != null ? currentPrompt.title : "ChatGPT";
        response.reqType = 2;
        if (adapter.getItemCount() > 0) {
            // At this point the last item is the user bubble that was just added, so the
            // comparison runs against it.
            ChatItemModel lastItem = adapter.getItem(adapter.getItemCount() - 1);
            response.showTime = (response.msgTime - lastItem.getMsgTime()) > ChatConstants.TIME_DISPLAY_INTERVAL;
        } else {
            response.showTime = true;
        }
        response.msg = "";
        // Stored in the shared loadingItem field, which requestChatCompletion's callbacks update
        // as the reply arrives.
        loadingItem = new MessageViewModel(response, isMultiSelect, callback);
        loadingItem.state.set(ChatConstants.STATE_QUERYING);

        adapter.addItem(loadingItem);
        scrollToBottom();

        List<ApiMessage> prompts = new ArrayList<>();
        prompts.add(new ApiMessage("user", msg));
        // The user item is passed on, so the request text and image come from the user's message
        // and not from the placeholder.
        sendChatRequest(userItem, prompts);
    }


    @Override
    public void onMessageListLoaded() {

    }

    @Override
    public void sendChatRequest(MessageViewModel viewModel, List<ApiMessage> prompts) {

        ChatRequestMessage request = new ChatRequestMessage();
        // Only one message is sent, made of the user's text and image path.
        request.setContent(viewModel.message.msg);
        request.setImageUrl(viewModel.message.imgUrl);

        ChatRequest chatRequest = new ChatRequest();
        chatRequest.messages.add(request);

        // The model comes from RequestOptions, with an empty string as its default.
        String model = RequestOptions.getValueOrDefault("");
        String authCode = AA.getInstance().getAuthCode();
        String activeCode = AA.getInstance().getActiveCode();

        // Both codes are required; if either is missing, the placeholder fails, sending is
        // unlocked, and loadActiveDevice fetches the codes so that a later send can go through.
        if (StringUtils.isNotEmpty(authCode) && StringUtils.isNotEmpty(activeCode)) {
            requestChatCompletion(model, buildHeaders(), viewModel, chatRequest);
        } else {
            ToastUtils.show(this, R.string.gpt4_is_querying);
            isSending.set(false);
            failLoadingItem(getString(R.string.gpt4_is_querying));
            loadActiveDevice();
        }

    }



    /**
     * On success, the encoded code is saved as the auth key, the session is marked active and
     * saved, the raw code is kept as the active code, and checkActivation then confirms with the
     * server.
     */
    public final void submitActivationCode(String code) {
        showLoading();
        ActivateRequest request = new ActivateRequest(code);
        // The device id is the user id, then "@", then the encoded code.
        request.deviceId = UserSession.current().getUserId() + "@" + StringCodec.encode(code);
        request.deviceInfo = AA.getDeviceInfo();
        addDisposable(ApiClient.getInstance()
                .create(ApiService.class)
                .activate(request)
                .subscribeOn(SchedulerProvider.io())
                .compose(RxTransformers.applySchedulers())
                .subscribeWith(new ApiSubscriber<CommonResponse>() {
                    @Override
                    public void onNext(CommonResponse response) {
                        if(response != null && response.isSuccess()){
                            SessionEditor editor = UserSession.current();
                            editor.setAuthKey(StringCodec.encode(code));
                            editor.setActive(true);
                            AA.setActivated(true);
                            UserSession.save();
                            // save active
                            AA.getInstance().setActiveCode(code);
                            checkActivation();
                            dialog.dismiss();
                        } else {
                            // On failure the dialog stays open, so the user can correct the code
                            // and try again.
                            ToastUtils.showMessage(ChatVisionAct.this, ErrorMessageHelper.activationError(response));
                        }
                        // Runs in both branches; on success checkActivation's own callbacks will
                        // also call hideLoading.
                        hideLoading();
                    }

                    @Override
                    public void onError(Throwable t) {
                        // A network error shows its message, and the dialog stays open.
                        ToastUtils.showMessage(ChatVisionAct.this, t.getLocalizedMessage());
                        hideLoading();
                    }
                }));
    }

    public void onActivationSuccess() {
        // Sets the activation flag again and then tells the user that activation succeeded.
        AA.setActivated(true);
        ToastUtils.show(this, R.string.app_vip_is_active);
    }

    public final void showBuyCodeDialog() {
        // The description resource goes through Html.fromHtml, so it may contain markup.
        new ConfirmDialog.Builder(this)
                .title(R.string.user_buy_code_title)
                .content(Html.fromHtml(getString(R.string.user_buy_code_desc)))
                .positiveText(R.string.btn_buy)
                .onPositive(this::onBuyDialogAction)
                .show();
    }

    private void onBuyDialogAction(ConfirmDialog dialog, DialogAction action) {
        // Registered as the positive action only, so pressing the buy button opens the account
        // site; the dialog and action parameters are not read.
        openAccountSite();
    }

    public final void checkActivation() {
        // Sends the same status request as checkActiveStatus, but with no account, active or time
        // gate.
        ActivationRequest request = new ActivationRequest();
        request.deviceId = UserSession.getDeviceId();
        String stepKey = UserSession.current().getStepKey();
        if(!TextUtils.isEmpty(stepKey)){
            request.stepKey = stepKey;
        }
        addDisposable(ApiClient.getInstance()
                .create(ApiService.class)
                .checkStatus(request)
                .subscribeOn(SchedulerProvider.io())
                .compose(RxTransformers.applySchedulers())
                .subscribeWith(new ApiSubscriber<CheckStatusResponse>() {
                    @Override
                    public void onNext(CheckStatusResponse response) {
                        // A successful answer stores the check time and check info, closes the
                        // dialog and reports success; any other answer shows the mapped error.
                        if(response != null && response.isSuccess()){
                            PreferenceUtils.putLong("sp_active_check_time_key", System.currentTimeMillis());
                            UserSession.setCheckInfo(response.checkInfo);
                            UserSession.save();
                            dialog.dismiss();
                            onActivationSuccess();
                        } else {
                            ToastUtils.showMessage(ChatVisionAct.this, ErrorMessageHelper.checkError(response));
                        }
                        hideLoading();
                    }

                    @Override
                    public void onError(Throwable t) {
                        ToastUtils.showMessage(ChatVisionAct.this, t.getLocalizedMessage());
                        hideLoading();
                    }
                }));
    }

    public final void openAccountSite() {
        // Requests a login token and opens the account site with that token added as a query
        // parameter; when there is no token, or the request fails, it opens the site without one.
        showLoading();
        addDisposable(ApiClient.getInstance()
                .create(ApiService.class)
                .getLoginToken()
                .subscribeOn(SchedulerProvider.io())
                .compose(RxTransformers.applySchedulers())
                .subscribeWith(new ApiSubscriber<LoginTokenResponse>() {
                    @Override
                    public void onNext(LoginTokenResponse response) {
                        if (response.isSuccess() && response.data != null) {
                            String url = "https://accounts.vendor.example/auth/token/login?token=" + response.data.token;
                            WebLauncher.openUrl(ChatVisionAct.this, url);
                        } else {
                            WebLauncher.openUrl(ChatVisionAct.this, "https://accounts.vendor.example");
                        }
                        hideLoading();
                    }

                    @Override
                    public void onError(Throwable t) {
                        WebLauncher.openUrl(ChatVisionAct.this, "https://accounts.vendor.example");
                        hideLoading();
                    }
                }));
    }

    @Override
    public boolean onItemLongClick(View view, ChatItemModel item) {
        // Returning true consumes every long click, so no long-press action takes place.
        return true;
    }

    //图片分析请求
    public void requestChatCompletion(String model, Map<String, String> headers, MessageViewModel item, ChatRequest chatRequest) {
        // The RxTask wraps the blocking chatCompletion call; its return value goes to onSuccess
        // and any thrown error goes to onError.
        addDisposable(RxTransformers.submit(new RxTask<ChatResponse>() {
            @Override
            public ChatResponse execute() {
                return ApiHelper.chatCompletion(model, headers, chatRequest);
            }

            @Override
            public void onError(Throwable error) {
                hideLoading();
                isSending.set(false);
                // Uses the error's own message when it has one, and a fixed failure string
                // otherwise.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    ToastUtils.showMessage(ChatVisionAct.this, error.getMessage());
                    if (loadingItem != null) {
                        loadingItem.message.error = error.getMessage();
                        loadingItem.state.set(ChatConstants.STATE_FAILED);
                    }
                } else {
                    if (loadingItem != null) {
                        loadingItem.message.error = getString(R.string.my_msg_response_fail);
                        loadingItem.state.set(ChatConstants.STATE_FAILED);
                    }
                    ToastUtils.show(ChatVisionAct.this, R.string.failure);
                }
                // error status item set error
                item.state.set(ChatConstants.STATE_FAILED);
                // Refreshes the last row, which is the placeholder as long as nothing was added
                // after it.
                adapter.notifyItemChanged(adapter.getItemCount() - 1);

                if (loadingItem != null) {
                    if (!loadingItem.isFailed()) {
                        loadingItem.state.set(ChatConstants.STATE_SUCCESS);
                    }
                    // Refreshes the placeholder's row by finding its current index in the adapter
                    // list.
                    adapter.notifyItemChanged(adapter.getItems().indexOf(loadingItem));
                }
            }

            @Override
            public void onSuccess(ChatResponse response) {
                // The response falls into one of three cases: it has choices, it has an error
                // object, or it has neither.
                if (response != null) {
                    if (response.choices != null && response.choices.size() > 0) {
                        if (currentPrompt != null) {
                            item.message.promptId = currentPrompt.id;
                        }

                        // The user message is saved first; the row id becomes its id only when it
                        // has none yet, so a message that was already stored keeps its id.
                        long rowId = MessageStore.save(item.message);
                        if (rowId > 0) {
                            if (item.message.id <= 0L) {
                                item.message.id = rowId;
                            }
                        }

                        if (loadingItem != null) {
                            if (currentPrompt != null) {
                                loadingItem.message.nickname = currentPrompt.title;
                                loadingItem.message.promptId = currentPrompt.id;
                            }
                            // Only the first choice is used.
                            String content = response.choices.get(0).message.content;
                            // Non-empty content is stored and marked successful, and then the
                            // input, preview and imageUrl are reset; empty content is still marked
                            // successful, but the input and image stay so they can be resent.
                            if (StringUtils.isNotEmpty(content)) {
                                loadingItem.message.msg = response.choices.get(0).message.content;
                                long respRowId = MessageStore.save(loadingItem.message);
                                if (respRowId > 0) {
                                    if (loadingItem.message.id <= 0L) {
                                        loadingItem.message.id = respRowId;
                                    }
                                }
                                loadingItem.state.set(ChatConstants.STATE_SUCCESS);
                                // When autoSend is on, the base class is given the reply text.
                                if (autoSend) {
                                    sendMessageText(loadingItem.message.msg);
                                }

                                inputView.setText("");
                                binding.imageView.setImageResource(R.drawable.ic_menu_add);
                                imageUrl = "";
                            } else {
                                loadingItem.state.set(ChatConstants.STATE_SUCCESS);
                            }
                            adapter.notifyItemChanged(adapter.getItems().indexOf(loadingItem));
                        }

                    } else if (response.error != null) {
                        if (loadingItem != null) {
                            // The checks run in order: the error type insufficient_quota, then the
                            // error code invalid_api_key, then the type server_error, and
                            // otherwise a generic message followed by the error's string form.
                            if (StringUtils.equals("insufficient_quota", response.error.type)) {
                                loadingItem.message.error = getString(R.string.open_ai_api_insufficient_quota);
                            } else if (StringUtils.equals("invalid_api_key", response.error.code)) {
                                loadingItem.message.error = getString(R.string.open_ai_api_invalid_api_key);
                            } else if (StringUtils.equals("server_error", response.error.type)) {
                                loadingItem.message.error = getString(R.string.my_msg_server_error);
                            } else {
                                loadingItem.message.error = getString(R.string.my_msg_response_fail);
                                if (response.error != null) {
                                    loadingItem.message.error += "\n" + response.error;
                                }
                            }
                            ToastUtils.showMessage(ChatVisionAct.this, loadingItem.message.error);
                            loadingItem.state.set(ChatConstants.STATE_FAILED);

                            adapter.notifyItemChanged(adapter.getItems().indexOf(loadingItem));
                        }
                        item.state.set(ChatConstants.STATE_FAILED);
                    } else {
                        if (loadingItem != null) {
                            failLoadingItem(getString(R.string.my_msg_response_fail));
                        }
                        item.state.set(ChatConstants.STATE_FAILED);
                    }
                }
                // Runs for every outcome of onSuccess, including a null response, so loading is
                // hidden and sending is unlocked.
                hideLoading();
                isSending.set(false);
            }
        }));
    }

    public final void loadActiveDevice() {
        // Gets the device list, takes the active code of the first device, and queries the code
        // service with it. The "code" query parameter of the returned URL becomes the auth code.
        // The active code is stored only when that URL is non-empty.
        addDisposable(ApiClient.getInstance()
                .create(ApiService.class)
                .getDevices()
                .map(new MapFunction<DeviceListResponse, CheckStatusResponse>() {
                    @Override
                    public CheckStatusResponse apply(DeviceListResponse response) throws Exception {
                        if (response != null && response.isSuccess()) {
                            String activeCode = response.devices.get(0).activeCode;

                            CodeQueryRequest request = new CodeQueryRequest(activeCode);
                            // This blocking call runs inside map, which runs on the io scheduler
                            // set below through subscribeOn.
                            CodeQueryResponse cqResponse = ApiHelper.queryCode(RequestOptions.getBaseUrl(), request);
                            if (cqResponse != null && cqResponse.data != null && StringUtils.isNotEmpty(cqResponse.data.url)) {
                                Uri uri = Uri.parse(cqResponse.data.url);
                                if(uri != null) {
                                    // Uri.getQueryParameter returns null when the parameter is
                                    // absent, so the stored auth code can be null.
                                    AA.getInstance().setAuthCode(uri.getQueryParameter("code"));
                                }
                                AA.getInstance().setActiveCode(activeCode);
                            }
                        }
                        // The value emitted here is ignored by onNext; the chain runs only for its
                        // side effects.
                        return new CheckStatusResponse("");
                    }
                })
                .subscribeOn(SchedulerProvider.io())
                .compose(RxTransformers.applySchedulers())
                .subscribeWith(new ApiSubscriber<CheckStatusResponse>() {
                    @Override
                    public void onComplete() {
                        // Loading is hidden only when the chain completes; errors are ignored.
                        hideLoading();
                    }

                    @Override
                    public void onNext(CheckStatusResponse response) {

                    }

                    @Override
                    public void onError(Throwable t) {

                    }
                }));
    }


    @Override
    public void initView(Bundle savedInstanceState) {
        // The base setup runs first, because inputView and binding are used below.
        super.initView(savedInstanceState);
        // Fetches the codes at startup only when no auth code is stored yet.
        if (StringUtils.isEmpty(AA.getInstance().getAuthCode())) {
            loadActiveDevice();
        }
        currentPrompt = new PromptInfo();
        // A fixed pseudo-prompt with id -2 supplies the reply nickname and the promptId saved with
        // each message.
        currentPrompt.id = -2;
        currentPrompt.title = getString(R.string.chat_gpt_images_vision);
        inputView.setHint(R.string.chat_gpt_images_vision_prompt);
        // The drawer stays locked closed on this screen.
        binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Taps on the preview go to onClick, which acts on the tapped view's id.
        binding.imageView.setOnClickListener(this::onClick);
        binding.imageView.setVisibility(View.VISIBLE);
    }
}
