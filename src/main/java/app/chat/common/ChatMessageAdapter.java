/*
 * Drives the chat RecyclerView from a list of ChatItemModel. Notice models get the notice row and
 * every other model gets the message row. Holder fills views by calling ChatBindingAdapters
 * directly rather than through a generated binding. Clicks on the row's action views and long
 * clicks on the row go to the host activity together with the bound item, so setHost must be
 * called before the user can tap. An answer still streaming gets a property callback on its
 * sseData that writes new text into the row, and the callback is detached whenever the holder is
 * rebound.
 */
package app.chat.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.Observable;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.ui.chat.BaseChatAct;

import java.util.ArrayList;
import java.util.List;

/** The chat list: item_chat_msg rows for questions and answers, item_chat_notice for notices. */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.Holder> {
    public final List<ChatItemModel> items = new ArrayList<>();
    public BaseChatAct host;

    public void setHost(BaseChatAct host) {
        this.host = host;
    }

    public List<ChatItemModel> getItems() {
        return items;
    }

    /** The item at the position, or null outside the list. */
    public ChatItemModel getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public void addItem(ChatItemModel item) {
        addItem(item, true);
    }

    /**
     * With notify false the caller can add several items and refresh once, and it must then do the
     * notifying itself.
     */
    public void addItem(ChatItemModel item, boolean notify) {
        items.add(item);
        if (notify) {
            notifyItemInserted(items.size() - 1);
        }
    }

    public void addItems(int index, List<ChatItemModel> list) {
        // index must lie between 0 and the current size, as List.addAll requires.
        items.addAll(index, list);
        notifyItemRangeInserted(index, list.size());
    }

    public void remove(ChatItemModel item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a notice row and 0 a message row; onCreateViewHolder picks the layout from
        // this value.
        return items.get(position) instanceof NoticeViewModel ? 1 : 0;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(viewType == 1 ? R.layout.item_chat_notice : R.layout.item_chat_msg, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.bind(items.get(position));
    }

    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ChatItemModel item;
        /**
         * The model whose sseData this holder listens to, or null. It is kept so the callback can
         * be detached on rebind.
         */
        public MessageViewModel streaming;
        public final TextView tvMsg;
        public final Observable.OnPropertyChangedCallback sseCallback = new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                // Reads the holder's current streaming model each time it fires, and is removed on
                // rebind, so a row never shows another message's chunks.
                ChatBindingAdapters.bindStreamedMessage2(tvMsg, streaming, streaming.sseData.get());
            }
        };

        public Holder(View view) {
            super(view);
            tvMsg = view.findViewById(R.id.tv_msg);
            // Not every id exists in both layouts; missing views are skipped, so a row registers
            // only the ones its layout has.
            for (int id : new int[]{R.id.root_container, R.id.iv_avatar, R.id.tv_msg_quote, R.id.tv_quote, R.id.tv_copy, R.id.tv_share_chat, R.id.tv_del}) {
                View v = view.findViewById(id);
                if (v != null) {
                    v.setOnClickListener(this);
                }
            }
            // Long clicks are registered on the whole row only, not on its child views.
            view.setOnLongClickListener(this);
        }

        public void bind(ChatItemModel item) {
            // Detaches from the previously streamed message first. Otherwise that message's later
            // chunks would be written into a row now showing another item.
            if (streaming != null) {
                streaming.sseData.removeOnPropertyChangedCallback(sseCallback);
                streaming = null;
            }
            this.item = item;
            ChatMessage m = item.message;
            // Any item that is not a MessageViewModel is shown only as tips text, and the message
            // views are skipped.
            if (!(item instanceof MessageViewModel)) {
                ChatBindingAdapters.bindTipsMessage(tvMsg, m);
                return;
            }
            MessageViewModel vm = (MessageViewModel) item;
            TextView time = itemView.findViewById(R.id.tv_msg_time);
            ChatBindingAdapters.bindIsVisible(time, m.showTime);
            ChatBindingAdapters.bindChatMsgTime(time, m);
            ChatBindingAdapters.bindMyAvatar(itemView.findViewById(R.id.iv_avatar), m.avatar);
            ((TextView) itemView.findViewById(R.id.tv_name)).setText(m.nickname);
            ChatBindingAdapters.bindIsVisible(itemView.findViewById(R.id.tv_msg_quote), m.refMsgId > 0);
            // While the answer is still being queried, the spinner shows and the actions row is
            // hidden.
            ChatBindingAdapters.bindIsVisible(itemView.findViewById(R.id.pb_loading), vm.state.get() == ChatConstants.STATE_QUERYING);
            ChatBindingAdapters.bindIsGone(itemView.findViewById(R.id.ll_actions), vm.state.get() == ChatConstants.STATE_QUERYING);
            CheckBox check = itemView.findViewById(R.id.cb_check);
            // A null isMultiSelect counts as not selecting.
            ChatBindingAdapters.bindIsVisible(check, vm.isMultiSelect != null && vm.isMultiSelect.get());
            check.setChecked(vm.checked.get());
            ImageView image = itemView.findViewById(R.id.iv_chat_img);
            ChatBindingAdapters.bindIsVisible(image, vm instanceof ChatImageViewModel);
            if (vm instanceof ChatImageViewModel) {
                ChatBindingAdapters.bindChatImage(image, (ChatImageViewModel) vm);
            }
            ChatBindingAdapters.bindMessageFontSize(tvMsg, 0);
            // The cases are checked in order: a failure with error text first, then user
            // questions, then answers still streaming, then finished answers.
            if (vm.isFailed() && StringUtils.isNotEmpty(m.error)) {
                tvMsg.setText(m.error);
            } else if (m.isUser()) {
                ChatBindingAdapters.bindMessage(tvMsg, vm);
            } else if (vm.isStreamed()) {
                // the text so far, then each sseData change appends the queued chunks
                vm.streamQueue.clear();
                tvMsg.setText(m.msg);
                streaming = vm;
                vm.sseData.addOnPropertyChangedCallback(sseCallback);
            } else {
                ChatBindingAdapters.bindStreamedMessage2(tvMsg, vm, vm.sseData.get());
            }
        }

        @Override
        public void onClick(View v) {
            host.onItemClick(v, item);
        }

        @Override
        public boolean onLongClick(View v) {
            // The host's return value decides whether the long click is consumed.
            return host.onItemLongClick(v, item);
        }
    }
}
