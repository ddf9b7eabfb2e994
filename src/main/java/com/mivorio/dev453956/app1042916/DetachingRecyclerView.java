/*
 * Keeps a RecyclerView that lets go of its adapter once the view leaves its window, while the
 * constructors only pass through to RecyclerView.
 */
package com.mivorio.dev453956.app1042916;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views, so none stay bound to the old
        // adapter after detach.
        swapAdapter(null, true);
    }
}
