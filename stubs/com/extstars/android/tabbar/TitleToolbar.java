/*
 * Stand-in for the title bar of the com.extstars.android tab-bar library, which no registry serves:
 * an AppCompat Toolbar that the screen sets as its action bar (title and back arrow), or that shows the
 * screen's title by itself.
 */
package com.extstars.android.tabbar;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

public class TitleToolbar extends Toolbar {
    public TitleToolbar(Context context) {
        super(context);
    }

    public TitleToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (getTitle() == null && context instanceof Activity) {
            setTitle(((Activity) context).getTitle());
        }
    }
}
