/*
 * Sets act_chat as the activity's content view in its constructor and then looks up the chat views
 * by id. Constructing it therefore both inflates the layout and fills the fields, which must not
 * be read before that.
 */
package com.ixbevan.star.wars.ui.chat;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbevan.star.chat.token.R;

/** The views of act_chat, the layout of every chat screen. */
public class ActChatBinding {
    public final DrawerLayout drawerLayout;
    public final RecyclerView list;
    public final EditText inputView;
    public final View sendButton;
    public final ImageView imageView;

    public ActChatBinding(Activity activity) {
        activity.setContentView(R.layout.act_chat);
        drawerLayout = activity.findViewById(R.id.drawerLayout);
        list = activity.findViewById(R.id.rv_msg);
        inputView = activity.findViewById(R.id.et_input);
        // The tap target is the container view, not the send icon inside it.
        sendButton = activity.findViewById(R.id.iv_send_container);
        imageView = activity.findViewById(R.id.iv_img_vision);
    }
}
