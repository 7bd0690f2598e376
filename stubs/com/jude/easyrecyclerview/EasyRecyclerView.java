// Stands in for EasyRecyclerView's com.jude.easyrecyclerview.EasyRecyclerView (shrunk names), which no registry serves.
package com.jude.easyrecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class EasyRecyclerView extends RecyclerView {

    public EasyRecyclerView(Context context) {
        super(context);
    }

    public EasyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds an item decoration. */
    public void a(RecyclerView.ItemDecoration decoration) {
        addItemDecoration(decoration);
    }

    /** Scrolls to the given adapter position. */
    public void a(int position) {
        scrollToPosition(position);
    }
}
