/*
 * A RecyclerView that removes its adapter whenever it is detached from its window, so the detached
 * view no longer holds the adapter.
 */
package com.mivorio.dev769632.app969551;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true recycles the current item views along with the swap to null, so an adapter
        // must be set again after reattaching before items show.
        swapAdapter(null, true);
    }

}
