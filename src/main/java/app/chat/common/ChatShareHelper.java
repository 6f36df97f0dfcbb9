/*
 * Turns a list of chat items into text, one message per entry with a Q: or A: prefix and a blank
 * line after each. It then appends shareInfo and opens the system share chooser with the result.
 */
package app.chat.common;

import android.content.Context;
import android.content.Intent;

import com.ixbevan.star.chat.token.R;

import java.util.List;

/** Shares chat items (a question and its answer) as text, ending with the app's share line. */
public class ChatShareHelper {
    public final Context context;
    public final String shareInfo;

    public ChatShareHelper(Context context, String shareInfo) {
        this.context = context;
        this.shareInfo = shareInfo;
    }

    public String buildText(List<? extends ChatItemModel> items) {
        StringBuilder sb = new StringBuilder();
        for (ChatItemModel item : items) {
            // Anything not from the user, notices included, gets "A: "; a question and its answer
            // give "Q: hi\n\nA: hello\n\n" followed by shareInfo.
            sb.append(item.message.isUser() ? "Q: " : "A: ").append(item.message.msg).append("\n\n");
        }
        return sb.append(shareInfo).toString();
    }

    public void share(List<? extends ChatItemModel> items) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, buildText(items));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.chat_share_title)));
    }
}
