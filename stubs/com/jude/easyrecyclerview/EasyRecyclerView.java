// Stands in for EasyRecyclerView's com.jude.easyrecyclerview.EasyRecyclerView, which no registry serves.
package com.jude.easyrecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Here the view is itself a RecyclerView, unlike the library's EasyRecyclerView, a FrameLayout
 * that wraps one together with progress, empty and error views.
 */
public class EasyRecyclerView extends RecyclerView {

    public EasyRecyclerView(Context context) {
        super(context);
    }

    public EasyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
