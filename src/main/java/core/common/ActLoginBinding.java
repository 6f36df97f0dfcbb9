/*
 * Holds the eight views of act_login and switches their visibility from a single
 * ObservableBoolean. setLoginMode and changes to the observable set bits in mDirtyFlags under the
 * object lock, then request a rebind. executeBindings takes and clears those bits, and recomputes
 * all six toggled views if either bit was set. etEmail and etPsw are never touched, so they stay
 * as the layout defines them.
 */
package core.common;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;

import com.ixbevan.star.chat.token.R;

/**
 * Binding of act_login. loginMode shows the login fields and buttons, or the register ones with
 * the nickname. Bit 0x1 of mDirtyFlags means loginMode changed; bit 0x2 means a full rebind.
 */
public class ActLoginBinding extends ViewDataBinding {
    /**
     * Maps each view id to its slot in the bindings array that mapBindings fills and the
     * constructor reads back by index.
     */
    @Nullable
    public static final SparseIntArray viewsWithIds = new SparseIntArray();
    static {
        viewsWithIds.put(R.id.et_email, 0);
        viewsWithIds.put(R.id.et_psw, 1);
        viewsWithIds.put(R.id.et_nick, 2);
        viewsWithIds.put(R.id.tv_login, 3);
        viewsWithIds.put(R.id.tv_forget, 4);
        viewsWithIds.put(R.id.tv_register, 5);
        viewsWithIds.put(R.id.tv_to_login, 6);
        viewsWithIds.put(R.id.tv_to_register, 7);
    }

    @NonNull
    public final EditText etEmail;
    @NonNull
    public final EditText etPsw;
    @NonNull
    public final EditText etNick;
    @NonNull
    public final TextView tvLogin;
    @NonNull
    public final TextView tvForget;
    @NonNull
    public final TextView tvRegister;
    @NonNull
    public final TextView tvToLogin;
    @NonNull
    public final TextView tvToRegister;
    @Nullable
    public ObservableBoolean mLoginMode;
    public long mDirtyFlags = -1L;

    public ActLoginBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 8 is the size of the bindings array, one slot for each entry in viewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, null, viewsWithIds));
    }

    public ActLoginBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 tells ViewDataBinding there is one observable field, which is local id 0 used by
        // setLoginMode and onFieldChange.
        super(bindingComponent, root, 1);
        this.etEmail = (EditText) bindings[0];
        this.etPsw = (EditText) bindings[1];
        this.etNick = (EditText) bindings[2];
        this.tvLogin = (TextView) bindings[3];
        this.tvForget = (TextView) bindings[4];
        this.tvRegister = (TextView) bindings[5];
        this.tvToLogin = (TextView) bindings[6];
        this.tvToRegister = (TextView) bindings[7];
        setRootTag(root);
        // Marks a full rebind so the first executeBindings sets visibility even if setLoginMode is
        // never called.
        invalidateAll();
    }

    public void setLoginMode(@Nullable ObservableBoolean loginMode) {
        // Registering under local id 0 makes later changes to the ObservableBoolean arrive in
        // onFieldChange with localFieldId 0.
        updateRegistration(0, loginMode);
        this.mLoginMode = loginMode;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        super.requestRebind();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This assigns instead of ORing, which drops a pending 0x1; nothing is lost because
            // executeBindings tests both bits together.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Every variable id is refused, so loginMode can only be set through setLoginMode.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        if (localFieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Reading and clearing under the lock means a change that lands during binding sets a
            // fresh bit and triggers another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // A null observable counts as login mode. If loginMode holds false, the login, forget
            // and to-register views go GONE, and the nickname, register and to-login views become
            // VISIBLE.
            boolean login = mLoginMode == null || mLoginMode.get();
            int loginVisibility = login ? View.VISIBLE : View.GONE;
            int registerVisibility = login ? View.GONE : View.VISIBLE;
            this.tvLogin.setVisibility(loginVisibility);
            this.tvForget.setVisibility(loginVisibility);
            this.tvToRegister.setVisibility(loginVisibility);
            this.etNick.setVisibility(registerVisibility);
            this.tvRegister.setVisibility(registerVisibility);
            this.tvToLogin.setVisibility(registerVisibility);
        }
    }
}
