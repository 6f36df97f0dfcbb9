package app.chat.common;

/** ChatSettingsAct's ApiSubscriber: a result goes to onResult. */
public class SimpleObserver<T> extends ApiSubscriber<T> {
    @Override
    public void onSuccess(T t) {
        onResult(t);
    }

    public void onResult(T t) {
    }
}
