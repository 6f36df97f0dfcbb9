/*
 * Stand-in for com.aitsuki.swipe's SwipeMenuRecyclerView, which no registry serves: a vertical
 * RecyclerView (the rows show their menu actions as plain views).
 */
package com.aitsuki.swipe;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeMenuRecyclerView extends RecyclerView {
    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
    }
}
