package com.ixbevan.star.wars.ui.user;

import static com.ixbevan.star.wars.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.TestSupport;
import com.ixbevan.star.wars.AA;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import app.chat.common.PreferenceUtils;
import app.chat.common.RequestOptions;
import app.chat.common.UserSession;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ActiveDevicesActTest {
    StandInServer server;
    ActiveDevicesAct act;
    ActiveDevicesFragment frag;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url() then reports the port actually bound.
        server = StandInServer.start(0);
        // Set before the activity is built so that its first request already goes to this server.
        PreferenceUtils.putString(RequestOptions.KEY_SERVER_URL, server.url());
        // UserSession.user is a static field that outlives a test, so it is cleared before logging
        // in again.
        UserSession.user = null;
        TestSupport.logIn();
        server.addDevice("a@b.com", "dev-old", "CODE-OLD", "2026-01-05 10:00:00");
        server.addDevice("a@b.com", "dev-new", "CODE-NEW", "2026-03-01 09:30:00");
        act = Robolectric.buildActivity(ActiveDevicesAct.class).setup().get();
        frag = (ActiveDevicesFragment) act.getSupportFragmentManager().findFragmentById(R.id.frg_container);
        // The list loads asynchronously, so this waits until both devices reach the adapter and
        // every test starts from a two-row list.
        waitFor(() -> frag.adapter.getDataCount() == 2);
    }

    @After
    public void tearDown() {
        server.stop();
    }


    View row(int position) {
        // Idling the main looper lets pending layout run, so the RecyclerView has bound the row's
        // view holder; without it findViewHolderForAdapterPosition can return null.
        shadowOf(Looper.getMainLooper()).idle();
        return frag.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    String clip() {
        // Reads the text of the first item of the primary clip, and fails with an exception if
        // nothing was copied yet.
        return ((ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    void assertOpensAccountPage() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The one-element array carries the intent out of the lambda, which can capture only
        // effectively final locals.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(act.getApplication()).peekNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, next[0].getAction());
        // 48 lowercase hex digits match the server's randomToken, which is 24 random bytes
        // hex-encoded and is what login_token returns.
        assertTrue(next[0].getDataString().matches("https://accounts\\.service\\.example/auth/token/login\\?token=[0-9a-f]{48}"));
    }

    @Test
    public void listsDevicesNewestFirstWithCount() {
        assertEquals(act.getString(R.string.active_devices), act.getTitle().toString());
        assertEquals(act.getString(R.string.user_device_summary, 2), ((TextView) act.findViewById(R.id.tv_device_cnt)).getText().toString());
        assertEquals("CODE-NEW", text(row(0), R.id.tv_code));
        assertEquals("CODE-OLD", text(row(1), R.id.tv_code));
    }

    @Test
    public void deactivateAfterConfirmReloadsTheList() throws Exception {
        row(0).findViewById(R.id.btn_de_active_code).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling deactivates nothing, so both devices stay.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, frag.adapter.getDataCount());
        row(0).findViewById(R.id.btn_de_active_code).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server removes the device whose id and code match, and the screen reloads, leaving
        // one row.
        waitFor(() -> frag.adapter.getDataCount() == 1);
        assertEquals(act.getString(R.string.app_active_code_deactivate_success), ShadowToast.getTextOfLatestToast());
        assertEquals("CODE-OLD", text(row(0), R.id.tv_code));
        assertEquals(act.getString(R.string.user_device_summary, 1), ((TextView) act.findViewById(R.id.tv_device_cnt)).getText().toString());
    }

    @Test
    public void queryFillsTheRowAndEachFieldCopies() throws Exception {
        row(0).findViewById(R.id.tv_copy_url).performClick(); // no key yet: queries first
        waitFor(() -> !text(row(0), R.id.tv_api_key).isEmpty());
        View row = row(0);
        String host = server.url().substring(0, server.url().length() - 1);
        String key = text(row, R.id.tv_api_key);
        // The server builds the key as sk- plus the first 32 hex digits of the SHA-256 of the
        // code, so CODE-NEW gets the same key on every query.
        assertTrue(key.startsWith("sk-"));
        assertEquals(host, text(row, R.id.tv_api_host));
        // This is the first query of this code, so the server reports used 1 out of a total of
        // 100000.
        assertTrue(text(row, R.id.tv_usage).contains("1") && text(row, R.id.tv_usage).contains("100000"));
        assertEquals("CODE-NEW", AA.getInstance().getAuthCode());
        assertEquals("CODE-NEW", AA.getInstance().getActiveCode());
        int[] ids = {R.id.tv_api_host, R.id.tv_api_key, R.id.tv_copy_url, R.id.tv_code};
        // copied[i] is the clipboard text expected after clicking ids[i]; the copy-url field
        // yields the formatted key-and-host text.
        String[] copied = {host, key, act.getString(R.string.pc_client_api_key_and_host_info, key, host), "CODE-NEW"};
        for (int i = 0; i < ids.length; i++) {
            // Reset so that the toast checked below comes from this click and not from an earlier
            // one.
            ShadowToast.reset();
            row.findViewById(ids[i]).performClick();
            assertEquals(copied[i], clip());
            assertEquals(act.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void activationIsRefusedWithTheServersMessageAndBuyOpensAccountPage() throws Exception {
        act.findViewById(R.id.tv_active_device).performClick();
        AlertDialog dialog = frag.activationDialog;
        EditText code = dialog.findViewById(R.id.et_code);
        // Blank input must give the empty-code toast.
        code.setText("   ");
        dialog.findViewById(R.id.tv_sure).performClick();
        assertEquals(act.getString(R.string.app_active_code_is_empty), ShadowToast.getTextOfLatestToast());
        code.setText("SOME-CODE");
        dialog.findViewById(R.id.tv_sure).performClick();
        // The server answers every activation request with code 403 and this message inside a 200
        // reply. The dialog must stay open and nothing may become active.
        waitFor(() -> "Activation code is not valid".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        assertFalse(AA.getInstance().isActivated() || UserSession.current().isActive());
        dialog.findViewById(R.id.action_buy).performClick();
        assertFalse(dialog.isShowing());
        assertOpensAccountPage();
    }

    @Test
    public void refusedStatusCheckShowsTheServersMessage() throws Exception {
        UserSession.current().setActive(true); // an active device is checked before its list loads
        AA.setActivated(true);
        // A third device now exists on the server. The count still being 2 afterwards shows that
        // the refused check keeps the list from reloading.
        server.addDevice("a@b.com", "dev-3", "CODE-3", "2026-04-01 00:00:00");
        frag.loadData();
        waitFor(() -> "Activation code is not valid".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, frag.adapter.getDataCount());
    }

    @Test
    public void buyFromTheMenuOpensAccountPage() throws Exception {
        // The menu's buy item must bring up the same confirm dialog that assertOpensAccountPage
        // accepts.
        shadowOf(act).clickMenuItem(R.id.menu_buy);
        assertOpensAccountPage();
    }
}
