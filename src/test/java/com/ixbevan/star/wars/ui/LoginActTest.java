/*
 * Runs LoginAct under Robolectric against a StandInServer started for each test. The server url is
 * stored before the activity is built, so every request the screen makes goes to that server. The
 * tests check that a successful login or register saves the session, opens MAct and finishes the
 * screen. They also check that bad input is refused locally with a toast before any request is
 * made, that server refusals show their texts, and that the forgot-password link opens a view
 * intent.
 */
package com.ixbevan.star.wars.ui;

import static com.ixbevan.star.wars.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ixbevan.star.chat.token.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import app.chat.common.ApiClient;
import app.chat.common.ApiService;
import app.chat.common.PreferenceUtils;
import app.chat.common.RequestOptions;
import app.chat.common.UserSession;
import core.common.RegisterRequest;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActTest {
    StandInServer server;
    LoginAct act;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        UserSession.user = null;
        // The url must be in place before the activity is created, because its requests read it.
        PreferenceUtils.putString(RequestOptions.KEY_SERVER_URL, server.url());
        act = Robolectric.buildActivity(LoginAct.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }


    /**
     * All three fields are set on every call, including the nickname field that only register mode
     * shows, so no earlier value is left behind.
     */
    void fill(String email, String psw, String nick) {
        act.binding.etEmail.setText(email);
        act.binding.etPsw.setText(psw);
        act.binding.etNick.setText(nick);
    }

    /**
     * Formats the string resource with the given arguments, then waits until that exact text is
     * the latest toast.
     */
    void waitForToast(int resId, Object... args) throws InterruptedException {
        String text = act.getString(resId, args);
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * peek leaves the intent in the queue, so repeated calls return the same one. It returns null
     * while nothing has been started.
     */
    Intent startedActivity() {
        return shadowOf(act).peekNextStartedActivity();
    }

    @Test
    public void loginSavesTheSessionAndOpensTheChat() throws Exception {
        // The account is created through the API directly, so only the login path goes through the
        // screen.
        ApiClient.getInstance().create(ApiService.class).register(new RegisterRequest("ann@example.com", "secret1", "Ann")).blockingFirst();
        fill("ann@example.com", "secret1", "");
        act.binding.tvLogin.performClick();
        waitFor(() -> startedActivity() != null);
        assertEquals(MAct.class.getName(), startedActivity().getComponent().getClassName());
        assertTrue(act.isFinishing());
        assertTrue(UserSession.isLoggedIn());
        assertEquals("ann@example.com", UserSession.current().email);
        // The email is also stored under sp_user_email in the preferences.
        assertEquals("ann@example.com", PreferenceUtils.getString("sp_user_email", ""));
    }

    @Test
    public void registerSwitchesToLoginAndLogsIn() throws Exception {
        // Switching to register mode shows the nickname field, hides the login button and changes
        // the title. The change is posted, so the looper is idled first.
        act.binding.tvToRegister.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, act.binding.etNick.getVisibility());
        assertEquals(View.GONE, act.binding.tvLogin.getVisibility());
        assertEquals(act.getString(R.string.register), act.getTitle().toString());
        fill("bob@example.com", "secret1", "Bob");
        act.binding.tvRegister.performClick();
        waitFor(() -> startedActivity() != null);
        // After a successful register the screen is back in login mode and has logged the new
        // account in.
        assertTrue(act.loginMode.get());
        assertEquals(MAct.class.getName(), startedActivity().getComponent().getClassName());
        assertTrue(UserSession.isLoggedIn());
    }

    @Test
    public void inputChecksStopTheRequest() {
        // Each case gives an email, a password, a nickname and the resource id of the expected
        // toast. No wait is needed, because these checks run before any request. A five-character
        // password fails the length check.
        Object[][] cases = {
                {"", "secret1", "", R.string.email_can_not_null},
                {"not-an-email", "secret1", "", R.string.email_is_not_right},
                {"ann@example.com", "", "", R.string.psw_can_not_null},
                {"ann@example.com", "12345", "", R.string.psw_length_is_not_right},
        };
        for (Object[] c : cases) {
            fill((String) c[0], (String) c[1], (String) c[2]);
            act.binding.tvLogin.performClick();
            assertEquals(act.getString((Integer) c[3]), ShadowToast.getTextOfLatestToast());
        }
        // Register mode adds two more checks: an empty nickname, and a nickname equal to the
        // password.
        act.binding.tvToRegister.performClick();
        fill("ann@example.com", "secret1", "");
        act.binding.tvRegister.performClick();
        assertEquals(act.getString(R.string.nick_can_not_null), ShadowToast.getTextOfLatestToast());
        fill("ann@example.com", "secret1", "secret1");
        act.binding.tvRegister.performClick();
        assertEquals(act.getString(R.string.nick_and_psw_is_the_same), ShadowToast.getTextOfLatestToast());
        assertNull(startedActivity());
    }

    @Test
    public void serverRefusalsShowTheirTexts() throws Exception {
        fill("nobody@example.com", "secret1", "");
        act.binding.tvLogin.performClick();
        // A refused login shows the server's own message, which is not a string resource.
        waitFor(() -> "Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UserSession.isLoggedIn());

        ApiClient.getInstance().create(ApiService.class).register(new RegisterRequest("ann@example.com", "secret1", "Ann")).blockingFirst();
        // register is called directly, which skips the screen's input checks. An email that is
        // already taken gives a text that includes that email.
        act.register("ann@example.com", "secret2", "Ann2");
        waitForToast(R.string.user_reg_exist_email, "ann@example.com");
        // An empty nickname passes straight to the server here, and the server reports missing
        // information.
        act.register("carl@example.com", "secret1", "");
        waitForToast(R.string.user_reg_info_miss);
        assertNull(startedActivity());
    }

    @Test
    public void forgotPasswordOpensTheAccountPage() {
        // The forgot link opens a view intent with the account page's address and does not start
        // an app screen.
        act.binding.tvForget.performClick();
        Intent intent = startedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://accounts.loginhub.example", intent.getDataString());
    }
}
