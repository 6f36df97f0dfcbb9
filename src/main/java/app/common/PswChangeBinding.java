/*
 * Data binding class for the password change layout: it finds the old and new password fields and
 * the confirm button by id and exposes them. The layout declares no variables, so the update and
 * variable methods do nothing.
 */
package app.common;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ixbevan.star.chat.token.R;

/** Binding of act_psw_change: the two password fields and the confirm button; no variables. */
public class PswChangeBinding extends ViewDataBinding {
    @Nullable
    public static final SparseIntArray viewsWithIds = new SparseIntArray();
    static {
        // Each view id maps to its index in the bindings array; the indexes must match the casts
        // in the second constructor.
        viewsWithIds.put(R.id.et_old_psw, 0);
        viewsWithIds.put(R.id.et_new_psw, 1);
        viewsWithIds.put(R.id.tv_sure, 2);
    }

    @NonNull
    public final EditText etOldPsw;
    @NonNull
    public final EditText etNewPsw;
    @NonNull
    public final TextView tvSure;

    public PswChangeBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 3 is the length of the bindings array and must cover every index in viewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, viewsWithIds));
    }

    public PswChangeBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 is the number of observed local fields, as nothing in the layout is bound.
        super(bindingComponent, root, 0);
        this.etOldPsw = (EditText) bindings[0];
        this.etNewPsw = (EditText) bindings[1];
        this.tvSure = (TextView) bindings[2];
        // Stores the binding on the root view, so it can later be looked up from that view.
        setRootTag(root);
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Any variable is turned down, since the layout has none.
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
