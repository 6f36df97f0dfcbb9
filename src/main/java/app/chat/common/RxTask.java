package app.chat.common;

/** Work for RxTransformers.submit: execute runs on the io scheduler, the callbacks on the main thread. */
public interface RxTask<T> {
    T execute() throws Exception;

    void onSuccess(T result);

    void onError(Throwable error);
}
