/*
 * Stand-in for the base fragment of the com.extstars.android support library, which no registry serves:
 * creation with arguments, RxJava disposables and the host activity's loading dialog.
 */
package com.extstars.android.support.library;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.extstars.android.ui.BaseEnjoyActivity;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class BaseWeFragment extends Fragment {
    public final CompositeDisposable disposables = new CompositeDisposable();

    public static <T extends BaseWeFragment> T newInstance(Class<T> cls, Bundle args) {
        try {
            T fragment = cls.getDeclaredConstructor().newInstance();
            fragment.setArguments(args);
            return fragment;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    public void showLoading() {
        ((BaseEnjoyActivity) requireActivity()).showLoading();
    }

    public void dismissLoading() {
        if (getActivity() != null) {
            ((BaseEnjoyActivity) getActivity()).hideLoading();
        }
    }

    @Override
    public void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }
}
