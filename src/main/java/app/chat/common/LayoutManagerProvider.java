/*
 * Hands out vertical LinearLayoutManagers for the app's lists through one shared provider.
 */
package app.chat.common;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** The layout manager of the app's vertical lists. */
public class LayoutManagerProvider {
    public static final LayoutManagerProvider instance = new LayoutManagerProvider();

    public static LayoutManagerProvider getInstance() {
        return instance;
    }

    /**
     * Creates a new manager on each call, because a RecyclerView cannot share its layout manager
     * with another list.
     */
    public RecyclerView.LayoutManager create(Context context) {
        return new LinearLayoutManager(context);
    }
}
