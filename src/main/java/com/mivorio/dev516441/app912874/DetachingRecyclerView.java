/*
 * RecyclerView that drops its adapter whenever it is detached from a window, so a list removed
 * from the screen no longer holds its adapter or any bound item views.
 */
package com.mivorio.dev516441.app912874;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing null with true removes and recycles the current item views, so after reattaching
        // the list stays empty until a caller sets an adapter again.
        swapAdapter(null, true);
    }
}
