/*
 * Robolectric tests that call ChatBindingAdapters directly on a plain TextView and check the text,
 * spans or size it ends up with. They cover chat-time labels for today, this year and older times
 * in English and Chinese, keyword highlighting, and streamed chunks being appended. They also
 * check the labels for font size, theme and prompt role, including values out of range and a null
 * prompt.
 */
package app.chat.common;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

@RunWith(RobolectricTestRunner.class)
public class ChatBindingAdaptersTest {
    /**
     * JUnit creates a new instance for each test, so each test method gets its own TextView; calls
     * within one test share it.
     */
    TextView tv = new TextView(RuntimeEnvironment.getApplication());

    /**
     * Turns a local date-time in the system zone into epoch millis, binds it, and returns the
     * label left on tv.
     */
    String time(LocalDateTime t) {
        ChatMessage m = new ChatMessage();
        m.msgTime = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        ChatBindingAdapters.bindChatMsgTime(tv, m);
        return tv.getText().toString();
    }

    @Test
    public void timeLabelsForTodayThisYearAndOlder() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // Android's clock (DateUtils.isToday) to now
        // Sets the 24-hour setting read by the time formatting, which the today label "09:27" is
        // checked against.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "24");
        LocalDate today = LocalDate.now();
        // Picks a day in this year that is not today: day 1, or day 2 when today is day 1. The
        // label then reads "Jan 01" or "Jan 02".
        LocalDate thisYear = today.withDayOfYear(today.getDayOfYear() > 1 ? 1 : 2);
        assertEquals("09:27", time(today.atTime(9, 27)));
        assertEquals("Jan 0" + thisYear.getDayOfMonth() + ", 10:35 AM", time(thisYear.atTime(10, 35)));
        // A time in an earlier year is expected as a short numeric date, while the older time on
        // the next line is expected to render empty.
        assertEquals("6/3/23", time(LocalDateTime.of(2023, 6, 3, 8, 0)));
        assertEquals("", time(LocalDateTime.of(2022, 10, 1, 8, 0)));
        // Switching the qualifiers changes the locale for the remaining assertions, so the same
        // times must now produce Chinese labels.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertEquals("1月" + thisYear.getDayOfMonth() + "日 10:35", time(thisYear.atTime(10, 35)));
        assertEquals("2023年6月3日", time(LocalDateTime.of(2023, 6, 3, 8, 0)));
    }

    @Test
    public void keywordHighlightAndStreamedText() {
        ChatMessage m = new ChatMessage();
        m.msg = "Hello hello HELLO world";
        MessageViewModel vm = new MessageViewModel(m, null, null);
        vm.keyword.set("hello");
        ChatBindingAdapters.bindMessage(tv, vm);
        // The highlight ignores case: "Hello", "hello" and "HELLO" start at 0, 6 and 12, giving
        // three spans, and the third starts at 12.
        BackgroundColorSpan[] spans = ((Spanned) tv.getText()).getSpans(0, m.msg.length(), BackgroundColorSpan.class);
        assertEquals(3, spans.length);
        assertEquals(12, ((Spanned) tv.getText()).getSpanStart(spans[2]));

        vm.streamed = true;
        tv.setText("So far ");
        vm.streamQueue.add("more ");
        vm.streamQueue.add("text");
        // With 0 the existing text stays unchanged; with 1 the queued chunks are appended in queue
        // order after "So far ".
        ChatBindingAdapters.bindStreamedMessage2(tv, vm, 0);
        assertEquals("So far ", tv.getText().toString());
        ChatBindingAdapters.bindStreamedMessage2(tv, vm, 1);
        assertEquals("So far more text", tv.getText().toString());
    }

    @Test
    public void fontSizeThemeAndPromptLabels() {
        // The test asserts that a stored font size of 3 gives a 20 px text size.
        PreferenceUtils.preferences().edit().putInt("app_font_size", 3).apply();
        ChatBindingAdapters.bindMessageFontSize(tv, 0);
        assertEquals(20f, tv.getTextSize(), 0.01f);
        // Both 0 and the out-of-range 9 are expected to give "Small"; likewise 1 and 7 are
        // expected to give "Dark" for the theme.
        String[][] fontCases = {{"2", "Large"}, {"0", "Small"}, {"9", "Small"}};
        for (String[] c : fontCases) {
            ChatBindingAdapters.bindMessageFontSizeStr(tv, Integer.parseInt(c[0]));
            assertEquals(c[1], tv.getText().toString());
        }
        String[][] themeCases = {{"0", "Light"}, {"4", "Green"}, {"1", "Dark"}, {"7", "Dark"}};
        for (String[] c : themeCases) {
            ChatBindingAdapters.bindAppThemeStr(tv, Integer.parseInt(c[0]));
            assertEquals(c[1], tv.getText().toString());
        }
        PromptMessage p = new PromptMessage();
        p.desc = "Be brief.";
        // Any role other than assistant or user, here "tool", is expected to get the "System"
        // prefix.
        String[][] roleCases = {{"assistant", "Assistant: Be brief."}, {"user", "User: Be brief."}, {"tool", "System: Be brief."}};
        for (String[] c : roleCases) {
            p.role = c[0];
            ChatBindingAdapters.bindPromptRole(tv, p);
            assertEquals(c[1], tv.getText().toString());
        }
        ChatBindingAdapters.bindPromptRole(tv, null);
        assertEquals("", tv.getText().toString());
    }
}
