/*
 * Loads one saved chat message by the id passed in the intent and renders its text into a single
 * TextView through the app's text renderer. The lookup runs inside an RxTask registered with
 * addDisposable, and the result is drawn in onSuccess. Tapping anywhere on the root container
 * closes the screen.
 */
package com.ixbevan.star.wars.ui.chat;

import android.os.Bundle;
import android.widget.TextView;

import com.extstars.android.ui.BaseEnjoyActivity;
import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.ext.AppSdk;

import app.chat.common.ChatMessage;
import app.chat.common.ChatMsgDao;
import app.chat.common.RxTask;
import app.chat.common.RxTransformers;

/** Shows the saved message whose id comes in "app_chat_msg_id"; a tap closes it. */
public class RefMsgAct extends BaseEnjoyActivity {
    public TextView msgView;

    @Override
    public String getPageTitle() {
        return getString(R.string.ref_msg_title);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.act_ref_msg);
        msgView = findViewById(R.id.tv_msg);
        findViewById(R.id.root_container).setOnClickListener(v -> finish());
        // With no extra the id is 0, and that id is still looked up like any other.
        final long id = getIntent().getLongExtra("app_chat_msg_id", 0);
        addDisposable(RxTransformers.submit(new RxTask<ChatMessage>() {
            @Override
            public ChatMessage execute() {
                ChatMessage m = ChatMsgDao.get(id);
                // A missing row becomes a placeholder message holding the "not found" text, so
                // onSuccess always gets a message to render.
                if (m == null) {
                    m = new ChatMessage();
                    m.msg = getString(R.string.ref_msg_not_found);
                }
                return m;
            }

            @Override
            public void onSuccess(ChatMessage m) {
                // msgView is assigned in initView before the task is submitted, so it is set by
                // the time this runs.
                AppSdk.INSTANCE.getTextRenderer().render(msgView, m.msg);
            }

            @Override
            public void onError(Throwable error) {
            }
        }));
    }
}
