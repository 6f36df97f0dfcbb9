package com.ixbevan.star.wars;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.ui.chat.BaseChatAct;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import app.chat.common.ApiClient;
import app.chat.common.ApiService;
import app.chat.common.UserSession;
import core.common.LoginRequest;
import core.common.RegisterRequest;

public final class TestSupport {
    /** Waits (up to 5 s) for work on the Rx io threads to reach the main looper. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** Types a message into a chat screen, taps send and waits until the send has ended. */
    public static void send(BaseChatAct act, String text) throws InterruptedException {
        act.inputView.setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // past the fast-click guard
        act.findViewById(R.id.iv_send_container).performClick();
        waitFor(() -> !act.isSending.get());
    }

    /** Registers a@b.com ("Nick") on the stand-in server and keeps its session, as the login screen does. */
    public static void logIn() {
        ApiService api = ApiClient.getInstance().create(ApiService.class);
        api.register(new RegisterRequest("a@b.com", "secret1", "Nick")).blockingFirst();
        LoginRequest login = new LoginRequest();
        login.email = "a@b.com";
        login.password = "secret1";
        UserSession.current().setAccessToken(api.login(login).blockingFirst().accessToken);
        UserSession.current().setExpireTime(System.currentTimeMillis() + 3600_000);
        UserSession.save();
    }

    /** A picture of one colour, served by the content resolver as a crop result is. */
    public static Uri cropped(Context context, int color) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(new int[]{color, color, color, color}, 2, 2, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".test/cropped.png");
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }
}
