package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Reusing this view after it leaves the window needs a new adapter, because detaching always
 * clears the current one.
 */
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
    protected void onDetachedFromWindow(){ // Drop the adapter so its views get recycled once the list leaves the window
        super.onDetachedFromWindow();
        swapAdapter(null,true);
    }
}
