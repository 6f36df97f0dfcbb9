/*
 * Base fragment for a lazily loaded, paged list with an empty-view placeholder. Once it is
 * registered on the adapter, dataObserver sends each structural change to updateEmptyView, which
 * shows the placeholder while the adapter has no data and removes it when data arrives. The first
 * lazy load sets the loading view state and calls the subclass's loadData. loadPage and
 * refreshData update the paging fields before handing off to the subclass hooks.
 */
package com.ixbevan.star.wars.ui.home;

import androidx.recyclerview.widget.RecyclerView;

import com.extstars.android.support.library.WeLazyFragment;
import com.extstars.android.views.EmptyViewInfo;

import app.chat.common.BaseListAdapter;
import app.chat.common.ListItem;
import app.chat.common.RefreshLayout;
import app.chat.common.ViewState;

public abstract class BaseWeAuthFragment<T extends ListItem> extends WeLazyFragment {

    public RefreshLayout loadMoreHelper;
    public BaseListAdapter<T> adapter;
    public int pageIndex = 0;
    // 默认10
    public int pageSize = 10;

    public boolean loading = false;

    // 下拉刷新
    public boolean refreshing = false;
    public EmptyViewInfo emptyView;
    public RecyclerView recyclerView;

    /**
     * Only moves, full changes, inserts and removals are overridden, so range-changed (payload)
     * updates do not re-check the empty state.
     */
    public final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }

    };

    /**
     * Does nothing until both emptyView and adapter are set. The getEmptyViewCount check stops the
     * placeholder from being added twice. Load-more is turned off while the list is empty.
     */
    public void updateEmptyView() {
        if (emptyView == null || adapter == null) {
            return;
        }
        if (adapter.getDataCount() == 0) {
            if (adapter.getEmptyViewCount() == 0) {
                // 设置空视图
                this.adapter.addEmptyView(emptyView);
            }
            if(loadMoreHelper != null){
                loadMoreHelper.setEnableLoadMore(false);
            }
        } else {
            this.adapter.removeEmptyView(emptyView);
        }
    }

    @Override
    public void onUserInvisible() {
    }

    @Override
    public void onLazyLoad() {
        this.setViewState(ViewState.LOADING);
        loadData();
    }

    public abstract void loadData();

    public boolean isPagingEnabled() {
        return true;
    }

    public abstract void onLoadPage(int offset);

    /** Loads the page of the given index and size when paging is enabled. */
    public void loadPage(int page, int size) {
        // Example: loadPage(2, 10) stores pageIndex 2 and pageSize 10, then calls onLoadPage(20),
        // an item offset. When paging is disabled, nothing is stored or loaded.
        if (isPagingEnabled()) {
            pageIndex = page;
            pageSize = size;
            onLoadPage(page * size);
        }
    }

    /** Pull to refresh: back to the first page and load again. */
    public void refreshData() {
        // The refreshing flag is set before loadData so the subclass can tell a pull refresh from
        // other loads. pageSize is kept. finishRefreshing clears the flag.
        refreshing = true;
        pageIndex = 0;
        loadData();
    }

    /**
     * Needs loadMoreHelper to be set. Call it once a refresh has finished, so the flag and the
     * spinner are reset together.
     */
    public void finishRefreshing() {
        refreshing = false;
        loadMoreHelper.setRefreshing(false);
    }

}
