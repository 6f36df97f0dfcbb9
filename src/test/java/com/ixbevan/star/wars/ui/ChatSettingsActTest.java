/*
 * Runs ChatSettingsAct under Robolectric against a StandInServer started for each test, with the
 * session cleared first. Tests that need an account call TestSupport.logIn themselves. The tests
 * cover the key and host info of the active code and what each row copies to the clipboard, a
 * nickname kept only locally, the avatar taken from a crop result, and a reopened screen showing
 * the newest avatar. They also check which screen each row opens, always with request code 600,
 * and that a login made from this screen redraws it for the new user.
 */
package com.ixbevan.star.wars.ui;

import static com.ixbevan.star.wars.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageActivity;
import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.AA;
import com.ixbevan.star.wars.TestSupport;
import com.ixbevan.star.wars.ui.chat.PromptsAct;
import com.ixbevan.star.wars.ui.prompt.PromptLibraryAct;
import com.ixbevan.star.wars.ui.user.ActiveDevicesAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.chat.common.ChatTokenBinding;
import app.chat.common.ConfirmDialog;
import app.chat.common.PreferenceUtils;
import app.chat.common.RequestOptions;
import app.chat.common.UserSession;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ChatSettingsActTest {
    StandInServer server;
    ChatSettingsAct act;

    @Before
    public void setUp() throws Exception {
        // Only the session is cleared here, because these tests read no chat history.
        UserSession.user = null;
        server = StandInServer.start(0);
        PreferenceUtils.putString(RequestOptions.KEY_SERVER_URL, server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each call builds a new activity and overwrites act. Earlier instances are not destroyed, and
     * later assertions read the newest one.
     */
    void start() {
        act = Robolectric.buildActivity(ChatSettingsAct.class).setup().get();
    }

    String text(View v) {
        return ((android.widget.TextView) v).getText().toString();
    }

    /**
     * Reads the text of the first item of the primary clip. It fails if nothing has been copied
     * yet.
     */
    String clip() {
        ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void keyInfoOfTheActiveCodeIsShownAndCopied() throws Exception {
        TestSupport.logIn();
        server.addDevice("a@b.com", "dev1", "CODE-1", "2026-01-02 03:04:05");
        AA.getInstance().setActiveCode("CODE-1"); // as the login stores it
        start();
        // The user info and the key query arrive asynchronously. The key row turns visible only
        // once the query for the active code has answered.
        waitFor(() -> act.binding.aiKeyText.getVisibility() == View.VISIBLE && "Nick".equals(text(act.binding.nameText)));
        assertEquals("a@b.com", text(act.binding.subtitleText));
        String key = act.binding.getCodeQueryData().apiKey;
        assertTrue(key.startsWith("sk-"));
        assertEquals(act.getString(R.string.pc_client_forward_url_ai_key, key), text(act.binding.aiKeyText));
        // mboundView5 is a field of the generated ChatTokenBinding class, so the binding is cast
        // to reach it.
        assertEquals(act.getString(R.string.pc_client_forward_url_expire, "2027-01-02"), text(((ChatTokenBinding) act.binding).mboundView5));
        assertEquals("CODE-1", AA.getInstance().getAuthCode()); // the "code" of the key's url

        // Each of the three copy rows puts different text on the clipboard: the key alone, the
        // host alone, or both inserted into one formatted string.
        act.binding.aiKeyText.performClick();
        assertEquals(key, clip());
        assertEquals(act.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());
        act.binding.hostText.performClick();
        // The host is copied without its trailing slash. A url ending in "/" loses only that last
        // character.
        assertEquals(server.url().replaceAll("/$", ""), clip());
        act.binding.keyContainer.performClick();
        assertEquals(act.getString(R.string.pc_client_api_key_and_host_info, key, server.url().replaceAll("/$", "")), clip());
    }

    @Test
    public void nicknameIsSavedLocallyAndAnEmptyOneRefused() {
        // No login happens in this test. The nickname is set directly on the session the screen
        // reads.
        UserSession.current().nickname = "Nick";
        start();
        assertEquals("Nick", text(act.binding.detailText));
        act.binding.nicknameContainer.performClick();
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.inputView;
        // An empty nickname is refused, and the dialog stays open.
        input.setText("");
        dialog.getButton(ConfirmDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        input.setText("Neo");
        dialog.getButton(ConfirmDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // Idling the main looper lets the row's update, posted after the dialog closes, run before
        // the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Neo", text(act.binding.detailText));
        // Dropping the in-memory session makes current() give the session afresh. The asserts show
        // that only localNickname changed and the account's nickname was kept.
        UserSession.user = null;
        assertEquals("Neo", UserSession.current().localNickname);
        assertEquals("Nick", UserSession.current().nickname);
    }

    @Test
    public void croppedImageBecomesTheAvatarAndACancelIsTold() throws Exception {
        start();
        act.binding.ivPortrait.performClick();
        // Tapping the portrait starts CropImageActivity for a result, and the test answers that
        // request by hand.
        ShadowActivity.IntentForResult crop = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        Uri uri = TestSupport.cropped(act, Color.RED);
        // The crop result holds the picture uri registered by TestSupport.cropped. The other
        // fields are empty values that the screen does not need here.
        CropImage.ActivityResult result = new CropImage.ActivityResult(null, uri, null, new float[0], new Rect(), 0, new Rect(), 1);
        shadowOf(act).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result));
        // The cropped picture is copied into chat_avatar.jpg under the app's files directory and
        // then shown in the portrait.
        assertTrue(new File(act.getFilesDir(), "chat_avatar.jpg").length() > 0);
        assertEquals(Color.RED, ((BitmapDrawable) act.binding.ivPortrait.getDrawable()).getBitmap().getPixel(0, 0));

        act.binding.ivPortrait.performClick();
        crop = shadowOf(act).getNextStartedActivityForResult();
        // A cancelled crop returns no data. The toast puts the cancelled text inside the crop-fail
        // message.
        shadowOf(act).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        assertEquals(act.getString(R.string.user_avatar_crop_image_fail, act.getString(R.string.user_avatar_cropping_image_cancelled)),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Waits until the portrait holds a bitmap, since the avatar may be loaded after the screen
     * starts, and then returns its top-left pixel.
     */
    int shownAvatarColor() throws InterruptedException {
        waitFor(() -> act.binding.ivPortrait.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) act.binding.ivPortrait.getDrawable()).getBitmap().getPixel(0, 0);
    }

    /**
     * Native graphics mode keeps real pixels in bitmaps, so the colours read back from the decoded
     * avatar match what was drawn.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSecondCropIsShownWhenChatSettingsOpensAgain() throws Exception {
        start();
        // The content uri of an orange picture is passed as the path, as a crop result would
        // supply it.
        act.setAvatarFromPath(TestSupport.cropped(act, Color.rgb(255, 128, 0)).toString());
        start();
        // The delta of 8 allows for the small colour loss of the saved JPEG.
        assertEquals(255, Color.red(shownAvatarColor()), 8);
        act.setAvatarFromPath(TestSupport.cropped(act, Color.GREEN).toString());
        // After a second avatar is set, a newly opened screen must show green and not the earlier
        // orange.
        start();
        int shown = shownAvatarColor();
        assertEquals(0, Color.red(shown), 8);
        assertEquals(255, Color.green(shown), 8);
    }

    /**
     * Taps a row and expects a start for result with request code 600. It returns the intent so
     * its target can be checked.
     */
    Intent open(View row) {
        row.performClick();
        ShadowActivity.IntentForResult next = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(600, next.requestCode);
        return next.intent;
    }

    @Test
    public void rowsOpenTheirScreens() {
        start();
        // While nobody is logged in, the user-info row and the device row both lead to LoginAct.
        assertEquals(LoginAct.class.getName(), open(act.binding.userInfo).getComponent().getClassName());
        assertEquals(LoginAct.class.getName(), open(act.binding.deviceList).getComponent().getClassName());
        assertEquals(APISettingsAct.class.getName(), open(act.binding.openAiApiKey).getComponent().getClassName());
        assertEquals(PromptsAct.class.getName(), open(act.binding.appPrompt).getComponent().getClassName());
        assertEquals(PromptLibraryAct.class.getName(), open(act.binding.appPromptLibrary).getComponent().getClassName());
        assertEquals(SpeakSettingsAct.class.getName(), open(act.binding.appSpeak).getComponent().getClassName());
        assertEquals(AppSettingsAct.class.getName(), open(act.binding.appSetting).getComponent().getClassName());
        // Without an active device, the generated field mboundView9 shows the inactive label.
        assertEquals(act.getString(R.string.active_device_label_inactive), text(((ChatTokenBinding) act.binding).mboundView9));
    }

    @Test
    public void aLoginMadeFromHereRebuildsTheScreenForTheNewUser() throws Exception {
        // The controller is kept because handling the login result can rebuild the screen. act is
        // then read from the controller again.
        ActivityController<ChatSettingsAct> controller = Robolectric.buildActivity(ChatSettingsAct.class).setup();
        act = controller.get();
        Intent login = open(act.binding.userInfo);
        TestSupport.logIn(); // done on the login screen, which also stores the active code
        server.addDevice("a@b.com", "dev1", "CODE-1", "2026-01-02 03:04:05");
        AA.getInstance().setActiveCode("CODE-1");
        // Delivers a successful result for the login request. The screen then reloads for the
        // account that logIn set up.
        shadowOf(act).receiveResult(login, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        act = controller.get();
        waitFor(() -> "Nick".equals(text(act.binding.nameText)) && act.binding.aiKeyText.getVisibility() == View.VISIBLE);
        assertEquals("a@b.com", text(act.binding.subtitleText));
        // Once logged in, the same two rows open SettingsAct and ActiveDevicesAct instead of
        // LoginAct.
        assertEquals(SettingsAct.class.getName(), open(act.binding.userInfo).getComponent().getClassName());
        assertEquals(ActiveDevicesAct.class.getName(), open(act.binding.deviceList).getComponent().getClassName());
    }
}
