// Stands in for EasyRecyclerView's array adapter com.jude.easyrecyclerview.c.e_2 (shrunk names):
// data items plus one footer (more / error / no more) after them.
package com.jude.easyrecyclerview.c;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class e_2<T> extends RecyclerView.Adapter<a_2> {

    /** Listener of the "more" footer: c() when it is shown. */
    public interface k_2 {
        void c();

        void d();
    }

    /** Listener of the "error" footer: a() when it is tapped. */
    public interface g_2 {
        void a();

        void g();
    }

    /** Item click listener. */
    public interface h_2 {
        void a(int position);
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
    private k_2 moreListener;
    private g_2 errorListener;
    private h_2 itemClickListener;
    /** Set once the more footer has asked for a load; cleared by new data or m(). */
    private boolean moreRequested;

    public e_2(Context context, List<T> objects) {
        this.objects = objects;
    }

    /** Makes a holder for data items. */
    public abstract a_2 a(ViewGroup parent, int viewType);

    public T getItem(int position) {
        return objects.get(position);
    }

    /** The live data list. */
    public List<T> b() {
        return objects;
    }

    /** Number of data items, without the footer. */
    public int d() {
        return objects.size();
    }

    /** Appends data items. */
    public void a(List<T> items) {
        int start = objects.size();
        objects.addAll(items);
        moreRequested = false;
        notifyItemRangeInserted(start, items.size());
    }

    public void a(int layoutRes, k_2 listener) {
        moreLayout = layoutRes;
        moreListener = listener;
    }

    public void a(int layoutRes, g_2 listener) {
        errorLayout = layoutRes;
        errorListener = listener;
    }

    public void g(int layoutRes) {
        noMoreLayout = layoutRes;
    }

    /** Shows the error footer. */
    public void i() {
        setStatus(STATUS_ERROR);
    }

    /** Shows the more footer again and allows a new load. */
    public void m() {
        moreRequested = false;
        setStatus(STATUS_MORE);
    }

    /** Shows the no-more footer. */
    public void n() {
        setStatus(STATUS_NO_MORE);
    }

    /** Data items take one span, the footer the whole row. */
    public GridLayoutManager.SpanSizeLookup d(final int spanCount) {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position < d() ? 1 : spanCount;
            }
        };
    }

    public void a(h_2 listener) {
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
    public a_2 onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType < 0) {
            int footerStatus = -viewType;
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(footerLayout(footerStatus), parent, false);
            if (footerStatus == STATUS_ERROR) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (errorListener != null) {
                            errorListener.a();
                        }
                    }
                });
            }
            return new a_2<Object>(view);
        }
        final a_2 holder = a(parent, viewType);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getBindingAdapterPosition();
                if (itemClickListener != null && position != RecyclerView.NO_POSITION && position < d()) {
                    itemClickListener.a(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(a_2 holder, int position) {
        if (position < objects.size()) {
            holder.a(getItem(position));
        } else if (status == STATUS_MORE && moreListener != null && !moreRequested) {
            moreRequested = true;
            moreListener.c();
        }
    }
}
