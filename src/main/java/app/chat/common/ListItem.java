package app.chat.common;

import android.view.View;

/** A row of a BaseListAdapter: its layout, how it fills the row, and which of the row's views report clicks. */
public abstract class ListItem {
    public abstract int getLayoutId();

    public abstract void bind(View view);

    public int[] getChildClickIds() {
        return new int[0];
    }
}
