/*
 * Keeps data rows followed by placeholder rows in one RecyclerView. Each entry's layout id serves
 * as its view type, so onCreateViewHolder can inflate it directly. Data rows bind themselves
 * through ListItem.bind and wire click listeners on the child ids they name. Placeholder rows are
 * inflated but never bound.
 */
package app.chat.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.extstars.android.views.EmptyViewInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of ListItems, each inflated from its own layout, then the empty placeholders; clicks on a
 * row's child views go to the OnItemChildClickListener. Decorations are added to the list it is set on.
 */
public abstract class BaseListAdapter<T extends ListItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final List<T> data = new ArrayList<>();
    public final List<EmptyViewInfo> emptyViews = new ArrayList<>();
    public final List<RecyclerView.ItemDecoration> decorations = new ArrayList<>();
    public OnItemChildClickListener<T> onItemChildClickListener;

    public List<T> getData() {
        return data;
    }

    public int getDataCount() {
        return data.size();
    }

    /**
     * Unlike append, this does not notify the RecyclerView, so the caller must refresh the list
     * afterwards.
     */
    public void addItem(T item) {
        data.add(item);
    }

    public void append(T item) {
        data.add(item);
        notifyItemInserted(data.size() - 1);
    }

    public void remove(T item) {
        int index = data.indexOf(item);
        if (index >= 0) {
            data.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    public int getEmptyViewCount() {
        return emptyViews.size();
    }

    public void addEmptyView(EmptyViewInfo emptyView) {
        emptyViews.add(emptyView);
        // Placeholders follow all the data, so the new one is always at the last position.
        notifyItemInserted(getItemCount() - 1);
    }

    public void removeEmptyView(EmptyViewInfo emptyView) {
        int index = emptyViews.indexOf(emptyView);
        if (index >= 0) {
            emptyViews.remove(index);
            // Placeholder positions are offset by the data count; with 3 data rows, placeholder
            // index 1 sits at position 4.
            notifyItemRemoved(data.size() + index);
        }
    }

    public void setOnItemChildClickListener(OnItemChildClickListener<T> listener) {
        onItemChildClickListener = listener;
    }

    public void addItemDecoration(RecyclerView.ItemDecoration decoration) {
        decorations.add(decoration);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Runs on every attach, so each list this adapter is set on gets the decorations.
        // Decorations added after attaching are not applied until the next attach.
        for (RecyclerView.ItemDecoration decoration : decorations) {
            recyclerView.addItemDecoration(decoration);
        }
    }

    @Override
    public int getItemCount() {
        return data.size() + emptyViews.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Layout ids double as view types, so entries that share a layout also share recycled
        // holders.
        return position < data.size() ? data.get(position).getLayoutId() : emptyViews.get(position - data.size()).layoutId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An anonymous subclass is needed because ViewHolder is abstract. No views are cached, so
        // each bind looks them up again.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position >= data.size()) {
            // Placeholder rows have no binding step and are shown just as inflated.
            return;
        }
        T item = data.get(position);
        item.bind(holder.itemView);
        for (int id : item.getChildClickIds()) {
            // Every id the item names must exist in its layout, and onItemChildClickListener must
            // be set before a click. Rebinding replaces the previous item's listeners.
            holder.itemView.findViewById(id).setOnClickListener(v -> onItemChildClickListener.onItemChildClick(v, item));
        }
    }
}
