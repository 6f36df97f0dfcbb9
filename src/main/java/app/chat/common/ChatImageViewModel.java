package app.chat.common;

import androidx.databinding.ObservableBoolean;

/** An answer that shows a generated image (its message text is the image URL). */
public class ChatImageViewModel extends MessageViewModel {
    public final ObservableBoolean loading = new ObservableBoolean();

    public ChatImageViewModel(ChatMessage message) {
        super(message, null, null);
    }
}
