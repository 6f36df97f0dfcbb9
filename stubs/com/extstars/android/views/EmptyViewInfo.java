/*
 * Stand-in for the empty-list placeholder of the com.extstars.android views library, which no registry
 * serves: the layout a list shows while it has no data.
 */
package com.extstars.android.views;

public class EmptyViewInfo {
    public final int layoutId;

    public EmptyViewInfo(int layoutId) {
        this.layoutId = layoutId;
    }
}
