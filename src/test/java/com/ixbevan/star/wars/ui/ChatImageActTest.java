/*
 * Runs ChatImageAct under Robolectric against a StandInServer that each test starts on a free port
 * and registers as the server url. setUp clears static state, logs an account in, gives it a
 * device with an active code and marks it activated directly, so a send reaches the image request
 * instead of a login or activation step. The tests cover three cases: a prompt whose image answer
 * is saved and shown again after a restart, a prompt sent while the auth code is still empty, and
 * the error texts for refused codes, bad sizes and an empty answer.
 */
package com.ixbevan.star.wars.ui;

import static com.ixbevan.star.wars.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.TestSupport;
import com.ixbevan.star.wars.AA;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;

import app.chat.common.ChatConstants;
import app.chat.common.ChatImageViewModel;
import app.chat.common.ChatMessage;
import app.chat.common.ChatMsgDao;
import app.chat.common.ClickGuard;
import app.chat.common.DbOps;
import app.chat.common.ImageRequest;
import app.chat.common.MessageViewModel;
import app.chat.common.PreferenceUtils;
import app.chat.common.RequestOptions;
import app.chat.common.UserSession;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ChatImageActTest {
    StandInServer server;
    ChatImageAct act;

    @Before
    public void setUp() throws Exception {
        // Static fields outlive a single test, so the database handle, the session and the last
        // click time are cleared here to keep one test's state out of the next.
        DbOps.instance = null;
        UserSession.user = null;
        // Zero keeps the first send tap from being taken as too close to a tap made in an earlier
        // test.
        ClickGuard.lastClickTime = 0;
        // Port 0 lets the system choose a free port. url() ends with a slash, which is why the
        // image urls below are built as url() plus "images/".
        server = StandInServer.start(0);
        // The url is stored before logIn, so the register and login calls made through ApiClient
        // go to this server.
        PreferenceUtils.putString(RequestOptions.KEY_SERVER_URL, server.url());
        TestSupport.logIn();
        // Links the device's code to the logged-in account. start() later waits for this code to
        // become the app's active code.
        server.addDevice("a@b.com", "dev-1", "CODE-1", "2026-12-01 10:00:00");
        // behind the activation check (the stand-in refuses every code): the activated state is set here
        AA.setActivated(true);
        UserSession.current().setActive(true);
        PreferenceUtils.putLong("sp_active_check_time_key", System.currentTimeMillis()); // checked just now
        UserSession.save();
    }

    @After
    public void tearDown() {
        // Stopping the server frees its port and its threads before the next test starts its own
        // server.
        server.stop();
    }

    /** Starts the screen, which takes the auth code from the account's active code. */
    void start(int historySize) throws InterruptedException {
        // setup() takes the activity through create, start and resume, so the history load and the
        // code lookup begin here.
        act = Robolectric.buildActivity(ChatImageAct.class).setup().get();
        // Both conditions are needed. The history may still be loading, and a send made before the
        // active code arrives would go out with no auth code. historySize is 0 on a first start
        // and 2 after one exchange has been saved.
        waitFor(() -> act.adapter.getItemCount() >= historySize && "CODE-1".equals(AA.getInstance().getActiveCode()));
    }

    void send(String text) throws InterruptedException {
        TestSupport.send(act, text);
    }

    @Test
    public void promptGivesAnImageAnswerThatIsSaved() throws Exception {
        start(0);
        // The screen copies the account's active code into the auth code, as the start helper's
        // comment says.
        assertEquals("CODE-1", AA.getInstance().getAuthCode());
        send("A red fox");
        // Position 0 holds the prompt and position 1 holds its answer.
        ChatImageViewModel answer = (ChatImageViewModel) act.adapter.getItem(1);
        // The answer text is the image url: the server url, then "images/", then 48 lowercase hex
        // characters and ".png". The text is also passed as the failure message, so a wrong url is
        // printed.
        assertTrue(answer.message.msg, answer.message.msg.matches(server.url() + "images/[0-9a-f]{48}\\.png"));
        // The picture is read back over HTTP from the same server to check that the url points to
        // a real 512 by 512 image.
        BufferedImage image = ImageIO.read(new URL(answer.message.msg));
        assertEquals(512, image.getWidth());
        assertEquals(512, image.getHeight());
        assertEquals(act.getString(R.string.chat_gpt_prompt_new_images), answer.message.nickname);

        // Both sides of the exchange are stored, the prompt before the answer url.
        List<ChatMessage> saved = ChatMsgDao.page(-1, 0);
        assertEquals(2, saved.size());
        assertEquals("A red fox", saved.get(0).msg);
        assertEquals(answer.message.msg, saved.get(1).msg);
        // A second activity reads the two saved rows back from the database, and the answer is
        // rebuilt as an image row.
        start(2);
        assertTrue(act.adapter.getItem(1) instanceof ChatImageViewModel);
        // Rows are only bound after a measure and layout, and without this
        // findViewHolderForAdapterPosition would return null.
        act.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        act.recyclerView.layout(0, 0, 480, 4000);
        View row = act.recyclerView.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_chat_img).getVisibility());
    }

    @Test
    public void aPromptBeforeTheKeyIsFetchedFailsAndTheNextGoesThrough() throws Exception {
        start(0);
        // An empty auth code makes the send act as if the key were still being fetched. The answer
        // fails with the gpt4_is_querying text and no request is made.
        AA.getInstance().setAuthCode("");
        send("A red fox");
        assertTrue(act.loadingItem.isFailed());
        assertEquals(act.getString(R.string.gpt4_is_querying), act.loadingItem.message.error);
        // The screen fetches the code again in the background, so the second send waits until
        // CODE-1 is back.
        waitFor(() -> "CODE-1".equals(AA.getInstance().getAuthCode()));
        send("A red fox");
        assertTrue(act.loadingItem.isComplete());
    }

    /**
     * Checks four things: the latest answer failed with the given text, the same text was shown as
     * a toast, and the question row just before the answer was marked failed too.
     */
    void assertError(String text) {
        MessageViewModel answer = act.loadingItem;
        assertTrue(answer.isFailed());
        assertEquals(text, answer.message.error);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        assertTrue(((MessageViewModel) act.adapter.getItem(act.adapter.getItems().indexOf(answer) - 1)).isFailed());
    }

    @Test
    public void apiErrorsShowTheirTexts() throws Exception {
        start(0);
        // The server knows no device with this code, so it answers with the invalid-key error.
        AA.getInstance().setAuthCode("CODE-X");
        send("A cat");
        assertError(act.getString(R.string.open_ai_api_invalid_api_key));

        // The device's time lies more than a year in the past, so the server refuses its code with
        // the quota error.
        server.addDevice("a@b.com", "dev-old", "CODE-OLD", "2020-01-01 10:00:00"); // its year is over
        AA.getInstance().setAuthCode("CODE-OLD");
        send("A dog");
        assertError(act.getString(R.string.open_ai_api_insufficient_quota));

        // sizes the screen's request call is given: too large to draw, and not a size at all
        AA.getInstance().setAuthCode("CODE-1");
        // Position 2 is the "A dog" question, because each send added a question and an answer. It
        // is reused as the question for the direct calls below.
        MessageViewModel question = (MessageViewModel) act.adapter.getItem(2);
        ImageRequest request = new ImageRequest();
        request.prompt = "A whale";
        request.size = "50000x50000";
        // Calling queryChatGpt directly lets the test set request fields that the UI never sends,
        // such as an arbitrary size.
        act.queryChatGpt(RequestOptions.buildAuthorization(""), act.buildHeaders(), question, request);
        waitFor(() -> act.loadingItem.message.error.equals(act.getString(R.string.my_msg_server_error)));
        assertError(act.getString(R.string.my_msg_server_error));
        // A size that does not parse as WIDTHxHEIGHT makes the screen show the response-fail text,
        // a newline and the server's message.
        request.size = "big";
        act.queryChatGpt(RequestOptions.buildAuthorization(""), act.buildHeaders(), question, request);
        waitFor(() -> act.loadingItem.message.error.contains("WIDTH"));
        assertError(act.getString(R.string.my_msg_response_fail) + "\nsize must be WIDTHxHEIGHT");
        request.size = "512x512";
        request.n = 0; // no error and no image
        // The loading item is still failed from the previous call, so its state is put back to
        // querying. The wait below can then see the state change.
        act.loadingItem.state.set(ChatConstants.STATE_QUERYING);
        act.queryChatGpt(RequestOptions.buildAuthorization(""), act.buildHeaders(), question, request);
        waitFor(() -> act.loadingItem.state.get() != ChatConstants.STATE_QUERYING);
        assertEquals(act.getString(R.string.my_msg_response_fail), act.loadingItem.message.error);
        assertTrue(act.loadingItem.isFailed());
        // None of the exchanges in this test succeeded, and the database holds no rows.
        assertEquals(0, ChatMsgDao.page(-1, 0).size());
    }
}
