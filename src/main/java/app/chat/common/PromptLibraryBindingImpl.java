/*
 * Binds the prompt library screen, mapping twenty views into slots. The constructor creates
 * showEmpty, registers it in slot 0 and binds at once. A later set() on the flag reaches
 * onFieldChange, which marks the binding dirty. executeBindings then switches the empty view and
 * the list container.
 */
package app.chat.common;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;

import com.aitsuki.swipe.SwipeMenuRecyclerView;
import com.extstars.android.tabbar.TitleToolbar;
import com.ixbevan.star.chat.token.R;

/** PromptLibraryBinding of act_prompt_library: showEmpty shows the empty view instead of the list. */
public class PromptLibraryBindingImpl extends PromptLibraryBinding {
    /**
     * Starts true, so the executePendingBindings call in the constructor applies the first
     * visibility.
     */
    public boolean dirty = true;
    public static final SparseIntArray viewsWithIds = new SparseIntArray();
    static {
        // The position of each id in this array is its slot; the casts in the constructor depend
        // on that order.
        int[] ids = {R.id.ll_search, R.id.et_search, R.id.iv_clear, R.id.iv_back, R.id.iv_add, R.id.iv_delete, R.id.rl_empty,
                R.id.ll_list, R.id.rv_prompt, R.id.ll_bottom, R.id.ll_footer, R.id.et_name, R.id.toolbar, R.id.tv_title,
                R.id.tv_subtitle, R.id.tv_count, R.id.tv_expire, R.id.tv_host, R.id.tv_forward, R.id.tv_hint};
        for (int i = 0; i < ids.length; i++) {
            viewsWithIds.put(ids[i], i);
        }
    }

    public PromptLibraryBindingImpl(DataBindingComponent bindingComponent, View root) {
        // The 20 matches the number of ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, null, viewsWithIds));
    }

    public PromptLibraryBindingImpl(DataBindingComponent bindingComponent, View root, Object[] b) {
        // Local field count 1 reserves the single observable slot for showEmpty.
        super(bindingComponent, root, 1, (LinearLayoutCompat) b[0], (AppCompatEditText) b[1], (ImageView) b[2],
                (ImageView) b[3], (AppCompatImageView) b[4], (ImageView) b[5], (RelativeLayout) b[6],
                (LinearLayoutCompat) b[7], (SwipeMenuRecyclerView) b[8], (LinearLayoutCompat) b[9], (LinearLayout) b[10],
                (EditText) b[11], (TitleToolbar) b[12], (TextView) b[13], (TextView) b[14], (TextView) b[15],
                (TextView) b[16], (TextView) b[17], (TextView) b[18], (TextView) b[19]);
        // Starts true, so the empty view shows until a caller sets the flag to false after loading
        // items.
        showEmpty = new ObservableBoolean(true);
        // Slot 0 turns each set() on the flag into a call to onFieldChange.
        updateRegistration(0, showEmpty);
        setRootTag(root);
        // Applies the visibilities during construction, so the first layout already shows the
        // empty view.
        executePendingBindings();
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
        // No variable id is handled; the flag is used through its field.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Any change of the flag marks the binding dirty, and returning true makes the base class
        // request a rebind.
        dirty = true;
        return true;
    }

    @Override
    protected void executeBindings() {
        dirty = false;
        // The two views are always opposite: true shows the empty view and hides the list, false
        // does the reverse.
        emptyView.setVisibility(showEmpty.get() ? View.VISIBLE : View.GONE);
        listContainer.setVisibility(showEmpty.get() ? View.GONE : View.VISIBLE);
    }
}
