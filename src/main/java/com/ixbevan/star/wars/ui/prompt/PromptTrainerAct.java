/*
 * Runs a screen for building a multi-message prompt out of system, assistant and user messages,
 * tuning its request parameters, and sending it to a chat completion endpoint. initView takes the
 * prompt passed in by the caller, or else restores a draft from preferences. refreshPromptView
 * then makes the messages field, currentPrompt and the list adapter all refer to that prompt's
 * message list. The editors (showMessageEditor, removeMessageItem, clearPrompt, showParamsDialog)
 * change the list and the adapter together and set dirty. While the prompt's id is 0, they also
 * write the prompt as JSON back into the draft preference. sendChatRequest sends the adapter's
 * messages, in list order, with the prompt's parameters. The save paths mark the prompt
 * multi-role, store it through PromptStore and finish with RESULT_OK.
 */
package com.ixbevan.star.wars.ui.prompt;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.AA;
import com.ixbevan.star.wars.ext.AppSdk;
import com.ixbevan.star.wars.ui.LoginAct;
import com.ixbevan.star.wars.ui.chat.BaseChatAct;
import com.ixbevan.star.wars.ui.chat.RefMsgAct;
import com.ixbevan.star.wars.ui.user.ActiveDevicesAct;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.reflect.TypeToken;
import com.warkiz.widget.IndicatorSeekBar;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.chat.common.ApiMessage;
import app.chat.common.AppFlavor;
import app.chat.common.BaseListAdapter;
import app.chat.common.ChatItemModel;
import app.chat.common.ChatMessage;
import app.chat.common.ChatMessageAdapter;
import app.chat.common.ChatMsgColumn;
import app.chat.common.ChatMsgDao;
import app.chat.common.ChatShareHelper;
import app.chat.common.ClickGuard;
import app.chat.common.ClipboardHelper;
import app.chat.common.ChatRequest;
import app.chat.common.ConfirmDialog;
import app.chat.common.DbOps;
import app.chat.common.DialogAction;
import app.chat.common.ExportedMessage;
import app.chat.common.JsonUtils;
import app.chat.common.MessageViewModel;
import app.chat.common.ModelInfo;
import app.chat.common.NoticeViewModel;
import app.chat.common.PastedPrompt;
import app.chat.common.PreferenceUtils;
import app.chat.common.PromptBundle;
import app.chat.common.PromptInfo;
import app.chat.common.PromptMessage;
import app.chat.common.PromptMessageItem;
import app.chat.common.PromptMessageList;
import app.chat.common.PromptStore;
import app.chat.common.PromptTrainerBinding;
import app.chat.common.RequestOptions;
import app.chat.common.ResourceUtils;
import app.chat.common.RxTask;
import app.chat.common.RxTransformers;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;
import app.chat.common.StringUtils;
import app.chat.common.ToastUtils;
import app.chat.common.UserSession;
import app.chat.common.WebLauncher;

/**
 * Extends the inherited chat screen. Fields such as recyclerView, adapter, inputView, apiUrl,
 * apiKey, currentPrompt, isSending and handler come from BaseChatAct and are filled in by this
 * class before they are used.
 */
public class PromptTrainerAct extends BaseChatAct {
    /**
     * After refreshPromptView this is the same list object as prompt.messages, so adding or
     * removing here changes the prompt itself. The adapter keeps its own items, so every edit must
     * touch both.
     */
    public List<PromptMessage> messages = null;
    /**
     * The prompt being edited. An id of 0 means it is not yet stored, and every edit made while
     * the id is 0 is written to the "cur_training_prompt_info" preference as JSON.
     */
    public PromptInfo prompt;
    /**
     * Replaced on each setupMessageAdapter call. Its data order is the order in which messages are
     * sent in sendChatRequest.
     */
    public BaseListAdapter<PromptMessageItem> promptAdapter;
    public PromptTrainerBinding binding;
    /**
     * Set by every edit. onBackPressed offers to save only when this is true and the prompt
     * already has a positive id.
     */
    public boolean dirty = false;
    /**
     * Holds the parameters dialog so onActivityResult can write a model picked in ChooseModelsAct
     * into that dialog while it is still showing.
     */
    public ConfirmDialog dialog;

    @Override
    public String getPageTitle() {
        // Returns the localized trainer title from resources.
        return getString(R.string.open_ai_prompt_trainer);
    }

    /**
     * Passed to the layout as its editable flag. It returns true here.
     */
    public boolean supportsEdit() {
        return true;
    }

    @Override
    public void initView(Bundle extras) {
        // Platform double-tap window, used in onItemClick to tell a single quote tap from a double
        // one.
        doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
        // A prompt handed in by the caller under this key wins over any stored draft.
        prompt = loadSerialized(PromptInfo.class, "prompt_info_key");
        if (prompt == null) {
            // With no prompt passed in, the last draft is restored from preferences. If nothing
            // parses, a fresh PromptInfo is used.
            prompt = JsonUtils.fromJson(PreferenceUtils.getString("cur_training_prompt_info", ""),
                    PromptInfo.class);
            if (prompt == null) {
                prompt = new PromptInfo();
            } else {
                // Id is reset to 0 so the restored draft stays a draft: later edits keep mirroring
                // into the preference, and onBackPressed exits without asking.
                prompt.id = 0;
            }
        } else {
            // Convert a single-role prompt into a message list with its description as the system message.
            if (!prompt.isMultiRole() && !prompt.hasMessages() && StringUtils.isNotEmpty(prompt.desc)) {
                // The description is first tried as a JSON list of messages. Any parsed messages
                // are kept, and the raw description is then appended as a final system message. If
                // parsing gives null, the list holds only that system message.
                Type lt = new TypeToken<List<PromptMessage>>() {
                }.getType();
                prompt.messages = (List<PromptMessage>) JsonUtils.fromJsonType(prompt.desc, lt);
                if (prompt.messages == null) {
                    prompt.messages = new ArrayList<>();
                }
                PromptMessage m = new PromptMessage();
                m.role = "system";
                m.desc = prompt.desc;
                prompt.messages.add(m);

                // Writes the same role value that every save path writes.
                prompt.role = "multi_role";
            }
        }

        // The binding must exist before the lines below and refreshPromptView, which read its
        // views.
        binding = DataBindingUtil.setContentView(this, R.layout.act_prompt_trainer);
        // Hands the inherited isSending object to the layout, so the send state it reads is the
        // one onClick checks.
        binding.setSending(isSending);
        binding.setEditable(supportsEdit());
        // recyclerView must be set before initChatList, which attaches the layout manager and
        // adapter to it.
        recyclerView = binding.list;
        initChatList();
        // Assigns the inherited input field to the layout's input box.
        inputView = binding.input;
        binding.titleView.setOnClickListener(this);
        binding.promptAddButton.setOnClickListener(this);
        binding.modelView.setOnClickListener(this);
        binding.sendButton.setOnClickListener(this);

        // Local avatar file path, applied to every non-assistant message in loadMessages.
        avatarPath = new File(getFilesDir(), "chat_avatar.jpg").getAbsolutePath();
        // Run last because it needs both the binding and the restored prompt.
        refreshPromptView();
    }

    /**
     * Creates the chat message list: a linear layout manager plus a fresh ChatMessageAdapter with
     * this activity set as its host.
     */
    public void initChatList() {
        messageList = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest messages at the bottom when the list is shorter
        // than the screen.
        messageList.setStackFromEnd(true);
        recyclerView.setLayoutManager(messageList);
        adapter = new ChatMessageAdapter();
        adapter.setHost(this);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onItemLongClick(View view, ChatItemModel msg) {
        // Long presses are consumed with no action.
        return true;
    }

    @Override
    public void onMessageListLoaded() {

    }

    @Override
    public void loadMessages() {
        // Reads page 0 of stored chat messages for currentPrompt.id on a background task, then
        // replaces the adapter contents on success.
        addDisposable(RxTransformers.submit(new RxTask<List<ChatMessage>>() {
                @Override
                public List<ChatMessage> execute() {
                    return ChatMsgDao.page(currentPrompt.id, 0);
                }

                @Override
                public void onError(Throwable e) {
                    // Shows the exception text when there is any, else a generic failure.
                    // onMessageListLoaded runs in both cases.
                    if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                        ToastUtils.showMessage(PromptTrainerAct.this, e.getMessage());
                    } else {
                        ToastUtils.show(PromptTrainerAct.this, R.string.failure);
                    }
                    onMessageListLoaded();
                }

                @Override
                public void onSuccess(List<ChatMessage> msgList) {
                    // Items are cleared and then added without per-item notification. One range
                    // insert from 0 to the new count then covers the whole list.
                    adapter.getItems().clear();
                    for (ChatMessage ms : msgList) {
                        if(ms.isAssistant()) {
                            if(StringUtils.isEmpty(ms.nickname)) {
                                // Assistant messages without a nickname get a fixed default name.
                                ms.nickname = "ChatGPT";
                            }
                        } else {
                            // Every other message takes the local nickname when set, else the
                            // session nickname, and the local avatar path when non-empty, else the
                            // session avatar.
                            ms.nickname = StringUtils.isNotEmpty(UserSession.current().localNickname) ?
                                    UserSession.current().localNickname : UserSession.current().getNickname();
                            ms.avatar = StringUtils.isNotEmpty(avatarPath) ?
                                    avatarPath : UserSession.current().getAvatar();
                        }
                        // Notice messages get a NoticeViewModel. All others get a MessageViewModel
                        // built with the current multi-select flag.
                        ChatItemModel m = ms.isNotice() ? new NoticeViewModel(ms) : new MessageViewModel(ms, isMultiSelect, null);
                        adapter.addItem(m, false);
                    }
                    adapter.notifyItemRangeInserted(0, adapter.getItemCount());
                    onMessageListLoaded();
                }
            })
        );
    }

    public void onChatListReady() {

    }

    /**
     * Title dialog with input of 1 to 64 characters, prefilled with the current title. applyTitle
     * handles confirmation.
     */
    public final void showTitleInput() {
        new ConfirmDialog.Builder(this)
                .title(R.string.open_ai_prompt_add_title)
                .inputType(1)
                .inputRange(1, 64)
                .input(getString(R.string.open_ai_prompt_add_title), prompt.title,
                        false, this::applyTitle)
                .show();
    }

    private void applyTitle(ConfirmDialog rj, CharSequence value) {
        // Updates the prompt and its header text and marks the screen dirty.
        prompt.title = value.toString();
        binding.titleView.setText(prompt.title);
        dirty = true;
    }

    @Override
    public void onClick(View v) {
        // Base handling runs first. The id checks below then handle this screen's own views.
        super.onClick(v);

        int id = v.getId();
        if (id == R.id.tv_name) {
            showTitleInput();
        } else if (id == R.id.iv_prompt_add) {
            // A fresh message opened with isNew true, so confirming appends it to the list.
            PromptMessage prompt = new PromptMessage();
            showMessageEditor(prompt, true);
        } else if (id == R.id.tv_model) {
            showParamsDialog();
        } else if (id == R.id.iv_send_container) {
            // Repeated taps within ClickGuard's window are dropped.
            if (ClickGuard.isFastClick())
                return;
            // Refuses a second send while one is in flight, showing a centered notice.
            if (isSending.get()) {
                ToastUtils.showAt(this,
                        R.string.my_msg_is_sending,
                        "CENTER");

                return;
            }
            // Hosted flavor: sends only when AA's instance reports activated, otherwise opens the
            // activation flow.
            if (AppFlavor.isHosted()) {
                if (AA.getInstance().isActivated()) {
                    sendInput();
                } else {
                    showActivationDialog();
                }
            } else {
                // Other flavors read the endpoint and key from preferences on each press into the
                // inherited fields that sendChatRequest uses. With a URL set, the message is sent
                // even without a key. With URL and key both empty, the key dialog opens. With only
                // a key set, the message is sent.
                apiUrl = PreferenceUtils.getString("app_api_url", "");
                apiKey = PreferenceUtils.getString("app_api_key", "");
                if (StringUtils.isNotEmpty(apiUrl)) {
                    sendInput();
                } else if (StringUtils.isEmpty(apiKey)) {
                    showApiKeyDialog();
                } else {
                    sendInput();
                }
            }
        }
    }

    @Override
    public void showActivationDialog() {
        // Acts only in the hosted flavor: logged-in users go to ActiveDevicesAct, others to
        // LoginAct, both with request code 600.
        if (AppFlavor.isHosted()) {
            if (UserSession.isLoggedIn()) {
                WebLauncher.startForResult(this, ActiveDevicesAct.class, 600);
            } else {
                WebLauncher.startForResult(this, LoginAct.class, 600);
            }
        }
    }

    @Override
    public void loadPage(int position) {

    }

    @Override
    public void onItemClick(View view, ChatItemModel msg) {
        int id = view.getId();

        // Only messages that quote another message (refMsgId > 0) react.
        if (id == R.id.tv_msg_quote) {
            if (msg.message.refMsgId > 0) {
                // The first tap records its time and schedules openRefMessage after the double-tap
                // timeout. A second tap inside that window cancels it and scrolls to the quoted
                // message instead. For example, with a 300 ms timeout, taps 200 ms apart scroll,
                // while a lone tap opens RefMsgAct after 300 ms.
                long now = System.currentTimeMillis();
                if (now - lastQuoteClickTime < doubleTapTimeout) {
                    // Clears every pending callback on the handler, which includes the scheduled
                    // openRefMessage.
                    handler.removeCallbacksAndMessages(null);
                    lastQuoteClickTime = 0;
                    addDisposable(RxTransformers.submit(new RxTask<Integer>() {
                        @Override
                        public Integer execute() {
                            // Linear search by id over the loaded items. It gives -1 when the
                            // quoted message is not loaded.
                            int pos = -1;
                            for (int i = 0; i < adapter.getItems().size(); i++) {
                                ChatItemModel item = adapter.getItem(i);
                                if (msg.message.refMsgId == item.message.id) {
                                    pos = i;
                                    break;
                                }
                            }

                            return pos;
                        }

                        @Override
                        public void onSuccess(Integer position) {
                            if (position < 0) {
                                loadPage(currentPage + 1);
                            } else {
                                scrollToPosition(position);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {

                        }
                    }));
                } else {
                    lastQuoteClickTime = now;
                    handler.postDelayed(() -> openRefMessage(msg), doubleTapTimeout);
                }
            }
        } else if (id == R.id.root_container) {
            // Opens RefMsgAct for the tapped message itself, only when it has a stored id.
            if (msg.message.id > 0) {
                Bundle extras = new Bundle();
                extras.putLong("app_chat_msg_id", msg.message.id);
                WebLauncher.start(this, RefMsgAct.class, extras);
                overridePendingTransition(android.R.anim.fade_in, R.anim.fast_fade_out);
            }
        } else if (id == R.id.iv_avatar) {
            // Avatar taps are ignored here.
        } else if (id == R.id.tv_del) {
            // Reads AA's instance directly rather than checkLoginState, so this check applies in
            // every flavor.
            if (!AA.getInstance().isActivated()) {
                showActivationDialog();
                return;
            }
            // Deletion runs only after the user confirms.
            new ConfirmDialog.Builder(this)
                    .title(R.string.rv_item_to_delete_title)
                    .content(R.string.rv_item_to_delete_content)
                    .positiveText(R.string.btn_ok)
                    .negativeText(R.string.btn_cancel)
                    .onPositive((rj, a) -> deleteMessage(msg, rj, a))
                    .show();
        } else if (id == R.id.tv_copy) {
            // Copy and share go through checkLoginState, which passes in non-hosted flavors.
            if (!checkLoginState()) {
                showActivationDialog();
                return;
            }
            if (ClipboardHelper.copy(this,
                    msg.message.msg)) {
                ToastUtils.show(this, R.string.copy_success);
            }
        } else if (id == R.id.tv_share_chat) {
            if (!checkLoginState()) {
                showActivationDialog();
                return;
            }
            // Shares a request with its reply. When reqType is 1, the message and the item after
            // it are shared. Otherwise the item before it comes first, then the message. For
            // example, a reqType 1 message at index 4 shares items 4 and 5.
            List<ChatItemModel> chatItems = new ArrayList<>();
            int index = adapter.getItems().indexOf(msg);
            if (msg.message.reqType == 1) {
                chatItems.add((MessageViewModel) msg);
                ChatItemModel followMessage = adapter.getItem(index + 1);
                if (followMessage instanceof MessageViewModel) {
                    chatItems.add((MessageViewModel) followMessage);
                }
            } else {
                ChatItemModel followMessage = adapter.getItem(index - 1);
                if (followMessage instanceof MessageViewModel) {
                    chatItems.add((MessageViewModel) followMessage);
                }
                chatItems.add((MessageViewModel) msg);
            }
            new ChatShareHelper(this, AA.getShareInfo())
                    .share(chatItems);
        }
    }

    @Override
    public void scrollToBottom() {
        // The last index is read when the delayed runnable runs, 50 ms later, so items added in
        // the meantime are counted.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
            }
        }, 50L);
    }

    @Override
    public void sendChatRequest(MessageViewModel mm, List<ApiMessage> imgList) {
        // Parameters come from the prompt, not from global settings.
        float temperature = prompt.temperature;
        float pp = prompt.presence_penalty;
        float fp = prompt.frequency_penalty;
        int maxToken = prompt.max_token;
        // Stores the stream flag as on; the request below is also built with stream true.
        PreferenceUtils.putBoolean("app_api_is_stream", true);
        // Local list shadowing the field. It is rebuilt from the adapter's items, so list order is
        // the message order sent.
        List<ApiMessage> messages = new ArrayList<>();
        for (PromptMessageItem vm : promptAdapter.getData()) {
            messages.add(new ApiMessage(vm.message.role, vm.message.desc));
        }

        ChatRequest compReq = new ChatRequest();
        compReq.temperature = temperature;
        compReq.presence_penalty = pp;
        compReq.frequency_penalty = fp;
        // A non-positive limit becomes null. For example, 0 becomes null and 512 stays 512.
        compReq.max_tokens = maxToken > 0 ? maxToken : null;
        compReq.stream = true;
        compReq.model = prompt.getModel();
        String url;
        Map<String, String> headers = new HashMap<>();
        // Gateway and hosted flavors both use buildHeaders and completionsUrl(""). Other flavors
        // use the user's endpoint and add a Bearer header only when a key is set.
        if (AppFlavor.isGateway()) {
            headers = buildHeaders();
            url = RequestOptions.completionsUrl("");
        } else if (AppFlavor.isHosted()) {
            headers = buildHeaders();
            url = RequestOptions.completionsUrl("");
        } else {
            url = RequestOptions.completionsUrl(apiUrl);
            if (StringUtils.isNotEmpty(apiKey))
                headers.put("Authorization", "Bearer " + apiKey);
        }
        // Hands off to the inherited streaming call together with the message model, the prompt
        // messages and the image list.
        streamCompletion(url, headers, mm, compReq, false, messages, imgList);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.menu_copy) {
            // Copies the prompt in the share format produced by PromptBundle, which the paste
            // branch below parses.
            if (ClipboardHelper.copy(this, PromptBundle.toShareText(prompt))) {
                ToastUtils.show(this, R.string.code_copy_success);
            } else {
                ToastUtils.show(this, R.string.copy_fail);
            }
            return true;
        } else if (itemId == R.id.menu_share) {
            WebLauncher.shareText(this, "", PromptBundle.toShareText(prompt));
            return true;
        } else if (itemId == R.id.menu_paste) {
            // Paste reads the clipboard as a PromptBundle. Only the first entry of prompts is
            // used; any others are ignored.
            String clip = ClipboardHelper.paste(this);
            if (TextUtils.isEmpty(clip)) {
                ToastUtils.show(this, R.string.clipboard_is_empty);
            } else {
                PromptBundle pl = JsonUtils.fromJson(clip, PromptBundle.class);
                if (pl != null && pl.hasPrompts()) {
                    ToastUtils.show(this, R.string.open_ai_prompt_save_success);

                    PromptMessageList msgList = pl.prompts.get(0);
                    // A new PastedPrompt replaces the current one. Its messages are rebuilt from
                    // each exported message's role and content.
                    prompt = new PastedPrompt();
                    prompt.title = msgList.title;
                    prompt.desc = msgList.desc;
                    prompt.msgPrefix = msgList.msgPrefix;
                    prompt.msgSuffix = msgList.msgSuffix;
                    prompt.messages = new ArrayList<>();
                    if (msgList.messages != null && msgList.messages.size() > 0) {
                        for (ExportedMessage aiMsg : msgList.messages) {
                            PromptMessage message = new PromptMessage();
                            message.role = aiMsg.role;
                            message.desc = aiMsg.content;

                            prompt.messages.add(message);
                        }
                    }

                    // Rebinds the list, title and layout to the new prompt object.
                    refreshPromptView();
                } else {
                    ToastUtils.show(this, R.string.prompt_list_is_empty);
                }
            }

            return true;
        } else if (itemId == R.id.menu_params) {
            showParamsDialog();
            return true;
        } else if (itemId == R.id.menu_save) {
            // Saves with a title straight away and finishes with RESULT_OK. Without a title it
            // first asks for one through showSaveDialog.
            prompt.role = "multi_role";
            if (StringUtils.isNotEmpty(prompt.title)) {
                // The draft preference is dropped only when saving a prompt that had no id.
                if (prompt.id == 0) {
                    PreferenceUtils.remove("cur_training_prompt_info");
                }
                PromptStore.save(prompt);
                ToastUtils.show(this, R.string.open_ai_prompt_save_success);
                setResult(RESULT_OK);
                finish();
            } else {
                showSaveDialog(prompt);
            }
        } else if (itemId == R.id.menu_clear) {
            // The list is cleared only after confirmation, through clearPrompt.
            new ConfirmDialog.Builder(this)
                    .title(R.string.rv_item_to_delete_title)
                    .content(R.string.rv_item_to_delete_content)
                    .positiveText(R.string.btn_ok)
                    .negativeText(R.string.btn_cancel)
                    .onPositive(this::clearPrompt)
                    .show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for a 1 to 64 character title, then saves through saveAsMultiRole.
     */
    public final void showSaveDialog(PromptInfo prompt) {
        new ConfirmDialog.Builder(this)
                .title(R.string.open_ai_prompt_title)
                .inputType(1)
                .inputRange(1, 64)
                .input(getString(R.string.open_ai_prompt_add_title), prompt.title,
                        false, (rj, value) -> saveAsMultiRole(prompt, rj, value))
                .show();
    }

    private void saveAsMultiRole(PromptInfo prompt, ConfirmDialog rj, CharSequence value) {
        prompt.role = "multi_role";
        prompt.title = value.toString();
        // The draft check reads the field this.prompt, while the parameter is what gets stored.
        // Each caller in this class passes the field.
        if (this.prompt.id == 0) {
            PreferenceUtils.remove("cur_training_prompt_info");
        }
        PromptStore.save(prompt);
        ToastUtils.show(this, R.string.open_ai_prompt_save_success);
        setResult(RESULT_OK);
        finish();
    }

    private void clearPrompt(ConfirmDialog rj, DialogAction action) {
        // Both collections are emptied, since the adapter holds its own items. For a draft, the
        // preference is overwritten with an empty string.
        messages.clear();
        promptAdapter.clear();
        if (prompt.id == 0) {
            PreferenceUtils.putString("cur_training_prompt_info", "");
        }
        dirty = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the trainer menu whose items onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.menu_trainer, menu);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 605 comes from the model spinner's last entry in showParamsDialog.
        if (requestCode == 605) {
            if (resultCode == RESULT_OK) {
                ModelInfo aiModel = (ModelInfo) data.getSerializableExtra("chat_model_info");
                if (aiModel != null) {
                    // The chosen model goes into the open dialog's custom field, and the spinner
                    // resets to position 0. The OK handler then falls through to the custom text.
                    // If the dialog has closed, the result is dropped.
                    if (dialog != null && dialog.isShowing()) {
                        TextView textView = dialog.findViewById(R.id.tv_custom_model);
                        textView.setText(aiModel.model);

                        Spinner spinner = dialog.findViewById(R.id.model_spinner);
                        spinner.setSelection(0);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only stored prompts with changes prompt for saving. Drafts exit directly because their
        // edits are already in the preference.
        if (dirty && prompt.id > 0) {
            new ConfirmDialog.Builder(this)
                    .title(R.string.chat_gpt_msg_resent_title)
                    .content(R.string.chat_gpt_prompt_save)
                    .negativeText(R.string.btn_not_to_save)
                    .positiveText(R.string.btn_to_save)
                    .onPositive(new ConfirmDialog.ButtonCallback() {
                        @Override
                        public void onClick(ConfirmDialog rj, DialogAction action) {
                            // Same steps as the menu save: with a title, store and finish; without
                            // one, ask for it.
                            prompt.role = "multi_role";
                            if (StringUtils.isNotEmpty(prompt.title)) {
                                if (prompt.id == 0) {
                                    PreferenceUtils.remove("cur_training_prompt_info");
                                }
                                PromptStore.save(prompt);
                                ToastUtils.show(PromptTrainerAct.this,
                                        R.string.open_ai_prompt_save_success);
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                showSaveDialog(prompt);
                            }
                        }
                    })
                    .onNegative(new ConfirmDialog.ButtonCallback() {
                        @Override
                        public void onClick(ConfirmDialog rj, DialogAction action) {
                            // Leaves without storing the changes.
                            finish();
                        }
                    })
                    .cancelable(true)
                    .canceledOnTouchOutside(true)
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the parameters dialog from the prompt's current values. Changes reach the prompt only
     * when OK is pressed, except the conversation switch.
     */
    public final void showParamsDialog() {
        float temperature = prompt.temperature;
        float pp = prompt.presence_penalty;
        float fp = prompt.frequency_penalty;
        boolean isConversation = prompt.isConversation;
        // A placeholder entry is put first and an open-all-models entry last, so real models sit
        // between index 1 and size - 2.
        List<ModelInfo> modelList = AppSdk.getModels();
        ModelInfo m2 = new ModelInfo();
        m2.showName = getString(R.string.open_ai_prompt_choose_model);
        modelList.add(0, m2);
        m2 = new ModelInfo();
        m2.showName = getString(R.string.open_ai_prompt_all_model);
        modelList.add(m2);

        // Kept in the field so onActivityResult can reach the dialog's views.
        View view = (dialog = new ConfirmDialog.Builder(this)
                .title(R.string.open_ai_prompt_params)
                .customView(R.layout.dialog_layout_prompt_params, true)
                .positiveText(R.string.btn_ok)
                .negativeText(R.string.btn_cancel)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .onPositive(new ConfirmDialog.ButtonCallback() {
                    @Override
                    public void onClick(ConfirmDialog rj, DialogAction action) {
                        View view = rj.getCustomView();
                        Spinner selector = view.findViewById(R.id.model_spinner);
                        TextView tvTitle = view.findViewById(R.id.tv_prompt_title);
                        TextView tvCustomModel = view.findViewById(R.id.tv_custom_model);

                        int index = selector.getSelectedItemPosition();
                        String model = "";
                        // Chooses the model in this order: a real spinner entry, then the trimmed
                        // custom text, then a fixed default name. For example, with [placeholder,
                        // a, b, all], index 2 gives b, and index 0 with custom text " x " gives x.
                        if (index < modelList.size() - 1 && index > 0) {
                            model = modelList.get(index).model;
                        }
                        if (StringUtils.isEmpty(model) && StringUtils.isNotEmpty(tvCustomModel.getText())) {
                            model = StringUtils.trim(tvCustomModel.getText().toString());
                        }
                        if (StringUtils.isEmpty(model)) {
                            model = "gpt-3.5-turbo";
                        }

                        prompt.model = model;
                        binding.modelView.setText(prompt.model);

                        // An empty title field leaves the existing title unchanged.
                        if (StringUtils.isNotEmpty(tvTitle.getText())) {
                            prompt.title = tvTitle.getText().toString();
                            binding.titleView.setText(prompt.title);
                        }

                        IndicatorSeekBar tempSB = view.findViewById(R.id.sb_temperature);
                        IndicatorSeekBar presSB = view.findViewById(R.id.sb_presence_penalty);
                        IndicatorSeekBar freqSB = view.findViewById(R.id.sb_frequency_penalty);
                        prompt.temperature = tempSB.getProgressFloat();
                        prompt.presence_penalty = presSB.getProgressFloat();
                        prompt.frequency_penalty = freqSB.getProgressFloat();
                        // A draft prompt is written back to the preference after every parameter
                        // change.
                        if (prompt.id == 0) {
                            PreferenceUtils.putString("cur_training_prompt_info",
                                    JsonUtils.toJson(prompt));
                        }

                        dirty = true;
                        rj.dismiss();
                    }
                })
                .onNegative((rj, action) -> dismissParamsDialog(rj, action))
                .show()).getCustomView();

        Spinner selector = view.findViewById(R.id.model_spinner);
        TextView tvTitle = view.findViewById(R.id.tv_prompt_title);
        TextView tvCustomModel = view.findViewById(R.id.tv_custom_model);
        // currentPrompt was set to prompt in refreshPromptView, so this is the current title.
        tvTitle.setText(currentPrompt.title);
        tvTitle.setOnClickListener(v -> {
            showTitleEditor(tvTitle, v);
        });
        tvCustomModel.setOnClickListener(v -> {
            showCustomModelEditor(tvCustomModel, selector, v);
        });

        ArrayAdapter<ModelInfo> modelAdapter =
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, modelList);
        modelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selector.setAdapter(modelAdapter);

        // Preselects the spinner entry whose model equals the prompt's. With no match, the
        // placeholder is selected and the prompt's model is shown as custom text.
        int index = -1;
        for (int i = 0; i < modelList.size(); i++) {
            if (StringUtils.equals(currentPrompt.getModel(), modelList.get(i).model)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            selector.setSelection(index);
        } else {
            selector.setSelection(0);
            tvCustomModel.setText(prompt.model);
        }
        selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Picking a real model clears the custom text. Picking the last entry opens
                // ChooseModelsAct for result 605. The placeholder leaves the custom text as it is.
                if (position < modelList.size() - 1 && position > 0) {
                    tvCustomModel.setText("");
                } else if (position == modelList.size() - 1) {
                    WebLauncher.startForResult(PromptTrainerAct.this, ChooseModelsAct.class, 605);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        SwitchCompat swMode = view.findViewById(R.id.sw_chat_conversation);
        // Taps go to the surrounding row, which sets the switch itself after any confirmation.
        swMode.setChecked(isConversation);
        view.findViewById(R.id.chat_conversation_mode).setOnClickListener(v -> {
            onConversationModeClick(swMode, v);
        });

        IndicatorSeekBar tempSB = view.findViewById(R.id.sb_temperature);
        IndicatorSeekBar presSB = view.findViewById(R.id.sb_presence_penalty);
        IndicatorSeekBar freqSB = view.findViewById(R.id.sb_frequency_penalty);
        TextView tvTemp = view.findViewById(R.id.tv_temperature);
        // Seek bars start from the values captured before the dialog was built.
        tempSB.setProgress(temperature);
        presSB.setProgress(pp);
        freqSB.setProgress(fp);
        tempSB.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekProgress) {
                // The temperature label turns red above 1.5 and otherwise uses the theme's
                // secondary text color.
                if (seekProgress.progressFloat > 1.5) {
                    tvTemp.setTextColor(getResources().getColor(R.color.red, null));
                } else {
                    TypedValue typedValue = new TypedValue();
                    getTheme().resolveAttribute(android.R.attr.textColorSecondary,
                            typedValue, true);
                    tvTemp.setTextColor(ResourceUtils.getColor(PromptTrainerAct.this,
                            typedValue.resourceId));
                }
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar indicatorSeekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar indicatorSeekBar) {

            }
        });
        dialog.show();
    }

    private void onConversationModeClick(SwitchCompat swMode, View v) {
        // Turning conversation mode off takes effect at once. Turning it on needs confirmation.
        // Either way the prompt is written directly, so cancelling the parameters dialog does not
        // undo it.
        if (swMode.isChecked()) {
            prompt.isConversation = false;
            swMode.setChecked(false);
        } else {
            showConversationModeDialog(swMode);
        }
    }

    public final void showConversationModeDialog(SwitchCompat swMode) {
        new ConfirmDialog.Builder(this)
                .title(R.string.app_msg_title_remind)
                .content(R.string.chat_conversation_mode)
                .positiveText(R.string.btn_ok)
                .negativeText(R.string.btn_cancel)
                .cancelable(false)
                .canceledOnTouchOutside(true)
                .onPositive(new ConfirmDialog.ButtonCallback() {
                    @Override
                    public void onClick(ConfirmDialog rj, DialogAction action) {
                        // Sets the flag and the switch only after the user accepts the notice.
                        prompt.isConversation = true;
                        swMode.setChecked(true);
                        rj.dismiss();
                    }
                })
                .onNegative((rj, action) -> dismissConversationDialog(rj, action))
                .show();
    }

    public static void dismissParamsDialog(ConfirmDialog rj, DialogAction action) {
        rj.dismiss();
    }

    public static void dismissConversationDialog(ConfirmDialog rj, DialogAction action) {
        rj.dismiss();
    }

    /**
     * Writes only to the dialog's title field. The prompt's title changes when the parameters
     * dialog is confirmed.
     */
    private void showTitleEditor(TextView tvTitle, View v) {
        new ConfirmDialog.Builder(this)
                .title(R.string.open_ai_prompt_add_title)
                .input("", prompt.title, false, new ConfirmDialog.InputCallback() {
                    @Override
                    public void onInput(ConfirmDialog rj, CharSequence input) {
                        tvTitle.setText(input);
                    }
                })
                .show();
    }

    private void showCustomModelEditor(TextView tvCustomModel, Spinner selector, View v) {
        // Prefills the editor with the current custom model, if any.
        String custom = "";
        if (StringUtils.isNotEmpty(tvCustomModel.getText())) {
            custom = tvCustomModel.getText().toString();
        }
        new ConfirmDialog.Builder(this)
                .title(R.string.open_ai_model_custom)
                .input("", custom, false, new ConfirmDialog.InputCallback() {
                    @Override
                    public void onInput(ConfirmDialog rj, CharSequence input) {
                        tvCustomModel.setText(input);
                        // Resetting the spinner to the placeholder makes the OK handler use the
                        // custom text.
                        selector.setSelection(0);
                    }
                })
                .show();
    }

    /**
     * Edits a new or existing message in a dialog. For an existing message, the message object is
     * changed in place, and the list and adapter share that object.
     */
    public final void showMessageEditor(PromptMessage msg, boolean isNew) {
        ConfirmDialog dialog = new ConfirmDialog.Builder(this)
                .title(R.string.open_ai_prompt_title)
                .customView(R.layout.dialog_layout_prompt_trainer_add, true)
                .positiveText(R.string.btn_ok)
                .negativeText(R.string.btn_cancel)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .onPositive(new ConfirmDialog.ButtonCallback() {
                    @Override
                    public void onClick(ConfirmDialog rj, DialogAction action) {
                        View view = rj.getCustomView();
                        Spinner selector = view.findViewById(R.id.role_spinner);
                        int index = selector.getSelectedItemPosition();
                        String role = "system";
                        // Spinner positions 0, 1 and 2 map to system, assistant and user, so the
                        // order in open_ai_prompt_roles must match. Any other position keeps
                        // system.
                        switch (index) {
                            case 0:
                                role = "system";
                                break;
                            case 1:
                                role = "assistant";
                                break;
                            case 2:
                                role = "user";
                                break;
                        }
                        msg.role = role;

                        TextInputEditText etDesc = view.findViewById(R.id.et_desc);
                        // An empty description shows a notice and returns without dismissing, so
                        // the user can correct it.
                        if (StringUtils.isEmpty(role) || StringUtils.isEmpty(etDesc.getText())) {
                            ToastUtils.show(PromptTrainerAct.this,
                                    R.string.open_ai_prompt_is_empty);
                            return;
                        }
                        msg.desc = etDesc.getText().toString();
                        // New messages go into both the messages list and the adapter. Edited ones
                        // only need a refresh.
                        if (isNew) {
                            messages.add(msg);
                            promptAdapter.append(new PromptMessageItem(msg));
                        } else {
                            promptAdapter.notifyDataSetChanged();
                        }
                        // Drafts are rewritten to the preference after each edit.
                        if (prompt.id == 0) {
                            PreferenceUtils.putString("cur_training_prompt_info",
                                    JsonUtils.toJson(prompt));
                        }
                        dirty = true;
                        rj.dismiss();
                    }
                }).onNegative((rj, action) -> dismissMessageDialog(rj, action))
                .show();

        View view = dialog.getCustomView();
        Spinner selector = view.findViewById(R.id.role_spinner);
        ArrayAdapter<CharSequence> roleAdapter =
                ArrayAdapter.createFromResource(this, R.array.open_ai_prompt_roles,
                        android.R.layout.simple_spinner_item);
        roleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selector.setAdapter(roleAdapter);
        // Preselects the message's current role. A new message matches none and keeps the
        // spinner's default.
        if (msg.isSystem()) {
            selector.setSelection(0);
        } else if (msg.isAssistant()) {
            selector.setSelection(1);
        } else if (msg.isUser()) {
            selector.setSelection(2);
        }

        TextInputEditText etDesc = view.findViewById(R.id.et_desc);
        etDesc.setText(msg.desc);

        dialog.show();
    }

    public static void dismissMessageDialog(ConfirmDialog rj, DialogAction action) {
        rj.dismiss();
    }

    @Override
    public boolean checkLoginState() {
        // In the hosted flavor this is AA's instance activation check. Every other flavor passes.
        if (AppFlavor.isHosted()) {
            return AA.getInstance().isActivated();
        }
        return true;
    }

    private void openRefMessage(ChatItemModel msg) {
        Bundle extras = new Bundle();
        // Opens the quoted message, not the tapped one.
        extras.putLong("app_chat_msg_id", msg.message.refMsgId);
        WebLauncher.start(this, RefMsgAct.class, extras);
        overridePendingTransition(android.R.anim.fade_in, R.anim.fast_fade_out);
        // Reset so the next quote tap starts a new single-or-double-tap decision.
        lastQuoteClickTime = 0;
    }

    private void deleteMessage(ChatItemModel msg, ConfirmDialog rj, DialogAction action) {
        // Removes the item from the screen and deletes its row by _id from the chat message table.
        adapter.remove(msg);
        DbOps.deleteWhere(ChatMsgColumn.tableName(),
                ChatMsgColumn._id.name(),
                "" + msg.message.id);
    }

    public final void refreshPromptView() {
        // A prompt with no message list gets an empty one, so later adds have a target.
        if (prompt.messages == null) {
            prompt.messages = new ArrayList<>();
        }
        // Aliases the field and currentPrompt to the prompt, so both see its message list and
        // title.
        messages = prompt.messages;
        currentPrompt = prompt;
        binding.setPrompt(prompt);
        setupMessageAdapter();
        binding.titleView.setText(prompt.title);
    }

    public void setupMessageAdapter() {
        // A new adapter on every call drops any items from an earlier prompt.
        promptAdapter = new BaseListAdapter<PromptMessageItem>() {
        };
        binding.promptList.setAdapter(promptAdapter);
        promptAdapter.setOnItemChildClickListener(this::onPromptItemClick);

        // Fills the adapter from messages in list order, with one refresh at the end.
        if (messages.size() > 0) {
            for (PromptMessage message : messages) {
                promptAdapter.addItem(new PromptMessageItem(message));
            }
            promptAdapter.notifyDataSetChanged();
        }
    }

    private void onPromptItemClick(View v, PromptMessageItem p) {
        // The delete icon asks for confirmation. Any other child click opens the editor on that
        // message.
        if (v.getId() == R.id.iv_del) {
            new ConfirmDialog.Builder(this)
                    .title(R.string.rv_item_to_delete_title)
                    .content(R.string.rv_item_to_delete_content)
                    .positiveText(R.string.btn_ok)
                    .negativeText(R.string.btn_cancel)
                    .onPositive((rj, a) -> removeMessageItem(p, rj, a))
                    .show();
        } else {
            showMessageEditor(p.message, false);
        }
    }

    private void removeMessageItem(PromptMessageItem p, ConfirmDialog rj,
                                   DialogAction a) {
        // Both collections are updated, then the draft preference is rewritten for unsaved
        // prompts.
        promptAdapter.remove(p);
        messages.remove(p.message);
        if (prompt.id == 0) {
            PreferenceUtils.putString("cur_training_prompt_info",
                    JsonUtils.toJson(prompt));
        }
        dirty = true;
    }
}
