/*
 * Binds the prompt trainer screen without observables or a binding cycle. The constructor maps
 * seven views by id into slots, stores them and gives the prompt list its layout manager. Callers
 * then set the views directly through setPrompt and setEditable. The overrides make invalidateAll,
 * executeBindings and onFieldChange do nothing.
 */
package app.chat.common;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbevan.star.chat.token.R;

/**
 * Binding of act_prompt_trainer: title, model, add button and role messages of the prompt, the chat
 * list and input. The prompt shows its model; the add button shows when editable.
 */
public class PromptTrainerBinding extends ViewDataBinding {
    /**
     * Each id's number is its slot in the mapBindings array and must match the casts in the
     * constructor.
     */
    public static final SparseIntArray viewsWithIds = new SparseIntArray();
    static {
        viewsWithIds.put(R.id.tv_name, 0);
        viewsWithIds.put(R.id.tv_model, 1);
        viewsWithIds.put(R.id.iv_prompt_add, 2);
        viewsWithIds.put(R.id.rv_prompt, 3);
        viewsWithIds.put(R.id.rv_msg, 4);
        viewsWithIds.put(R.id.et_input, 5);
        viewsWithIds.put(R.id.iv_send_container, 6);
    }

    public final TextView titleView;
    public final TextView modelView;
    public final ImageView promptAddButton;
    public final RecyclerView promptList;
    public final RecyclerView list;
    public final EditText input;
    public final View sendButton;
    public ObservableBoolean sending;

    public PromptTrainerBinding(DataBindingComponent bindingComponent, View root) {
        // The 7 must cover the highest slot, 6.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, null, viewsWithIds));
    }

    public PromptTrainerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 0, so no observable can be registered.
        super(bindingComponent, root, 0);
        titleView = (TextView) bindings[0];
        modelView = (TextView) bindings[1];
        promptAddButton = (ImageView) bindings[2];
        promptList = (RecyclerView) bindings[3];
        list = (RecyclerView) bindings[4];
        input = (EditText) bindings[5];
        sendButton = (View) bindings[6];
        // Only the prompt list gets a layout manager here; the chat list needs one set elsewhere
        // before it can show rows.
        promptList.setLayoutManager(new LinearLayoutManager(root.getContext()));
        setRootTag(root);
    }

    public void setSending(ObservableBoolean sending) {
        // Only stored; nothing in this binding reads it or observes its changes.
        this.sending = sending;
    }

    public void setEditable(boolean editable) {
        // GONE removes the button from the layout instead of leaving an empty gap.
        promptAddButton.setVisibility(editable ? View.VISIBLE : View.GONE);
    }

    public void setPrompt(PromptInfo prompt) {
        // prompt must not be null; a blank model shows as gpt-3.5-turbo.
        modelView.setText(prompt.getModel());
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        // Always false, so executePendingBindings never calls executeBindings.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
