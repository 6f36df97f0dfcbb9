/*
 * Stand-in for the title bar of the com.extstars.android tab-bar library, which no registry serves:
 * an AppCompat Toolbar that the screen sets as its action bar (title and back arrow).
 */
package com.extstars.android.tabbar;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

public class TitleToolbar extends Toolbar {
    public TitleToolbar(Context context) {
        super(context);
    }

    public TitleToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
