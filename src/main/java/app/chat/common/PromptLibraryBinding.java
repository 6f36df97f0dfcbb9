/*
 * Abstract base for the prompt library screen binding. It holds twenty views handed in by a
 * subclass and six bindable ObservableBoolean fields. It declares no setters or binding logic of
 * its own, so storing values, registering observers and writing views all fall to the subclass.
 */
package app.chat.common;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.Bindable;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;

import com.aitsuki.swipe.SwipeMenuRecyclerView;
import com.extstars.android.tabbar.TitleToolbar;

public abstract class PromptLibraryBinding extends ViewDataBinding {
    /**
     * These six fields are public and stay null until something assigns them, so any code that
     * reads them must handle null.
     */
    @Bindable
    public ObservableBoolean showLoading;
    @Bindable
    public ObservableBoolean showEmpty;
    @Bindable
    public ObservableBoolean selectable;
    @Bindable
    public ObservableBoolean deviceActive;
    @Bindable
    public ObservableBoolean forwardEnabled;
    @Bindable
    public ObservableBoolean pageCount;
  @NonNull
  public final LinearLayoutCompat searchBar;
  @NonNull
  public final AppCompatEditText searchInput;
  @NonNull
  public final ImageView clearButton;
  @NonNull
  public final ImageView backButton;
  @NonNull
  public final AppCompatImageView addButton;
  @NonNull
  public final ImageView deleteButton;
  @NonNull
  public final RelativeLayout emptyView;
  @NonNull
  public final LinearLayoutCompat listContainer;
  @NonNull
  public final SwipeMenuRecyclerView promptList;
  @NonNull
  public final LinearLayoutCompat bottomBar;
  @NonNull
  public final LinearLayout footer;
  @NonNull
  public final EditText nameInput;
  @NonNull
  public final TitleToolbar toolbar;
  @NonNull
  public final TextView titleText;
  @NonNull
  public final TextView subtitleText;
  @NonNull
  public final TextView countText;
  @NonNull
  public final TextView expireText;
  @NonNull
  public final TextView hostText;
  @NonNull
  public final TextView forwardText;
  @NonNull
  public final TextView hintText;

  public PromptLibraryBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayoutCompat searchBar, AppCompatEditText searchInput, ImageView clearButton,
      ImageView backButton, AppCompatImageView addButton, ImageView deleteButton,
      RelativeLayout emptyView, LinearLayoutCompat listContainer, SwipeMenuRecyclerView promptList,
      LinearLayoutCompat bottomBar, LinearLayout footer, EditText nameInput, TitleToolbar toolbar,
      TextView titleText, TextView subtitleText, TextView countText, TextView expireText,
      TextView hostText, TextView forwardText, TextView hintText) {
    // Passes _localFieldCount on so that ViewDataBinding sizes its observer slots to what the
    // subclass registers.
    super(_bindingComponent, _root, _localFieldCount);
    // Each view is stored by parameter position. The five TextViews from titleText to hintText are
    // consecutive, and three LinearLayoutCompat parameters share one type, so swapping two
    // arguments of the same type compiles and silently binds the wrong view.
    this.searchBar = searchBar;
    this.searchInput = searchInput;
    this.clearButton = clearButton;
    this.backButton = backButton;
    this.addButton = addButton;
    this.deleteButton = deleteButton;
    this.emptyView = emptyView;
    this.listContainer = listContainer;
    this.promptList = promptList;
    this.bottomBar = bottomBar;
    this.footer = footer;
    this.nameInput = nameInput;
    this.toolbar = toolbar;
    // titleText through hintText close the list; a subclass must pass these five TextViews in
    // exactly this order.
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.countText = countText;
    this.expireText = expireText;
    this.hostText = hostText;
    this.forwardText = forwardText;
    this.hintText = hintText;
  }
}
