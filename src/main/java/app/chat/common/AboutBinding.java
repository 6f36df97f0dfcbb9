/*
 * Binds the about screen's views: it gathers them by tag and id into a six-slot array, hands the
 * toolbar and two rows to ToolbarBindingBase, and keeps the scroll root and two text views itself.
 * Setters and invalidateAll set dirty bits and request a rebind. executeBindings later reads and
 * clears those bits under the object lock, then writes the description text and the HTML about
 * text.
 */
package app.chat.common;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.ixbevan.star.chat.token.R;
import com.extstars.android.tabbar.TitleToolbar;

public class AboutBinding extends ToolbarBindingBase  {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Maps view ids to slots 3 to 5, which the three-argument constructor casts to the toolbar and
     * the two rows.
     */
    @Nullable
    public static final SparseIntArray viewsWithIds = new SparseIntArray();
    static {
        viewsWithIds.put(R.id.toolbar_main, 3);
        viewsWithIds.put(R.id.app_privacy_agreement, 4);
        viewsWithIds.put(R.id.app_open_source, 5);
    }

    // views
    @NonNull
    public final ScrollView mboundView0;
    @NonNull
    public final TextView mboundView1;
    @NonNull
    public final TextView mboundView2;
    // each set bit marks a part of the bindings that still has to run
    public long mDirtyFlags = -1L;

    public AboutBinding(@Nullable final DataBindingComponent bindingComponent, @NonNull final View root) {
        // Slots 0 to 2 hold the tagged views kept here, and slots 3 to 5 hold the id-mapped ones.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, AboutBinding.includes, AboutBinding.viewsWithIds));
    }
    public AboutBinding(final DataBindingComponent bindingComponent, final View root, final Object[] bindings) {
        // No observable slots are reserved, so onFieldChange never has a change to report.
        super(bindingComponent, root, 0
            , (LinearLayout) bindings[5]
            , (LinearLayout) bindings[4]
            , (TitleToolbar) bindings[3]
            );
        this.mboundView0 = (ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (TextView) bindings[2];
        this.mboundView2.setTag(null);
        setRootTag(root);
        // Replaces the all-bits start value with the full-refresh bit and schedules the first
        // bind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 alone gives a full refresh, because executeBindings tests the
                // description with mask 0x3 and the HTML text with 0x2, and both tests pass.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Any other id returns false, so the caller knows this binding has no such variable.
        if (33 == variableId) {
            setDescription((String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setDescription(@Nullable String Description) {
        this.mDescription = Description;
        synchronized(this) {
            // Only bit 0x1 is set, so the next pass rewrites mboundView1 and leaves the HTML text
            // alone.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(33);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and zeroing the flags together means a setter that runs during the bind sets
            // fresh bits for the following pass instead of being erased.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final String description = this.mDescription;
        if ((dirtyFlags & 0x3L) != 0) {
            TextViewBindingAdapter.setText(this.mboundView1, description);
        }
        if ((dirtyFlags & 0x2L) != 0) {
            ChatBindingAdapters.bindHtml(this.mboundView2, this.mboundView2.getResources().getString(R.string.app_about_desc));
        }
    }
}
