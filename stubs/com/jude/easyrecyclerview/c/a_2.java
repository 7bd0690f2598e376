// Stands in for EasyRecyclerView's base view holder com.jude.easyrecyclerview.c.a_2 (shrunk name).
package com.jude.easyrecyclerview.c;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class a_2<T> extends RecyclerView.ViewHolder {

    public a_2(View itemView) {
        super(itemView);
    }

    /** Finds a view inside itemView. */
    @SuppressWarnings("unchecked")
    protected <V extends View> V a(int id) {
        return (V) itemView.findViewById(id);
    }

    /** Binds a data item; the base does nothing. */
    public void a(T data) {
    }
}
