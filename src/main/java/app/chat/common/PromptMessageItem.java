package app.chat.common;

import android.view.View;

import com.ixbevan.star.chat.token.R;

/** A row of the trainer's message list: role and text, and a delete button. */
public class PromptMessageItem extends ListItem {
    public final PromptMessage message;

    public PromptMessageItem(PromptMessage message) {
        this.message = message;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_prompt_message;
    }

    @Override
    public void bind(View view) {
        ChatBindingAdapters.bindPromptRole(view.findViewById(R.id.tv_prompt), message);
    }

    @Override
    public int[] getChildClickIds() {
        return new int[]{R.id.tv_prompt, R.id.iv_del};
    }
}
