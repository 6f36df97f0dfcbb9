/*
 * Extends SwipeRefreshLayout to route both pull-to-refresh and load-more to one listener. Refresh
 * comes from the swipe gesture. Load-more comes from a scroll listener on a RecyclerView that must
 * already be the last child when the listener is set. Both flags must be true for load-more to
 * fire.
 */
package app.chat.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull to refresh (SwipeRefreshLayout), and load-more when its list is scrolled to the end while
 * load-more and paging are enabled.
 */
public class RefreshLayout extends SwipeRefreshLayout {
    /**
     * Defaults to true, while pagingEnabled defaults to false, so load-more stays off until paging
     * is turned on.
     */
    public boolean enableLoadMore = true;
    public boolean pagingEnabled;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRefreshEnabled(boolean enabled) {
        // Turns off the swipe gesture; load-more does not depend on it.
        setEnabled(enabled);
    }

    public void setEnableLoadMore(boolean enabled) {
        enableLoadMore = enabled;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    public void setOnRefreshListener(app.chat.common.OnRefreshListener listener) {
        // Adapts the refresh callback, passing this layout to the listener.
        setOnRefreshListener(() -> listener.onRefresh(this));
        // Takes the last child at call time, so setting the listener before the list is attached
        // gives no load-more.
        View child = getChildAt(getChildCount() - 1);
        // Any other kind of child gets only pull-to-refresh.
        if (child instanceof RecyclerView) {
            ((RecyclerView) child).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // dy > 0 limits this to downward scrolls, and canScrollVertically(1) is false
                    // once the end is reached; it fires for each such scroll event.
                    if (dy > 0 && enableLoadMore && pagingEnabled && !recyclerView.canScrollVertically(1)) {
                        listener.onLoadMore(RefreshLayout.this);
                    }
                }
            });
        }
    }
}
