/*
 * Adds RxJava helpers that move work onto the io scheduler and deliver results on the Android main
 * thread.
 */
package app.chat.common;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class RxTransformers {
    /** Work on the io scheduler, results on the main thread. */
    public static <T> ObservableTransformer<T, T> applySchedulers() {
        // subscribeOn picks the thread that runs the work; observeOn moves the emissions to the
        // main thread.
        return upstream -> upstream.subscribeOn(SchedulerProvider.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> Disposable submit(RxTask<T> task) {
        // execute runs once per subscription; a thrown exception goes to onError. A null result
        // also becomes an error, because RxJava 2 forbids nulls. Disposing the result drops
        // callbacks that have not been delivered yet.
        return Observable.fromCallable(task::execute).compose(RxTransformers.<T>applySchedulers())
                .subscribe(task::onSuccess, task::onError);
    }
}
