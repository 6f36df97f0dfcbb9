/*
 * Callbacks for pull-to-refresh and load-more on a RefreshLayout.
 */
package app.chat.common;

public interface OnRefreshListener {
    void onLoadMore(RefreshLayout refreshLayout);

    void onRefresh(RefreshLayout refreshLayout);
}
