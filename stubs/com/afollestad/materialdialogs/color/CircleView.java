/*
 * Stand-in for material-dialogs 0.9's CircleView (that library needs the old support library, so no
 * registry serves it in a usable form): a plain view the voice-state binding colours.
 */
package com.afollestad.materialdialogs.color;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CircleView extends View {
    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
