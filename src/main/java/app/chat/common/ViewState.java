package app.chat.common;

/** What a page shows: its loading indicator, or that loading failed. */
public enum ViewState {
    LOADING, FAILED
}
