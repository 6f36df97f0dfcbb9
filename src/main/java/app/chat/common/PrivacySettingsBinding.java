/*
 * Abstract base for a privacy settings screen binding. It holds seven views that a subclass passes
 * in, plus four bindable observable values whose setters the subclass must implement.
 */
package app.chat.common;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableInt;
import androidx.databinding.ViewDataBinding;

import com.extstars.android.tabbar.TitleToolbar;

public abstract class PrivacySettingsBinding extends ViewDataBinding {
    @Bindable
    public ObservableBoolean showPrivacy;
    @Bindable
    public ObservableBoolean showOpenSource;
    @Bindable
    public ObservableInt pageIndex;
    @Bindable
    public ObservableInt count;
  @NonNull
  public final LinearLayout privacyRow;
  @NonNull
  public final LinearLayout openSourceRow;
  @NonNull
  public final LinearLayout versionRow;
  @NonNull
  public final LinearLayout aboutRow;
  @NonNull
  public final TitleToolbar toolbar;
  @NonNull
  public final TextView privacyText;
  @NonNull
  public final TextView openSourceText;

  /**
   * Views are assigned strictly by parameter position. The four LinearLayouts share a type, as do
   * the two TextViews, so a subclass that passes them out of order still compiles but points
   * fields at the wrong views.
   */
  public PrivacySettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout privacyRow, LinearLayout openSourceRow, LinearLayout versionRow,
      LinearLayout aboutRow, TitleToolbar toolbar, TextView privacyText, TextView openSourceText) {
    // _localFieldCount tells ViewDataBinding how many observable slots the subclass will register.
    super(_bindingComponent, _root, _localFieldCount);
    this.privacyRow = privacyRow;
    this.openSourceRow = openSourceRow;
    this.versionRow = versionRow;
    this.aboutRow = aboutRow;
    this.toolbar = toolbar;
    this.privacyText = privacyText;
    this.openSourceText = openSourceText;
  }

  /**
   * Subclasses implement these setters, and each one must accept null.
   */
  public abstract void setShowPrivacy(@Nullable ObservableBoolean showPrivacy);
  public abstract void setShowOpenSource(@Nullable ObservableBoolean showOpenSource);
  public abstract void setPageIndex(@Nullable ObservableInt pageIndex);
  public abstract void setCount(@Nullable ObservableInt pageCount);
}
