/*
 * Declares the abstract binding for the about screen. A concrete subclass passes in the mapped
 * views, which stay fixed, and implements setDescription to push the description to the layout.
 */
package app.chat.common;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.extstars.android.tabbar.TitleToolbar;

/** Base of AboutBinding (act_about): the title bar, the privacy and open-source rows and the description variable. */
public abstract class ToolbarBindingBase extends ViewDataBinding {
    @NonNull
    public final LinearLayout appOpenSource;
    @NonNull
    public final LinearLayout appPrivacyAgreement;
    @NonNull
    public final TitleToolbar toolbarMain;
    /**
     * Bindable, so a change can be notified for this value alone.
     */
    @Bindable
    public String mDescription;

    /**
     * The local field count sizes ViewDataBinding's table of observable slots.
     */
    public ToolbarBindingBase(Object bindingComponent, View root, int localFieldCount,
            LinearLayout appOpenSource, LinearLayout appPrivacyAgreement, TitleToolbar toolbarMain) {
        super(bindingComponent, root, localFieldCount);
        this.appOpenSource = appOpenSource;
        this.appPrivacyAgreement = appPrivacyAgreement;
        this.toolbarMain = toolbarMain;
    }

    public abstract void setDescription(@Nullable String description);
}
