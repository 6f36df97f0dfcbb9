/*
 * Binds the seven mapped views of the app settings screen to two observable flags. A setter stores
 * a flag, registers it in its slot and invalidates the binding. A later change of a registered
 * flag comes back through onFieldChange, which marks the binding dirty. executeBindings then
 * clears the flag and recomputes the visibility of both texts. The page index and count are only
 * stored.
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
import androidx.databinding.ObservableInt;

import com.extstars.android.tabbar.TitleToolbar;
import com.ixbevan.star.chat.token.R;

/** PrivacySettingsBinding of act_app_settings: showPrivacy and showOpenSource show the two texts. */
public class PrivacySettingsBindingImpl extends PrivacySettingsBinding {
    /**
     * Maps each view id to its slot in the mapBindings array, in list order, so privacy_row gets 0
     * and open_source_text gets 6.
     */
    public static final SparseIntArray viewsWithIds = new SparseIntArray();
    static {
        int[] ids = {R.id.privacy_row, R.id.open_source_row, R.id.version_row, R.id.about_row, R.id.toolbar, R.id.privacy_text, R.id.open_source_text};
        for (int i = 0; i < ids.length; i++) {
            viewsWithIds.put(ids[i], i);
        }
    }

    /**
     * Starts true, so the first executePendingBindings applies the visibilities.
     */
    public boolean dirty = true;

    public PrivacySettingsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The 7 matches the length of the id list; a longer list would need a larger array.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, null, viewsWithIds));
    }

    public PrivacySettingsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] b) {
        // The casts follow the slot order of viewsWithIds, and the 2 reserves one observable slot
        // for each flag.
        super(bindingComponent, root, 2, (LinearLayout) b[0], (LinearLayout) b[1], (LinearLayout) b[2], (LinearLayout) b[3],
                (TitleToolbar) b[4], (TextView) b[5], (TextView) b[6]);
        setRootTag(root);
    }

    @Override
    public void setShowPrivacy(@Nullable ObservableBoolean showPrivacy) {
        this.showPrivacy = showPrivacy;
        // Slot 0 ties later changes of this flag to onFieldChange; passing null drops the old
        // listener.
        updateRegistration(0, showPrivacy);
        // Rebinds even when the same object is set again.
        invalidateAll();
    }

    @Override
    public void setShowOpenSource(@Nullable ObservableBoolean showOpenSource) {
        this.showOpenSource = showOpenSource;
        updateRegistration(1, showOpenSource);
        invalidateAll();
    }

    @Override
    public void setPageIndex(@Nullable ObservableInt pageIndex) {
        // Only stores the value: it is not registered, no rebind follows, and executeBindings does
        // not read it.
        this.pageIndex = pageIndex;
    }

    @Override
    public void setCount(@Nullable ObservableInt pageCount) {
        this.count = pageCount;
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
        // No variable id is handled, so values must come in through the typed setters.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Any change of either registered flag marks the binding dirty; returning true makes the
        // base class request a rebind.
        dirty = true;
        return true;
    }

    @Override
    protected void executeBindings() {
        // Cleared before the views are updated, so a change made during the update sets it again.
        dirty = false;
        // A null flag counts as false, the same as an unset one.
        ChatBindingAdapters.bindIsVisible(privacyText, showPrivacy != null && showPrivacy.get());
        ChatBindingAdapters.bindIsVisible(openSourceText, showOpenSource != null && showOpenSource.get());
    }
}
