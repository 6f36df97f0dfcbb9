package app.chat.common;

import io.reactivex.observers.DisposableObserver;

/**
 * An observer that hands each result to onSuccess and an error to onFailure; onComplete runs at the
 * end either way.
 */
public class ApiSubscriber<T> extends DisposableObserver<T> {

    public void onSuccess(T t) {
    }

    public void onFailure(Throwable e) {
    }

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    @Override
    public void onError(Throwable e) {
        onFailure(e);
        onComplete();
    }

    @Override
    public void onComplete() {
    }
}
