/*
 * Drives a chat screen. initView wires the list, adapter and send button, onPostCreate loads the
 * newest history page, and scrolling up at the top pulls older pages into the head of the adapter
 * through loadPage. sendMessage appends a question and an answer item in the querying state, kept
 * in loadingItem, then hands them to the subclass's sendChatRequest, which can call
 * streamCompletion to post the request and fill that answer. The shared state is currentPrompt,
 * which picks the history; currentPage, the oldest page loaded; quoteItem, a pending quote; and
 * isSending and isMultiSelect, which views observe. checkUpdate, checkActiveStatus,
 * showActivationDialog, onMessageListLoaded and onClick are empty here.
 */
package com.ixbevan.star.wars.ui.chat;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import androidx.databinding.ObservableBoolean;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.extstars.android.ui.BaseEnjoyActivity;
import com.google.gson.Gson;
import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.AA;
import com.ixbevan.star.wars.ui.ChatImageAct;
import com.ixbevan.star.wars.ui.ChatSettingsAct;
import com.ixbevan.star.wars.ui.ChatVisionAct;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.chat.common.ApiClient;
import app.chat.common.ApiMessage;
import app.chat.common.ApiSubscriber;
import app.chat.common.ChatConstants;
import app.chat.common.ChatImageViewModel;
import app.chat.common.ChatItemModel;
import app.chat.common.ChatMessage;
import app.chat.common.ChatMessageAdapter;
import app.chat.common.ChatMsgColumn;
import app.chat.common.ChatMsgDao;
import app.chat.common.ChatRequest;
import app.chat.common.ChatResponse;
import app.chat.common.ClipboardHelper;
import app.chat.common.ConfirmDialog;
import app.chat.common.DbOps;
import app.chat.common.MessageStore;
import app.chat.common.MessageViewModel;
import app.chat.common.NoticeViewModel;
import app.chat.common.PreferenceUtils;
import app.chat.common.PromptInfo;
import app.chat.common.RxTask;
import app.chat.common.RxTransformers;
import app.chat.common.StringUtils;
import app.chat.common.ToastUtils;
import app.chat.common.UpdateChecker;
import app.chat.common.UserMessageItem;
import app.chat.common.UserSession;
import app.chat.common.WebLauncher;
import io.reactivex.Observable;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSource;

/**
 * The chat screen of MAct, ChatImageAct, ChatVisionAct and PromptTrainerAct: the message list with its
 * history pages, the input, item actions and the streamed chat completion request.
 */
public abstract class BaseChatAct extends BaseEnjoyActivity implements View.OnClickListener {
    /**
     * Created first in initView, because its constructor sets the content view that every other
     * view field comes from.
     */
    public ActChatBinding binding;
    public RecyclerView recyclerView;
    /**
     * The list's LinearLayoutManager; the scroll listener asks it for the first visible position.
     */
    public LinearLayoutManager messageList;
    public ChatMessageAdapter adapter;
    public EditText inputView;
    /**
     * True from the start of streamCompletion until the reply ends in success or failure.
     */
    public final ObservableBoolean isSending = new ObservableBoolean();
    /**
     * The same instance goes to every message view model, so one change affects all items.
     */
    public final ObservableBoolean isMultiSelect = new ObservableBoolean();
    /**
     * Flipped by its menu item, which shows the flag as its checked state.
     */
    public final ObservableBoolean useGpt4Once = new ObservableBoolean();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long lastQuoteClickTime;
    public long doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    /**
     * Index of the oldest history page in the list; 0 is the newest.
     */
    public int currentPage;
    public PromptInfo currentPrompt;
    /**
     * Answer item of the latest send, replaced by each sendMessage call.
     */
    public MessageViewModel loadingItem;
    /**
     * Null when no cropped avatar file exists.
     */
    public String avatarPath;
    /**
     * Set by the quote action and used up by the next sendMessage.
     */
    public ChatItemModel quoteItem;
    /**
     * Given to every message view model; it redraws the whole list.
     */
    public final Runnable callback = () -> adapter.notifyDataSetChanged();

    @Override
    public void initView(Bundle savedInstanceState) {
        binding = new ActChatBinding(this);
        recyclerView = binding.list;
        inputView = binding.inputView;
        messageList = new LinearLayoutManager(this);
        // Keeps a short history at the bottom, next to the input.
        messageList.setStackFromEnd(true);
        recyclerView.setLayoutManager(messageList);
        adapter = new ChatMessageAdapter();
        adapter.setHost(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // dy < 0 is an upward scroll, and position 0 means the top has been reached.
                // Several scroll events can ask for the same page before it arrives; onSuccess
                // drops the repeats.
                if (dy < 0 && messageList.findFirstVisibleItemPosition() == 0) {
                    loadPage(currentPage + 1);
                }
            }
        });
        binding.sendButton.setOnClickListener(this);
        // Read before any send, so the first question already has the avatar.
        readAvatar();
        checkUpdate();
    }

    /** The avatar cropped in chat settings, if there is one. */
    public void readAvatar() {
        File avatar = new File(getFilesDir(), "chat_avatar.jpg");
        avatarPath = avatar.exists() ? avatar.getAbsolutePath() : null;
    }

    /** The history, once the screen's initView has set currentPrompt. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        loadMessages();
    }

    /** The first load: the newest history page (PromptTrainerAct loads its own). */
    public void loadMessages() {
        loadPage(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen comes back to the foreground, not only once.
        checkActiveStatus();
    }

    public void checkUpdate() {
    }

    public void checkActiveStatus() {
    }

    public boolean checkLoginState() {
        // Answers with AA's activation flag, not with the session's login state.
        return AA.getInstance().isActivated();
    }

    public void showActivationDialog() {
    }

    public void onMessageListLoaded() {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_gpt4_once) {
            useGpt4Once.set(!useGpt4Once.get());
            // The checked mark mirrors the flag, so the menu shows whether it is on.
            item.setChecked(useGpt4Once.get());
            return true;
        } else if (item.getItemId() == R.id.action_chat_image) {
            WebLauncher.start(this, ChatImageAct.class);
            return true;
        } else if (item.getItemId() == R.id.action_chat_vision) {
            WebLauncher.start(this, ChatVisionAct.class);
            return true;
        } else if (item.getItemId() == R.id.action_chat_settings) {
            WebLauncher.startForResult(this, ChatSettingsAct.class, 600);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The answer waiting for a reply ends failed and shows the given text. */
    public void failLoadingItem(String error) {
        // Valid only after a send, because loadingItem is null until sendMessage sets it.
        loadingItem.message.error = error;
        loadingItem.state.set(ChatConstants.STATE_FAILED);
        adapter.notifyItemChanged(adapter.getItems().indexOf(loadingItem));
    }

    /** The error text of a failed chat request (MAct's override also closes its download progress dialog). */
    public void showErrorMessage(String errMsg) {
        ToastUtils.showMessage(this, errMsg);
    }

    /** The downloaded update goes to the package installer. */
    public void onDownloadComplete(String apk) {
        UpdateChecker.install(this, apk);
    }

    // Own API address and key (flavors other than the hosted one; PromptTrainerAct)
    public String apiUrl;
    /**
     * Fills the key dialog; the dialog writes its input to the preference app_api_key, not to this
     * field.
     */
    public String apiKey;

    public void showApiKeyDialog() {
        new ConfirmDialog.Builder(this).title(R.string.chat_api_key).input("sk-...", apiKey, false,
                (dialog, input) -> PreferenceUtils.putString("app_api_key", input.toString())).show();
    }

    public boolean hasStoragePermission() {
        // From Android Q on, no runtime grant is checked; before Q the storage write permission
        // must have been granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** Page 0 is the newest history of the current prompt; each further page is put above the list. */
    public void loadPage(final int page) {
        // With no prompt, id 0 selects the history kept without a prompt.
        final long promptId = currentPrompt != null ? currentPrompt.id : 0;
        addDisposable(RxTransformers.submit(new RxTask<List<ChatMessage>>() {
            @Override
            public List<ChatMessage> execute() {
                return ChatMsgDao.page(promptId, page);
            }

            @Override
            public void onSuccess(List<ChatMessage> list) {
                // An empty page means there is nothing older. A page that is not the next one is a
                // repeat and is dropped: with currentPage 2, two requests for 3 arrive; the first
                // sets currentPage to 3, and the second fails 3 != 4. Page 0 always passes.
                if (list.isEmpty() || (page > 0 && page != currentPage + 1)) {
                    return;
                }
                currentPage = page;
                Set<Long> shown = new HashSet<>(); // only the first page can meet messages already shown
                if (page == 0) {
                    for (ChatItemModel item : adapter.getItems()) {
                        shown.add(item.message.id);
                    }
                }
                List<ChatItemModel> items = new ArrayList<>();
                for (ChatMessage m : list) {
                    if (shown.contains(m.id)) {
                        continue; // saved by a reply sent before this page came
                    }
                    // reqType 4 gets ChatImageViewModel, user messages UserMessageItem, and all
                    // others a plain MessageViewModel.
                    MessageViewModel vm = m.reqType == 4 ? new ChatImageViewModel(m)
                            : m.isUser() ? new UserMessageItem(m, isMultiSelect, callback) : new MessageViewModel(m, isMultiSelect, callback);
                    // Stored messages are finished, so none shows a querying or failed state.
                    vm.state.set(ChatConstants.STATE_SUCCESS);
                    // A notice is shown through NoticeViewModel, and the view model built above is
                    // dropped.
                    items.add(m.isNotice() ? new NoticeViewModel(m) : vm);
                }
                // Inserted as one block at index 0, so the page keeps its own order above what is
                // already shown.
                adapter.addItems(0, items);
                // Only the first page jumps to the bottom; older pages leave the scroll position
                // where the user put it.
                if (page == 0) {
                    onMessageListLoaded();
                    scrollToBottom();
                }
            }

            @Override
            public void onError(Throwable error) {
                ToastUtils.showMessage(BaseChatAct.this, error.getMessage());
            }
        }));
    }

    public void scrollToPosition(int position) {
        recyclerView.scrollToPosition(position);
    }

    public void scrollToBottom() {
        // Without this guard an empty list would scroll to -1.
        if (adapter.getItemCount() > 0) {
            scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    public void onItemClick(View view, final ChatItemModel item) {
        // In multi-select a click only toggles the check of a message item; other items ignore it
        // and no action runs.
        if (isMultiSelect.get()) {
            if (item instanceof MessageViewModel) {
                ((MessageViewModel) item).toggleChecked();
            }
            return;
        }
        if (view.getId() == R.id.tv_quote) {
            // the next question quotes this message
            quoteItem = item;
            // The hint shows the quoted text until a send clears it.
            inputView.setHint(getString(R.string.chat_quote_hint, item.message.msg));
        } else if (view.getId() == R.id.tv_copy) {
            // The toast appears only when the copy reports success.
            if (ClipboardHelper.copy(this, item.message.msg)) {
                ToastUtils.show(this, R.string.copy_success);
            }
        } else if (view.getId() == R.id.tv_del) {
            new ConfirmDialog.Builder(this).title(R.string.rv_item_to_delete_title).content(R.string.rv_item_to_delete_content)
                    .positiveText(R.string.btn_ok).negativeText(R.string.btn_cancel).onPositive((dialog, action) -> {
                        // On confirm, the item leaves the list and its row is deleted by _id.
                        adapter.remove(item);
                        DbOps.deleteWhere(ChatMsgColumn.tableName(), ChatMsgColumn._id.name(), "" + item.message.id);
                    }).show();
        }
    }

    /** A long press starts multi-select with the item checked. */
    public boolean onItemLongClick(View view, ChatItemModel item) {
        // Set first, so the following onItemClick toggles the item's check instead of running the
        // tapped action.
        isMultiSelect.set(true);
        onItemClick(view, item);
        return true;
    }

    @Override
    public void onBackPressed() {
        // The first back press leaves multi-select and clears every check; only a second one
        // leaves the screen.
        if (isMultiSelect.get()) {
            isMultiSelect.set(false);
            for (ChatItemModel item : adapter.getItems()) {
                item.checked.set(false);
            }
            adapter.notifyDataSetChanged();
            return;
        }
        super.onBackPressed();
    }

    public void sendInput() {
        String text = inputView.getText().toString().trim();
        // Trimmed text that is empty sends nothing, and the input is left as it was.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        hideKeyboard();
        inputView.setText("");
        sendMessage(text, new ArrayList<>());
    }

    public ChatMessage newMessage(int reqType, String nickname, String avatar) {
        ChatMessage m = new ChatMessage();
        m.msgTime = System.currentTimeMillis();
        m.reqType = reqType;
        m.nickname = nickname;
        m.avatar = avatar;
        m.msg = "";
        m.promptId = currentPrompt != null ? currentPrompt.id : 0;
        ChatItemModel last = adapter.getItem(adapter.getItemCount() - 1);
        // The time is shown on the first item, or when more than TIME_DISPLAY_INTERVAL has passed
        // since the last item; with the last one at t, a message at t plus the interval plus 1 ms
        // shows its time.
        m.showTime = last == null || m.msgTime - last.getMsgTime() > ChatConstants.TIME_DISPLAY_INTERVAL;
        return m;
    }

    /** Adds the question and an answer item waiting for the reply, then asks for it. */
    public void sendMessage(String msg, List<ChatMessage> history) {
        readAvatar(); // one cropped while the chat was open is on this question
        // The nickname is the session's detail if it is not empty, otherwise the string chat_me;
        // the avatar is the cropped file if present, otherwise the session's.
        ChatMessage request = newMessage(1, StringUtils.isNotEmpty(UserSession.current().getDetail()) ? UserSession.current().getDetail() : getString(R.string.chat_me),
                StringUtils.isNotEmpty(avatarPath) ? avatarPath : UserSession.current().avatar);
        request.msg = msg;
        // A quote applies to one question only: its id goes on the request, then the quote and its
        // hint are cleared.
        if (quoteItem != null) {
            request.refMsgId = quoteItem.message.id;
            quoteItem = null;
            inputView.setHint(R.string.chat_input_hint);
        }
        UserMessageItem question = new UserMessageItem(request, isMultiSelect, callback);
        adapter.addItem(question);
        // The answer is named after the current prompt's title, has no avatar and stays in the
        // querying state until the reply comes.
        loadingItem = new MessageViewModel(newMessage(2, currentPrompt != null ? currentPrompt.title : "ChatGPT", null), isMultiSelect, callback);
        loadingItem.state.set(ChatConstants.STATE_QUERYING);
        adapter.addItem(loadingItem);
        scrollToBottom();
        // Only the new text is passed on; streamCompletion adds earlier turns in conversation
        // mode.
        List<ApiMessage> messages = new ArrayList<>();
        messages.add(new ApiMessage("user", msg));
        sendChatRequest(question, messages);
    }

    /** ChatVisionAct: with autoSend on, an answer is sent on as the next question. */
    public boolean autoSend;

    public void sendMessageText(String text) {
        // Goes through sendInput, so trimming, the empty check and hiding the keyboard all apply.
        inputView.setText(text);
        sendInput();
    }

    /**
     * Each screen builds its own request here and may pass it to streamCompletion.
     */
    public abstract void sendChatRequest(MessageViewModel item, List<ApiMessage> messages);

    public Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The header is sent only when AA holds a non-empty auth code; code abc gives "Bearer
        // abc".
        if (StringUtils.isNotEmpty(AA.getInstance().getAuthCode())) {
            headers.put("Authorization", "Bearer " + AA.getInstance().getAuthCode());
        }
        return headers;
    }

    /**
     * Posts the chat request (preset messages, in conversation mode the earlier questions and answers,
     * then the new messages). A streamed reply (server-sent events) reaches loadingItem chunk by chunk
     * through streamQueue and sseData; at the end the question and the answer are saved.
     */
    public void streamCompletion(String url, Map<String, String> headers, final MessageViewModel item, final ChatRequest request,
                                 boolean isConversation, List<ApiMessage> presetMessages, List<ApiMessage> requestMessages) {
        request.messages.addAll(presetMessages);
        for (ChatItemModel m : adapter.getItems()) {
            // Outside conversation mode this ends the loop at the first item, so no history is
            // sent; otherwise it stops at this send's question.
            if (!isConversation || m == item) {
                break;
            }
            // Non-message items, unfinished ones (such as the pending answer) and items without
            // text are left out.
            if (m instanceof MessageViewModel && ((MessageViewModel) m).isComplete() && StringUtils.isNotEmpty(m.message.msg)) {
                request.messages.add(new ApiMessage(m.message.isUser() ? "user" : "assistant", m.message.msg));
            }
        }
        request.messages.addAll(requestMessages);
        // Captured now so that chunks still reach this answer when a later send replaces
        // loadingItem.
        final MessageViewModel answer = loadingItem;
        answer.streamed = request.stream;
        isSending.set(true);
        final Gson gson = new Gson();
        Request.Builder builder = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/json"), gson.toJson(request)));
        for (Map.Entry<String, String> h : headers.entrySet()) {
            builder.header(h.getKey(), h.getValue());
        }
        final Request httpRequest = builder.build();
        addDisposable(Observable.<String>create(emitter -> {
            // try-with-resources closes the response even when parsing throws; what is thrown ends
            // up in onFailure.
            try (Response response = ApiClient.getInstance().retrofit.callFactory().newCall(httpRequest).execute()) {
                // A missing Content-Type counts as empty, so that reply is read as one whole JSON
                // body.
                if (!response.header("Content-Type", "").startsWith("text/event-stream")) {
                    ChatResponse r = gson.fromJson(response.body().charStream(), ChatResponse.class);
                    if (r == null || r.choices == null || r.choices.isEmpty()) {
                        // The error text is the server's error message if there is one, otherwise
                        // the HTTP code.
                        throw new IOException(r != null && r.error != null ? r.error.message : "HTTP " + response.code());
                    }
                    emitter.onNext(r.choices.get(0).message.content);
                } else {
                    BufferedSource source = response.body().source();
                    String line;
                    // Reads line by line until the body ends or the subscription is disposed.
                    while ((line = source.readUtf8Line()) != null && !emitter.isDisposed()) {
                        // Only data: lines carry a payload; blank separators and other fields give
                        // an empty string and are skipped.
                        String data = line.startsWith("data:") ? line.substring(5).trim() : "";
                        // [DONE] ends the stream before the body is closed.
                        if ("[DONE]".equals(data)) {
                            break;
                        }
                        ChatResponse chunk = data.isEmpty() ? null : gson.fromJson(data, ChatResponse.class);
                        // Chunks without delta content emit nothing; data:
                        // {"choices":[{"delta":{"content":"Hi"}}]} emits "Hi".
                        if (chunk != null && chunk.choices != null && !chunk.choices.isEmpty() && chunk.choices.get(0).delta != null
                                && chunk.choices.get(0).delta.content != null) {
                            emitter.onNext(chunk.choices.get(0).delta.content);
                        }
                    }
                }
            }
            emitter.onComplete();
        }).compose(RxTransformers.applySchedulers()).subscribeWith(new ApiSubscriber<String>() {
            @Override
            public void onSuccess(String chunk) {
                // The text grows with each chunk, the chunk is queued, and the counter is raised
                // so bound views notice every chunk.
                answer.message.msg += chunk;
                answer.streamQueue.add(chunk);
                answer.sseData.set(answer.sseData.get() + 1);
            }

            @Override
            public void onFailure(Throwable e) {
                isSending.set(false);
                answer.streamed = false;
                answer.message.error = StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage() : getString(R.string.my_msg_response_fail);
                answer.state.set(ChatConstants.STATE_FAILED);
                // The question is marked failed as well as the answer, and neither is saved.
                item.state.set(ChatConstants.STATE_FAILED);
                showErrorMessage(answer.message.error);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onComplete() {
                // Skips a reply that has already failed, so it is not saved or marked successful.
                if (answer.isFailed()) {
                    return;
                }
                isSending.set(false);
                answer.streamed = false;
                item.state.set(ChatConstants.STATE_SUCCESS);
                answer.state.set(ChatConstants.STATE_SUCCESS);
                // The pair is saved only here, after a full reply; loadPage's page 0 skips
                // messages saved this way before it arrived.
                item.message.id = MessageStore.save(item.message);
                answer.message.id = MessageStore.save(answer.message);
                // Only the answer's row is redrawn; the question's new state reaches its view
                // through its observable.
                adapter.notifyItemChanged(adapter.getItems().indexOf(answer));
                scrollToBottom();
            }
        }));
    }
}
