/*
 * Stand-in for the base activity of the com.extstars.android UI library, which no registry serves:
 * the page title, initView, the screen as its context, a loading dialog, RxJava disposables and hiding the keyboard.
 * A changed login rebuilds the screen (recreate), so initView reads the new user; screens with their own refresh override it.
 */
package com.extstars.android.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public abstract class BaseEnjoyActivity extends AppCompatActivity {
    public final CompositeDisposable disposables = new CompositeDisposable();
    public final Context context = this;
    public ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView(savedInstanceState);
        String title = getPageTitle();
        if (title != null) {
            setTitle(title);
        }
    }

    public String getPageTitle() {
        return null;
    }

    public void initView(Bundle savedInstanceState) {
    }

    /** The Serializable extra of the starting intent, or null. */
    public <T> T loadSerialized(Class<T> cls, String key) {
        return cls.cast(getIntent().getSerializableExtra(key));
    }

    public void onLoginStateChanged() {
        recreate();
    }

    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
        }
        if (!isFinishing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        disposables.clear();
        super.onDestroy();
    }
}
