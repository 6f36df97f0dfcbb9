/*
 * A data binding for the personal page. A static table maps each of 13 view ids to a slot,
 * mapBindings fills those slots from the layout, and the constructor casts each slot to its field.
 * Setting user or activated marks the binding dirty and asks for a rebind. activated is also
 * observed, so flipping it later triggers a rebind too. executeBindings then writes the name,
 * e-mail and activation text.
 */
package app.chat.common;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;

import com.ixbevan.star.chat.token.R;

/** Binding of frg_my, the personal page: its rows, the user's name and e-mail and the activation state. */
public class FrgMyBinding extends ViewDataBinding {
    /**
     * Maps each view id to its slot index, filled once in list order. The ids order must match the
     * casts in the constructor, so R.id.user_info goes to slot 0 and R.id.share_app to slot 12.
     */
    public static final SparseIntArray viewsWithIds = new SparseIntArray();
    static {
        int[] ids = {R.id.user_info, R.id.tv_nickname, R.id.tv_email, R.id.app_active_container, R.id.tv_active_state, R.id.device_list,
                R.id.app_setting, R.id.app_faq, R.id.app_version, R.id.app_feedback, R.id.latest_ver_check, R.id.tv_log_state, R.id.share_app};
        for (int i = 0; i < ids.length; i++) {
            viewsWithIds.put(ids[i], i);
        }
    }

    public final LinearLayout userInfo;
    public final TextView tvNickname;
    public final TextView tvEmail;
    public final LinearLayout appActiveContainer;
    public final TextView tvActiveState;
    public final TextView deviceList;
    public final TextView appSetting;
    public final TextView appFaq;
    public final TextView appVersion;
    public final TextView appFeedback;
    public final LinearLayout latestVerCheck;
    public final TextView tvLogState;
    public final TextView shareApp;
    public SessionEditor user;
    public ObservableBoolean activated;
    public boolean dirty = true;

    public FrgMyBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 13 is the slot count and must equal the length of the ids array; null means the layout
        // has no included layouts.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, null, viewsWithIds));
    }

    public FrgMyBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observed fields; activated is field 0.
        super(bindingComponent, root, 1);
        userInfo = (LinearLayout) bindings[0];
        tvNickname = (TextView) bindings[1];
        tvEmail = (TextView) bindings[2];
        appActiveContainer = (LinearLayout) bindings[3];
        tvActiveState = (TextView) bindings[4];
        deviceList = (TextView) bindings[5];
        appSetting = (TextView) bindings[6];
        appFaq = (TextView) bindings[7];
        appVersion = (TextView) bindings[8];
        appFeedback = (TextView) bindings[9];
        latestVerCheck = (LinearLayout) bindings[10];
        tvLogState = (TextView) bindings[11];
        shareApp = (TextView) bindings[12];
        // Tags the root so the binding can be found again from its view.
        setRootTag(root);
    }

    public void setUser(SessionEditor user) {
        this.user = user;
        invalidateAll();
    }

    public void setActivated(ObservableBoolean activated) {
        this.activated = activated;
        // Registers activated as observed field 0, so its changes reach onFieldChange; passing a
        // new object replaces the old registration.
        updateRegistration(0, activated);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // No variable ids are handled, so generic setVariable calls are refused and the typed
        // setters must be used.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Any change of activated only marks the binding dirty; returning true tells the framework
        // to schedule a rebind.
        dirty = true;
        return true;
    }

    @Override
    protected void executeBindings() {
        dirty = false;
        // Without an account, the nickname view shows the login prompt and the e-mail is blanked.
        // A null or false activated shows the not-active text.
        boolean loggedIn = user != null && user.hasAccount();
        tvNickname.setText(loggedIn ? user.nickname : getRoot().getContext().getString(R.string.my_click_login));
        tvEmail.setText(loggedIn ? user.email : "");
        tvActiveState.setText(activated != null && activated.get() ? R.string.user_vip_and_level : R.string.my_not_active);
    }
}
