/*
 * Told which child view of a row was clicked, along with that row's item.
 */
package app.chat.common;

import android.view.View;

public interface OnItemChildClickListener<T> {
    void onItemChildClick(View itemChildView, T item);
}
