/*
 * Runs the main chat screen MAct under Robolectric against a StandInServer that echoes each
 * question along with the message count and the model it received. setUp clears static state and
 * starts the server. Each test then sets activation itself and may seed history through
 * MessageStore before building the activity. The tests cover streamed replies that are saved,
 * presets, use-once GPT-4 and quoting, failed sends, activation gating, opening and scrolling to
 * quoted messages, sharing question-and-answer pairs, history arriving after a reply, the menu,
 * and avatar and prompt changes made on other screens.
 */
package com.ixbevan.star.wars.ui;

import static com.ixbevan.star.wars.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.AA;
import com.ixbevan.star.wars.TestSupport;
import com.ixbevan.star.wars.ui.chat.PromptsAct;
import com.ixbevan.star.wars.ui.chat.RefMsgAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import app.chat.common.ChatMessage;
import app.chat.common.ChatMsgDao;
import app.chat.common.ClickGuard;
import app.chat.common.DbOps;
import app.chat.common.MessageStore;
import app.chat.common.MessageViewModel;
import app.chat.common.PreferenceUtils;
import app.chat.common.PromptInfo;
import app.chat.common.PromptStore;
import app.chat.common.RequestOptions;
import app.chat.common.UserSession;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MActTest {
    StandInServer server;
    MAct act;

    @Before
    public void setUp() throws Exception {
        DbOps.instance = null;
        UserSession.user = null;
        ClickGuard.lastClickTime = 0; // a time of the previous test's clock
        server = StandInServer.start(0);
        PreferenceUtils.putString(RequestOptions.KEY_SERVER_URL, server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }


    void start(int historySize) throws InterruptedException {
        act = Robolectric.buildActivity(MAct.class).setup().get();
        // historySize is the number of saved rows the screen must show before the test goes on.
        waitFor(() -> act.adapter.getItemCount() >= historySize);
    }

    /**
     * Lays the list out at 480 by 4000 so that rows are bound, then returns the view with the
     * given id inside the row at that position.
     */
    View row(int position, int viewId) {
        act.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        act.recyclerView.layout(0, 0, 480, 4000);
        return act.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    void send(String text) throws InterruptedException {
        TestSupport.send(act, text);
    }

    /**
     * Saves one row and returns its id. The tests use reqType 1 for questions and 2 for answers,
     * and pass refMsgId 0 for a row that quotes nothing.
     */
    static long save(String msg, int reqType, long time, long refMsgId) {
        ChatMessage m = new ChatMessage();
        m.msg = msg;
        m.reqType = reqType;
        m.msgTime = time;
        m.refMsgId = refMsgId;
        return MessageStore.save(m);
    }

    @Test
    public void sentMessageGetsStreamedReplyShownAndSaved() throws Exception {
        AA.setActivated(true);
        UserSession.current().setActive(true);
        UserSession.current().localNickname = "Neo"; // set in chat settings
        start(0);
        send("Hello there");
        // The question row shows the local nickname set in chat settings.
        assertEquals("Neo", act.adapter.getItem(0).message.nickname);
        MessageViewModel answer = (MessageViewModel) act.adapter.getItem(1);
        // The echo shows the server got one message, the question, with the default model.
        String reply = "You said: Hello there (1 messages, gpt-3.5-turbo)";
        assertEquals(reply, answer.message.msg);
        assertTrue(answer.sseData.get() > 3); // arrived in chunks
        // The row's text is trimmed because the shown text may carry surrounding whitespace.
        assertEquals(reply, ((TextView) row(1, R.id.tv_msg)).getText().toString().trim());

        // a preset in conversation mode, GPT-4 once: system text, the earlier pair and the new question
        AA.getInstance().setAuthCode("c1");
        AA.getInstance().setActiveCode("code1");
        PromptInfo preset = new PromptInfo();
        preset.desc = "Be brief";
        preset.isConversation = true;
        act.currentPrompt = preset;
        act.useGpt4Once.set(true);
        // Tapping the quote button on the first answer makes the next question quote it.
        row(1, R.id.tv_quote).performClick();
        send("Again");
        assertEquals(answer.message.id, act.adapter.getItem(2).message.refMsgId);
        assertEquals("You said: Again (4 messages, gpt-4, system: Be brief)", act.adapter.getItem(3).message.msg);
        // The use-once GPT-4 flag is cleared after the send it applied to.
        assertFalse(act.useGpt4Once.get());

        // Both exchanges are stored, four rows in all, with the first reply at index 1.
        List<ChatMessage> saved = ChatMsgDao.page(0, 0);
        assertEquals(4, saved.size());
        assertEquals(reply, saved.get(1).msg);
        // A new activity reads all four rows back.
        start(4);
        assertEquals(4, act.adapter.getItemCount());

        PreferenceUtils.putString(RequestOptions.KEY_SERVER_URL, "http://127.0.0.1:1/"); // no server there
        send("Lost");
        // Position 4 is the "Lost" question and position 5 its answer. The error is shown in the
        // row and as a toast, and nothing more is saved.
        MessageViewModel failed = (MessageViewModel) act.adapter.getItem(5);
        assertTrue(failed.isFailed());
        assertEquals(failed.message.error, ((TextView) row(5, R.id.tv_msg)).getText().toString());
        assertEquals(failed.message.error, ShadowToast.getTextOfLatestToast());
        assertEquals(4, ChatMsgDao.page(0, 0).size());
    }

    @Test
    public void gpt4BeforeItsKeyIsFetchedEndsFailed() throws Exception {
        AA.setActivated(true);
        UserSession.current().setActive(true);
        start(0);
        // No auth code is set in this test, so asking for GPT-4 ends failed with the querying
        // text.
        act.useGpt4Once.set(true);
        send("Hi");
        MessageViewModel answer = (MessageViewModel) act.adapter.getItem(1);
        assertTrue(answer.isFailed());
        assertEquals(answer.message.error, ((TextView) row(1, R.id.tv_msg)).getText().toString());
        assertEquals(act.getString(R.string.gpt4_is_querying), answer.message.error);
    }

    @Test
    public void sendingWithoutActivationAsksForLoginOrCode() throws Exception {
        // With no activation and no login, the first send tap opens LoginAct for a result.
        start(0);
        act.inputView.setText("Hello");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // past the fast-click guard
        act.findViewById(R.id.iv_send_container).performClick();
        Intent next = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(LoginAct.class.getName(), next.getComponent().getClassName());

        // A token that expires an hour from now counts as logged in, so the next tap shows the
        // activation dialog instead.
        UserSession.current().setAccessToken("token");
        UserSession.current().setExpireTime(System.currentTimeMillis() + 3600_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // past the fast-click guard
        act.findViewById(R.id.iv_send_container).performClick();
        assertTrue(act.activationDialog.isShowing());
        // Confirming the dialog with no code entered gives the empty-code toast, and no message is
        // added.
        act.activationDialog.findViewById(R.id.tv_sure).performClick();
        assertEquals(act.getString(R.string.app_vip_active_code_is_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, act.adapter.getItemCount());
    }

    @Test
    public void quoteTapOpensTheMessageAndDoubleTapScrollsToIt() throws Exception {
        // Saves 25 rows in all: the quoted one at time 1000, then 24 rows at 1001 to 1024 that
        // alternate answer and question, with i = 1 saved as an answer. Only the newest, i = 24,
        // quotes the first row.
        long quoted = save("The quoted one", 1, 1000, 0);
        for (int i = 1; i <= 24; i++) {
            save("Message " + i, i % 2 == 1 ? 2 : 1, 1000 + i, i == 24 ? quoted : 0);
        }
        // Only the newest 20 rows are loaded, so the quoted row starts off the screen.
        start(20);
        assertEquals(20, act.adapter.getItemCount());
        row(19, R.id.tv_msg_quote).performClick();
        // Waiting past doubleTapTimeout makes the tap count as a single tap, which opens the
        // quoted message in RefMsgAct.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(act.doubleTapTimeout + 10));
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(RefMsgAct.class.getName(), next.getComponent().getClassName());
        // RefMsgAct loads the message after it starts, so the test waits for the text.
        RefMsgAct ref = Robolectric.buildActivity(RefMsgAct.class, next).setup().get();
        waitFor(() -> ref.msgView.getText().length() > 0);
        assertEquals("The quoted one", ref.msgView.getText().toString().trim());

        // double taps: the first loads the older page that holds it, the second scrolls there
        for (int round = 0; round < 2; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // past the fast-click guard
            row(act.adapter.getItemCount() - 1, R.id.tv_msg_quote).performClick();
            row(act.adapter.getItemCount() - 1, R.id.tv_msg_quote).performClick();
            // The last position holds the row that quotes. After the first double tap all 25 rows
            // are loaded, and after the second the count stays 25.
            waitFor(() -> act.adapter.getItemCount() == 25);
        }
        // Called only for its layout step, so the scroll is applied before the first visible
        // position is read.
        row(0, R.id.tv_msg);
        assertEquals(0, act.messageList.findFirstVisibleItemPosition());
        // Neither double tap started another screen.
        assertEquals(null, shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void shareSendsTheQuestionAndAnswerPair() throws Exception {
        save("What is 2+2?", 1, 1000, 0);
        save("4", 2, 2000, 0);
        AA.setActivated(true);
        start(2);
        // A shared pair is the question and the answer, each followed by a blank line, then the
        // share info.
        String expected = "Q: What is 2+2?\n\nA: 4\n\n" + AA.getShareInfo();
        // Sharing from the question row and from the answer row gives the same text.
        for (int position = 0; position < 2; position++) {
            row(position, R.id.tv_share_chat).performClick();
            Intent chooser = shadowOf(act).getNextStartedActivity();
            // The chooser wraps the send intent in EXTRA_INTENT.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(expected, send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void historyArrivingAfterTheFirstReplyAddsNoDuplicate() throws Exception {
        save("Earlier", 1, 1000, 0);
        AA.setActivated(true);
        // Only create and start are run here, so the first history page is not shown yet when the
        // question is sent.
        ActivityController<MAct> controller = Robolectric.buildActivity(MAct.class).create().start();
        act = controller.get();
        send("Hello there");
        controller.postCreate(null).resume(); // the first history page comes after the reply was saved
        waitFor(() -> act.adapter.getItemCount() >= 3);
        // Exactly three rows: the earlier message, the question and the reply, with no second copy
        // of the reply.
        assertEquals(3, act.adapter.getItemCount());
        assertEquals("Earlier", act.adapter.getItem(0).message.msg);
        // The reply row is still the streamed item, so it was kept and not replaced by its saved
        // copy.
        assertTrue(((MessageViewModel) act.adapter.getItem(2)).sseData.get() > 3);
    }

    @Test
    public void shareAfterADeletedAnswerPairsOnlyQuestionAndAnswer() throws Exception {
        save("What is 2+2?", 1, 1000, 0);
        save("4", 2, 2000, 0);
        save("And 3+3?", 1, 3000, 0);
        save("6", 2, 4000, 0);
        AA.setActivated(true);
        start(4);
        // Deletes the first answer through its confirm dialog. That leaves the first question
        // alone, followed by the second pair.
        row(1, R.id.tv_del).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The lone question is shared without an answer part, and both rows of the second pair
        // share that pair.
        String[] expected = {"Q: What is 2+2?\n\n", "Q: And 3+3?\n\nA: 6\n\n", "Q: And 3+3?\n\nA: 6\n\n"};
        for (int position = 0; position < 3; position++) {
            row(position, R.id.tv_share_chat).performClick();
            Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(expected[position] + AA.getShareInfo(), send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void menuOpensImageAndVisionChatsAndChatSettings() throws Exception {
        start(0);
        shadowOf(act).clickMenuItem(R.id.action_chat_image);
        assertEquals(ChatImageAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        shadowOf(act).clickMenuItem(R.id.action_chat_vision);
        assertEquals(ChatVisionAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        shadowOf(act).clickMenuItem(R.id.action_chat_settings);
        ShadowActivity.IntentForResult settings = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(ChatSettingsAct.class.getName(), settings.intent.getComponent().getClassName());
        // Image and vision chats are opened with plain starts, while chat settings is opened for a
        // result with code 600.
        assertEquals(600, settings.requestCode);
    }

    @Test
    public void anAvatarCroppedInChatSettingsIsOnTheNextQuestion() throws Exception {
        AA.setActivated(true);
        start(0);
        send("Before");
        shadowOf(act).clickMenuItem(R.id.action_chat_settings);
        // The settings screen is built from the intent that MAct started, and the avatar is set on
        // it as a crop result would set it.
        ChatSettingsAct settings = Robolectric.buildActivity(ChatSettingsAct.class, shadowOf(act).getNextStartedActivityForResult().intent).setup().get();
        settings.setAvatarFromPath(TestSupport.cropped(settings, Color.RED).toString()); // the crop's result
        send("After");
        String avatar = new File(act.getFilesDir(), "chat_avatar.jpg").getAbsolutePath();
        // The earlier question keeps its old avatar. Only the question sent after the change, at
        // position 2, uses the saved chat_avatar.jpg.
        assertNotEquals(avatar, act.adapter.getItem(0).message.avatar);
        assertEquals(avatar, act.adapter.getItem(2).message.avatar);
    }

    @Test
    public void aPickedPromptIsTheChatsPromptAndHistory() throws Exception {
        PromptInfo brief = new PromptInfo();
        brief.title = "Brief";
        brief.desc = "Be brief";
        PromptStore.save(brief);
        AA.setActivated(true);
        // The controller is kept so the same chat can be paused and resumed around the pick on
        // PromptsAct.
        ActivityController<MAct> controller = Robolectric.buildActivity(MAct.class).setup();
        act = controller.get();
        send("Hi");
        controller.pause();
        RecyclerView list = Robolectric.buildActivity(PromptsAct.class).setup().get().binding.promptList;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // Tapping the first row of the prompt list picks the saved "Brief" prompt while the chat
        // is paused.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.root_container).performClick();
        controller.resume();
        // On resume the chat switches to the picked prompt, whose history is empty.
        waitFor(() -> act.adapter.getItemCount() == 0); // the picked prompt has no history yet
        send("Hello");
        // Two messages reached the server, the system text and the new question, because the
        // earlier "Hi" belongs to the previous chat.
        assertEquals("You said: Hello (2 messages, gpt-3.5-turbo, system: Be brief)", act.adapter.getItem(1).message.msg);
        start(2); // the next start keeps the pick
        assertEquals("Brief", act.currentPrompt.title);
        // A new activity opens with the picked prompt and its saved history, starting with
        // "Hello".
        assertEquals("Hello", act.adapter.getItem(0).message.msg);
    }
}
