/*
 * Runs ChatVisionAct under Robolectric with native graphics, so pictures are really decoded and
 * compressed. setUp clears the app's and the picker library's click times, starts a server, sets
 * the activation state and both codes directly, and builds the activity once for each test. pick()
 * opens the picker from the screen's button and feeds the chosen media straight into the picker
 * fragment's compress step. The screen then holds the compressed file's path in imageUrl. The
 * tests cover a picture sent along with its question, sends that end failed, and an empty pick.
 */
package com.ixbevan.star.wars.ui;

import static com.ixbevan.star.wars.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.AA;
import com.ixbevan.star.wars.TestSupport;
import com.luck.picture.lib.basic.PictureCommonFragment;
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.utils.DoubleUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import app.chat.common.ChatConstants;
import app.chat.common.ChatMessage;
import app.chat.common.ChatRequest;
import app.chat.common.ChatMsgDao;
import app.chat.common.ClickGuard;
import app.chat.common.DbOps;
import app.chat.common.MessageViewModel;
import app.chat.common.PreferenceUtils;
import app.chat.common.RequestOptions;
import app.chat.common.UserSession;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatVisionActTest {
    StandInServer server;
    ChatVisionAct act;

    @Before
    public void setUp() throws Exception {
        DbOps.instance = null;
        UserSession.user = null;
        ClickGuard.lastClickTime = 0;
        // lastClickTime is a private static field of the picker library, so it is reached through
        // reflection. setLong(null, ...) writes the static value.
        Field pickerClick = DoubleUtils.class.getDeclaredField("lastClickTime"); // a time of the previous test's clock
        pickerClick.setAccessible(true);
        pickerClick.setLong(null, 0);
        server = StandInServer.start(0);
        PreferenceUtils.putString(RequestOptions.KEY_SERVER_URL, server.url());
        // behind the activation check (the stand-in refuses every code): the activated state and codes are set here
        AA.setActivated(true);
        AA.getInstance().setAuthCode("CODE-1");
        AA.getInstance().setActiveCode("CODE-1");
        // The activity is built only after the codes are set, so it starts with them in place.
        act = Robolectric.buildActivity(ChatVisionAct.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps the picture button; the picker that opens returns the given pictures. */
    void pick(List<LocalMedia> picked) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // past the picker's fast-click guard
        act.findViewById(R.id.iv_img_vision).performClick();
        // The picture button starts the picker with a plain startActivity, not for a result.
        Intent picker = shadowOf(act).getNextStartedActivity();
        assertEquals(PictureSelectorSupporterActivity.class.getName(), picker.getComponent().getClassName());
        // The picker activity is built from that intent so that its fragment is created and
        // attached.
        PictureSelectorSupporterActivity selector = Robolectric.buildActivity(PictureSelectorSupporterActivity.class, picker).setup().get();
        PictureCommonFragment fragment = null;
        // The loop keeps the last fragment the manager holds. The cast fails if that fragment is
        // not a PictureCommonFragment.
        for (Fragment f : selector.getSupportFragmentManager().getFragments()) {
            fragment = (PictureCommonFragment) f;
        }
        // onCompress is called directly with the media, which skips the picker's own UI.
        fragment.onCompress(new ArrayList<>(picked));
        // Waits for either outcome: a path in imageUrl after compression, or a toast when there is
        // nothing to compress.
        waitFor(() -> !act.imageUrl.isEmpty() || ShadowToast.getLatestToast() != null);
    }

    @Test
    public void pickedPictureIsCompressedAndSentWithTheQuestion() throws Exception {
        assertEquals(View.VISIBLE, act.findViewById(R.id.iv_img_vision).getVisibility());
        BufferedImage picture = new BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB);
        // Fills the 1000 by 800 picture one pixel at a time. Index i maps to x = i % 1000 and y =
        // i / 1000, so i = 1500 sets pixel (500, 1). The cast keeps the low 32 bits of the product
        // as the colour.
        for (int i = 0; i < 1000 * 800; i++) {
            picture.setRGB(i % 1000, i / 1000, (int) (i * 2654435761L)); // noise: megabytes as PNG
        }
        File file = new File(act.getCacheDir(), "cat.png");
        ImageIO.write(picture, "png", file);
        pick(List.of(LocalMedia.generateLocalMedia(act, file.getAbsolutePath())));
        File sent = new File(act.imageUrl);
        // The sent file must exist and be smaller than the original, which proves compression took
        // place.
        assertTrue(sent.length() > 0 && sent.length() < file.length());
        BufferedImage compressed = ImageIO.read(sent);
        String picked = act.imageUrl;

        TestSupport.send(act, "What is this?");
        // The server echoes the question, the compressed picture's width, height and byte count,
        // how many messages it got, and the model.
        String reply = "You said: What is this? [picture " + compressed.getWidth() + "x" + compressed.getHeight() + ", "
                + sent.length() + " bytes] (1 messages, gpt-4-vision-preview)";
        assertEquals(reply, act.adapter.getItem(1).message.msg);
        assertEquals("", act.inputView.getText().toString());
        // This page call returns the vision chat's rows. The question row keeps the picked file's
        // path in imgUrl.
        List<ChatMessage> saved = ChatMsgDao.page(-2, 0);
        assertEquals(2, saved.size());
        assertEquals(picked, saved.get(0).imgUrl);
        assertEquals(reply, saved.get(1).msg);
        TestSupport.send(act, "And now?"); // no new picture picked
        // The reply has no picture part, so the picked picture went out with one send only.
        assertEquals("You said: And now? (1 messages, gpt-4-vision-preview)", act.adapter.getItem(3).message.msg);
    }

    @Test
    public void anUnansweredQuestionEndsFailed() throws Exception {
        AA.getInstance().setAuthCode(""); // the key is not fetched yet
        TestSupport.send(act, "Hello");
        // With no auth code, the send fails at once with the querying text and no request is made.
        assertTrue(act.loadingItem.isFailed());
        assertEquals(act.getString(R.string.gpt4_is_querying), act.loadingItem.message.error);

        AA.getInstance().setAuthCode("CODE-1");
        // The failed state from above is put back to querying. The wait below then sees the reply
        // for the direct call.
        act.loadingItem.state.set(ChatConstants.STATE_QUERYING);
        act.requestChatCompletion("", act.buildHeaders(), (MessageViewModel) act.adapter.getItem(0), new ChatRequest()); // no question: an error reply
        waitFor(() -> act.loadingItem.message.error != null && act.loadingItem.message.error.contains("no user message"));
        assertTrue(act.loadingItem.isFailed());

        PreferenceUtils.putString(RequestOptions.KEY_SERVER_URL, "http://127.0.0.1:1/"); // no server there
        TestSupport.send(act, "Hello again");
        // A refused connection also leaves the answer failed.
        assertTrue(act.loadingItem.isFailed());
    }

    @Test
    public void emptyPickShowsItsToast() throws Exception {
        // An empty list leads to a toast instead of a path, and imageUrl stays empty.
        pick(List.of());
        assertEquals("图片为空...", ShadowToast.getTextOfLatestToast());
        assertEquals("", act.imageUrl);
    }
}
