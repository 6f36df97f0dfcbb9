/*
 * Maps a layout resource id to a new binding object over an already inflated view, covering eight
 * layouts, and returns null for any other id so the caller knows no binding exists. The multi-view
 * overload accepts only a single root view and delegates to the single-view lookup. Lookup by tag
 * and naming of BR ids are not supported here: getLayoutId always answers 0 and
 * convertBrIdToString always answers null.
 */
package androidx.databinding;

import android.view.View;

import com.ixbevan.star.chat.token.R;

import app.chat.common.AboutBinding;
import app.chat.common.ChatTokenBinding;
import app.chat.common.FrgMyBinding;
import app.chat.common.PrivacySettingsBindingImpl;
import app.chat.common.PromptLibraryBindingImpl;
import app.chat.common.PromptTrainerBinding;
import app.common.PswChangeBinding;
import core.common.ActLoginBinding;

/**
 * The app's map from layout to binding class, which the data-binding compiler would generate;
 * DataBindingUtil loads it by this name.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.act_login) {
            return new ActLoginBinding(component, view);
        } else if (layoutId == R.layout.act_psw_change) {
            return new PswChangeBinding(component, view);
        } else if (layoutId == R.layout.frg_my) {
            return new FrgMyBinding(component, view);
        } else if (layoutId == R.layout.act_app_settings) {
            return new PrivacySettingsBindingImpl(component, view);
        } else if (layoutId == R.layout.act_about) {
            return new AboutBinding(component, view);
        }
        if (layoutId == R.layout.act_prompt_trainer) {
            return new PromptTrainerBinding(component, view);
        } else if (layoutId == R.layout.act_prompt_library) {
            return new PromptLibraryBindingImpl(component, view);
        } else if (layoutId == R.layout.act_chat_settings) {
            return new ChatTokenBinding(component, view);
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Any array length other than one yields null; with exactly one view the result is the
        // same as the single-view overload for that view.
        return views.length == 1 ? getDataBinder(component, views[0], layoutId) : null;
    }

    @Override
    public int getLayoutId(String tag) {
        // 0 matches no layout, so a lookup by tag never finds a binding.
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
