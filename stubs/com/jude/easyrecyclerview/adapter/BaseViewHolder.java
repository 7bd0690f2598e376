// Stands in for EasyRecyclerView's base view holder com.jude.easyrecyclerview.adapter.BaseViewHolder.
package com.jude.easyrecyclerview.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /** Finds a view inside itemView. */
    @SuppressWarnings("unchecked")
    protected <V extends View> V $(int id) {
        return (V) itemView.findViewById(id);
    }

    /** Binds a data item; the base does nothing. */
    public void setData(T data) {
    }
}
