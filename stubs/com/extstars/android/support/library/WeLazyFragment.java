/*
 * Stand-in for the lazy fragment of the com.extstars.android support library, which no registry serves:
 * onLazyLoad once, when the fragment is first resumed while visible to the user; onUserInvisible when hidden;
 * a view state (loading shows the loading dialog).
 */
package com.extstars.android.support.library;

import app.chat.common.ViewState;

public abstract class WeLazyFragment extends BaseWeFragment {
    public boolean lazyLoaded;

    public abstract void onLazyLoad();

    public void onUserInvisible() {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint() && !lazyLoaded) {
            lazyLoaded = true;
            onLazyLoad();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser && isResumed()) {
            onUserInvisible();
        }
    }

    public void setViewState(ViewState state) {
        if (state == ViewState.LOADING) {
            showLoading();
        } else {
            dismissLoading();
        }
    }

    public void showLoadFailed() {
        setViewState(ViewState.FAILED);
    }
}
