// Stands in for EasyRecyclerView's array adapter com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter:
// data items plus one footer (more / error / no more) after them.
package com.jude.easyrecyclerview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class RecyclerArrayAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    /** Listener of the "more" footer: onMoreShow() when it is shown. */
    public interface OnMoreListener {
        void onMoreShow();

        /**
         * Never called by this stub, while the library calls it when the more footer is tapped.
         */
        void onMoreClick();
    }

    /** Listener of the "error" footer: onErrorClick() when it is tapped. */
    public interface OnErrorListener {
        /**
         * Never called by this stub, while the library calls it when the error footer is shown.
         */
        void onErrorShow();

        void onErrorClick();
    }

    /** Item click listener. */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private static final int STATUS_MORE = 1;
    private static final int STATUS_ERROR = 2;
    private static final int STATUS_NO_MORE = 3;
    private static final int TYPE_DATA = 0;

    private final List<T> objects;
    private int status = STATUS_MORE;
    private int moreLayout;
    private int errorLayout;
    private int noMoreLayout;
    private OnMoreListener moreListener;
    private OnErrorListener errorListener;
    private OnItemClickListener itemClickListener;
    /** Set once the more footer has asked for a load; cleared by new data or resumeMore(). */
    private boolean moreRequested;

    // The context is dropped here, whereas the library keeps it and returns it from getContext(),
    // which this stub lacks.
    public RecyclerArrayAdapter(Context context, List<T> objects) {
        this.objects = objects;
    }

    /** Makes a holder for data items. */
    public abstract BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType);

    public T getItem(int position) {
        return objects.get(position);
    }

    /** The live data list. */
    public List<T> getAllData() {
        return objects;
    }

    /** Number of data items, without the footer. */
    public int getCount() {
        return objects.size();
    }

    /** Appends data items. */
    public void addAll(List<T> items) {
        int start = objects.size();
        objects.addAll(items);
        moreRequested = false;
        notifyItemRangeInserted(start, items.size());
    }

    public void setMore(int layoutRes, OnMoreListener listener) {
        moreLayout = layoutRes;
        moreListener = listener;
    }

    public void setError(int layoutRes, OnErrorListener listener) {
        errorLayout = layoutRes;
        errorListener = listener;
    }

    public void setNoMore(int layoutRes) {
        noMoreLayout = layoutRes;
    }

    /** Shows the error footer. */
    public void pauseMore() {
        setStatus(STATUS_ERROR);
    }

    /** Shows the more footer again and allows a new load. */
    public void resumeMore() {
        moreRequested = false;
        setStatus(STATUS_MORE);
    }

    /** Shows the no-more footer. */
    public void stopMore() {
        setStatus(STATUS_NO_MORE);
    }

    /** Data items take one span, the footer the whole row. */
    public GridLayoutManager.SpanSizeLookup obtainGridSpanSizeLookUp(final int spanCount) {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position < getCount() ? 1 : spanCount;
            }
        };
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    private int footerLayout(int forStatus) {
        switch (forStatus) {
            case STATUS_MORE:
                return moreLayout;
            case STATUS_ERROR:
                return errorLayout;
            default:
                return noMoreLayout;
        }
    }

    private void setStatus(int newStatus) {
        boolean hadFooter = footerLayout(status) != 0;
        status = newStatus;
        boolean hasFooter = footerLayout(status) != 0;
        int footerPosition = objects.size();
        if (hadFooter && hasFooter) {
            notifyItemChanged(footerPosition);
        } else if (hadFooter) {
            notifyItemRemoved(footerPosition);
        } else if (hasFooter) {
            notifyItemInserted(footerPosition);
        }
    }

    @Override
    public int getItemCount() {
        return objects.size() + (footerLayout(status) != 0 ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Footers get negative types, one per status.
        return position < objects.size() ? TYPE_DATA : -status;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType < 0) {
            int footerStatus = -viewType;
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(footerLayout(footerStatus), parent, false);
            if (footerStatus == STATUS_ERROR) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (errorListener != null) {
                            errorListener.onErrorClick();
                        }
                    }
                });
            }
            return new BaseViewHolder<Object>(view);
        }
        final BaseViewHolder holder = OnCreateViewHolder(parent, viewType);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getBindingAdapterPosition();
                if (itemClickListener != null && position != RecyclerView.NO_POSITION && position < getCount()) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if (position < objects.size()) {
            holder.setData(getItem(position));
        } else if (status == STATUS_MORE && moreListener != null && !moreRequested) {
            moreRequested = true;
            moreListener.onMoreShow();
        }
    }
}
