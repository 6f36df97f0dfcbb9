/*
 * Robolectric tests for the "my" page fragment hosted in the main activity, with every request
 * sent to a StandInServer whose URL is stored as the server preference before each test. start
 * builds the activity and waits until the update checker no longer reports a check as due, so the
 * automatic check at start-up has happened before the test acts. Most steps click through click,
 * which first moves the click guard out of the way and then drains the main looper. Tests then
 * look at the newest alert dialog, the latest toast, the next started intent or the bound views.
 * Static session and database state is cleared in setUp because it would otherwise carry over from
 * an earlier test.
 */
package com.ixbevan.star.wars.ui.home;

import static com.ixbevan.star.wars.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.TestSupport;
import com.ixbevan.star.wars.ui.AboutAct;
import com.ixbevan.star.wars.ui.AppSettingsAct;
import com.ixbevan.star.wars.ui.LoginAct;
import com.ixbevan.star.wars.ui.MAct;
import com.ixbevan.star.wars.ui.PswChangeAct;
import com.ixbevan.star.wars.ui.SettingsAct;
import com.ixbevan.star.wars.ui.VipAct;
import com.ixbevan.star.wars.ui.user.ActiveDevicesAct;

import org.junit.After;
import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.chat.common.ApiClient;
import app.chat.common.ClickGuard;
import app.chat.common.DbOps;
import app.chat.common.LogSwitch;
import app.chat.common.PreferenceUtils;
import app.chat.common.ReleaseInfo;
import app.chat.common.RequestOptions;
import app.chat.common.UpdateChecker;
import app.chat.common.UserSession;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest {
    StandInServer server;
    MAct act;
    MyFragment frg;

    @Before
    public void setUp() throws Exception {
        // These statics outlive a single test, so clearing them starts each test with no database
        // handle and no logged-in user.
        DbOps.instance = null;
        UserSession.user = null;
        // FileProvider keeps the paths of the first app it saw; each test has new ones
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Port 0 lets the server take any free port, and storing its URL in preferences points the
        // app's requests at it.
        server = StandInServer.start(0);
        PreferenceUtils.putString(RequestOptions.KEY_SERVER_URL, server.url());
    }

    @After
    public void tearDown() {
        // The manual-check test also stops the server part way through, so there it is stopped a
        // second time here.
        server.stop();
    }


    void start() throws InterruptedException {
        act = Robolectric.buildActivity(MAct.class).setup().get();
        frg = act.myFragment;
        SharedPreferences prefs = act.getPreferences(0);
        // Setup may launch an automatic update check, and waiting until shouldCheck(prefs) is
        // false keeps that check from racing with what the test does next.
        waitFor(() -> !UpdateChecker.shouldCheck(prefs));
    }

    void click(View v) {
        // Placing lastClickTime exactly MIN_INTERVAL in the past makes the guard treat the click
        // as far enough apart. For example, with an interval of 500 ms at elapsed time 10000,
        // lastClickTime becomes 9500. Idling the main looper then runs whatever the click posted.
        ClickGuard.lastClickTime = SystemClock.elapsedRealtime() - ClickGuard.MIN_INTERVAL;
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    AlertDialog waitForDialog(Dialog before) throws InterruptedException {
        // Passing the last dialog already handled makes the wait skip it, so a repeated check
        // waits for the fresh dialog instead of returning the old one at once. Passing null
        // accepts the first alert that is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String title(AlertDialog dialog) {
        // The title is read from the appcompat alertTitle view because AlertDialog offers no
        // getter for it.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    Intent next(Activity activity) {
        // Idling first makes sure a startActivity posted to the main looper has been recorded.
        // getNextStartedActivity removes the intent it returns, so repeated calls walk through the
        // launches in order.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void manualCheckShowsTheUpgradeDialogOrTellsTheAppIsLatest() throws Exception {
        start();
        // setRelease decides what the next update check receives: version code, version name and
        // release notes.
        server.setRelease(109073, "1.9.73", "Faster replies");
        click(frg.binding.latestVerCheck);
        AlertDialog dialog = waitForDialog(null);
        // The title is built from the name and the code, here "1.9.73" and 109073.
        assertEquals(act.getString(R.string.app_upgrade, "1.9.73", 109073), title(dialog));
        assertEquals("Faster replies", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button ignores this version by storing true under its version name, and
        // that flag is what later lets the automatic check skip it.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(PreferenceUtils.getBoolean("1.9.73", false));

        // An ignored version still shows its dialog on a manual check.
        click(frg.binding.latestVerCheck);
        dialog = waitForDialog(dialog);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The positive button on this path opens the server's download page in a view intent
        // rather than downloading.
        assertEquals(server.url() + "download", next(act).getDataString());

        // With version code 109072 the check reports that the app is up to date and shows a toast
        // instead of a dialog.
        server.setRelease(109072, "1.9.72", "");
        click(frg.binding.latestVerCheck);
        waitFor(() -> act.getString(R.string.app_is_latest).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(act.loadingDialog.isShowing());

        server.stop(); // a failed check answers "no new version"
        // The toast from the previous step has the same text, so it is reset first or the wait
        // below would pass at once.
        ShadowToast.reset();
        click(frg.binding.latestVerCheck);
        waitFor(() -> act.getString(R.string.app_is_latest).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(act.loadingDialog.isShowing());
    }

    @Test
    public void automaticCheckRunsOnceADayAndSkipsAnIgnoredVersion() throws Exception {
        // The release is set before start so the automatic check run during setup finds it.
        server.setRelease(109073, "1.9.73", "Faster replies");
        start();
        AlertDialog dialog = waitForDialog(null);
        assertEquals(act.getString(R.string.app_upgrade, "1.9.73", 109073), title(dialog));
        press(dialog, DialogInterface.BUTTON_NEGATIVE);

        server.setRelease(109074, "1.9.74", "");
        // Sleeping and then idling gives a late background reply time to post a dialog. The same
        // latest dialog proves that no check ran.
        start(); // checked less than a day ago: no check
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());

        server.setRelease(109073, "1.9.73", "Faster replies");
        SharedPreferences prefs = act.getPreferences(0);
        // Moving the last check time back by CHECK_INTERVAL plus 1 ms makes a check due again. For
        // example, with a one-day interval the stored time is one day and one millisecond ago.
        prefs.edit().putLong(UpdateChecker.KEY_CHECK_TIME, System.currentTimeMillis() - UpdateChecker.CHECK_INTERVAL - 1).apply();
        start(); // checked, but this version is ignored
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());

        server.setRelease(109074, "1.9.74", "");
        // A check time of 0 is always older than the interval, so this start checks again and
        // finds 1.9.74, which has not been ignored.
        prefs.edit().putLong(UpdateChecker.KEY_CHECK_TIME, 0).apply();
        start();
        AlertDialog upgrade = waitForDialog(dialog);
        assertEquals(act.getString(R.string.app_upgrade, "1.9.74", 109074), title(upgrade));
        press(upgrade, DialogInterface.BUTTON_POSITIVE);
        // On this automatic path the positive button downloads at once: the activity's progress
        // dialog reaches 200 and then the installer intent follows.
        waitFor(() -> !act.progressDialog.isShowing());
        assertEquals(200, act.progressDialog.getProgress());
        assertEquals("application/vnd.android.package-archive", next(act).getType());
    }

    @Test
    public void downloadShowsProgressAndHandsTheApkToTheInstaller() throws Exception {
        start();
        // Calling downloadApk directly with hand-made release info skips the update check
        // altogether.
        ReleaseInfo info = new ReleaseInfo();
        info.versionCode = 109073;
        info.versionName = "1.9.73";
        info.downloadUrl = server.url() + "download/app-1.9.73.apk";
        frg.downloadApk(info);
        assertTrue(frg.progressDialog.isShowing());
        waitFor(() -> !frg.progressDialog.isShowing());
        Intent install = next(act);
        // The maximum and the final progress are both 200, matching the 200*1024-byte file checked
        // below.
        assertEquals(200, frg.progressDialog.getMax());
        assertEquals(200, frg.progressDialog.getProgress());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK reaches the installer through a content URI from FileProvider, which is why
        // setUp clears its path cache.
        assertEquals("content", install.getData().getScheme());
        // The file is saved in the app's external "apks" directory under the version name.
        assertEquals(200 * 1024, new File(act.getExternalFilesDir("apks"), "1.9.73.apk").length());

        // This path has no file on the server, so the download fails with a toast and the progress
        // dialog is dismissed.
        info.downloadUrl = server.url() + "download/none";
        frg.downloadApk(info);
        waitFor(() -> act.getString(R.string.apk_download_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(frg.progressDialog.isShowing());
    }

    @Test
    public void thirdLongPressTogglesLogging() throws Exception {
        start();
        // Two long presses are not enough, so logging stays off and the state label stays empty.
        frg.binding.shareApp.performLongClick();
        frg.binding.shareApp.performLongClick();
        assertFalse(LogSwitch.isEnabled());
        assertEquals("", frg.binding.tvLogState.getText().toString());
        frg.binding.shareApp.performLongClick();
        assertTrue(LogSwitch.isEnabled());
        // With logging on, the label shows the text for the next toggle, which is disabling.
        assertEquals(act.getString(R.string.app_check_latest_version_log_disable), frg.binding.tvLogState.getText().toString());
        // Opening the account page sends a request, and waiting for an ApiClient log entry shows
        // that requests are logged once the switch is on.
        frg.openAccountPage(); // requests are logged now
        waitFor(() -> !ShadowLog.getLogsForTag("ApiClient").isEmpty());

        for (int i = 0; i < 3; i++) { // the feedback row copies the address and does not count
            frg.binding.appFeedback.performLongClick();
        }
        assertTrue(LogSwitch.isEnabled());
        // The count starts again after a toggle: three more presses on the share row turn logging
        // off and switch the label to the enable text.
        for (int i = 0; i < 3; i++) {
            frg.binding.shareApp.performLongClick();
        }
        assertFalse(LogSwitch.isEnabled());
        assertEquals(act.getString(R.string.app_check_latest_version_log_enable), frg.binding.tvLogState.getText().toString());
        ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the feedback address copied by the earlier long presses on the
        // feedback row.
        assertEquals("feedback@example.com", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void rowsOpenTheirScreensForGuestsAndUsers() throws Exception {
        start();
        // A guest sees the login prompt in place of a nickname.
        assertEquals(act.getString(R.string.my_click_login), frg.binding.tvNickname.getText().toString());
        Intent loginPage = null;
        // For a guest, each of these three rows opens the login page. loginPage keeps the last of
        // these intents so a result can be delivered for it later.
        for (View row : new View[]{frg.binding.userInfo, frg.binding.deviceList, frg.binding.appActiveContainer}) {
            click(row);
            loginPage = next(act);
            assertEquals(LoginAct.class.getName(), loginPage.getComponent().getClassName());
        }
        click(frg.binding.appFaq);
        assertEquals(Intent.ACTION_VIEW, next(act).getAction());
        click(frg.binding.shareApp);
        // Share starts a chooser, and the send intent it wraps is read back from EXTRA_INTENT.
        Intent share = next(act).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(server.url() + "download"));
        click(frg.binding.appFeedback);
        assertEquals("mailto:feedback@example.com", next(act).getDataString());

        click(frg.binding.appSetting);
        Intent intent = next(act);
        assertEquals(AppSettingsAct.class.getName(), intent.getComponent().getClassName());
        // The settings screen is built from the started intent so its rows can be checked: the
        // privacy text is hidden until its row is clicked.
        AppSettingsAct settings = Robolectric.buildActivity(AppSettingsAct.class, intent).setup().get();
        assertEquals(View.GONE, settings.binding.privacyText.getVisibility());
        settings.binding.privacyRow.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, settings.binding.privacyText.getVisibility());
        settings.binding.versionRow.performClick();
        // The version row opens the same download page as the upgrade dialog.
        assertEquals(server.url() + "download", next(settings).getDataString());
        settings.binding.aboutRow.performClick();
        intent = next(settings);
        AboutAct about = Robolectric.buildActivity(AboutAct.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(act.getString(R.string.about_title), about.getSupportActionBar().getTitle().toString());
        assertEquals(act.getString(R.string.my_app_version), about.binding.mboundView1.getText().toString());
        assertTrue(about.binding.mboundView2.getText().toString().startsWith("ChatToken"));

        TestSupport.logIn(); // back from the login page: the page shows the user
        // Delivering RESULT_OK for the login intent makes the fragment reload the now logged-in
        // user, and that reload shows up asynchronously in the nickname.
        shadowOf(act).receiveResult(loginPage, Activity.RESULT_OK, null);
        waitFor(() -> "Nick".equals(frg.binding.tvNickname.getText().toString()));
        assertEquals("a@b.com", frg.binding.tvEmail.getText().toString());
        click(frg.binding.deviceList);
        assertEquals(ActiveDevicesAct.class.getName(), next(act).getComponent().getClassName());
        click(frg.binding.userInfo);
        intent = next(act);
        SettingsAct account = Robolectric.buildActivity(SettingsAct.class, intent).setup().get();
        account.findViewById(R.id.psw_change_row).performClick();
        assertEquals(PswChangeAct.class.getName(), next(account).getComponent().getClassName());
        click(frg.binding.appActiveContainer); // not activated: the code dialog
        assertTrue(frg.dialog.isShowing());
        frg.dialog.findViewById(R.id.tv_sure).performClick();
        // An empty code is refused at once with a toast, before any request, since no wait is
        // needed.
        assertEquals("激活码不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) frg.dialog.findViewById(R.id.et_code)).setText("CODE-1"); // the stand-in refuses every code
        frg.dialog.findViewById(R.id.tv_sure).performClick();
        // A refused code leaves the dialog open and the user inactive.
        waitFor(() -> "Activation code is not valid".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(frg.dialog.isShowing());
        assertFalse(UserSession.current().isActive());
        frg.dialog.findViewById(R.id.tv_cancel).performClick();

        UserSession.current().setActive(true); // activated (test only)
        UserSession.current().authKey = "key";
        // onResume refreshes the activation label from the session.
        frg.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(act.getString(R.string.user_vip_and_level), frg.binding.tvActiveState.getText().toString());
        click(frg.binding.appActiveContainer);
        intent = next(act);
        VipAct vip = Robolectric.buildActivity(VipAct.class, intent).setup().get();
        // The VIP screen shows the active state and the never-checked text, since no check has
        // been made.
        assertEquals(act.getString(R.string.vip_state_active, ""), ((TextView) vip.findViewById(R.id.tv_vip_state)).getText().toString());
        assertEquals(act.getString(R.string.vip_never_checked), ((TextView) vip.findViewById(R.id.tv_check_info)).getText().toString());
    }

    @Test
    public void acceptedCodeUnlocksChat() throws Exception {
        start();
        TestSupport.logIn();
        click(frg.binding.appActiveContainer);
        ((EditText) frg.dialog.findViewById(R.id.et_code)).setText("CODE-1");
        MockWebServer accepting = new MockWebServer(); // the stand-in refuses every code: this reply is built here
        accepting.enqueue(new MockResponse().setBody("{\"code\":200}")); // activate
        accepting.enqueue(new MockResponse().setBody("{\"code\":200}")); // status check
        // The server preference now points at the accepting server, so the activate and status
        // requests each take one of the two queued replies.
        PreferenceUtils.putString(RequestOptions.KEY_SERVER_URL, accepting.url("/").toString());
        frg.dialog.findViewById(R.id.tv_sure).performClick();
        // Two requests and a closed dialog mark the end of the activation.
        waitFor(() -> accepting.getRequestCount() == 2 && !frg.dialog.isShowing());
        accepting.shutdown();

        // The preference goes back to StandInServer, so the chat request receives its echo reply.
        PreferenceUtils.putString(RequestOptions.KEY_SERVER_URL, server.url());
        act.inputView.setText("Hi");
        click(act.findViewById(R.id.iv_send_container));
        // Two items means the user message plus the reply, and isSending turning false marks the
        // end of the send.
        waitFor(() -> act.adapter.getItemCount() == 2 && !act.isSending.get());
        // The reply echoes the text, the message count and the model used.
        assertEquals("You said: Hi (1 messages, gpt-3.5-turbo)", act.adapter.getItem(1).message.msg);
    }
}
