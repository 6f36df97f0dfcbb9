package app.chat.common;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A question or answer of the chat list. While an answer streams in, its chunks wait in streamQueue
 * and each change of sseData lets the text view append them (ChatBindingAdapters.bindStreamedMessage2).
 */
public class MessageViewModel extends ChatItemModel {
    public final ObservableInt state = new ObservableInt();
    public final ObservableField<String> keyword = new ObservableField<>();
    public final Queue<String> streamQueue = new ConcurrentLinkedQueue<>();
    public final ObservableInt sseData = new ObservableInt();
    public boolean streamed;
    public ObservableBoolean isMultiSelect;
    public Runnable callback;

    public MessageViewModel(ChatMessage message, ObservableBoolean isMultiSelect, Runnable callback) {
        super(message);
        this.isMultiSelect = isMultiSelect;
        this.callback = callback;
    }

    public boolean isStreamed() {
        return streamed;
    }

    public boolean isComplete() {
        return state.get() == ChatConstants.STATE_SUCCESS;
    }

    public boolean isFailed() {
        return state.get() == ChatConstants.STATE_FAILED;
    }

    /** Multi-select: flips the check and tells the list. */
    public void toggleChecked() {
        checked.set(!checked.get());
        if (callback != null) {
            callback.run();
        }
    }
}
