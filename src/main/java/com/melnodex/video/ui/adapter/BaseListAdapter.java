/*
 * Keeps a list of items for a ListView, created lazily and passed through an optional filter
 * whenever whole lists or single items are added or set. Subclasses build each row in getView, and
 * an item's id is its position. setItems, addItem, addItems, appendItems and clearItems call
 * refresh to redraw, but the insert and remove methods do not, so callers must call refresh after
 * them. The inflater is built on first use from the given context, or from the App context when
 * none was given.
 */
package com.melnodex.video.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import lib.common.util.callback.ItemFilter;

import org.cocos2dx.javascript.App;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView adapter with an optional item filter and click listener.
 *
 * @param <T> element type
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    /**
     * May be null until something is set, added or inserted, or getItems runs; every method checks
     * for null, and getCount reports 0 in that case.
     */
    protected List<T> items;
    protected ItemCallback<T> itemListener;
    /**
     * Only stored by setSelectedIndex; nothing in this class reads it.
     */
    public int selectedIndex;
    private LayoutInflater inflater;
    private ItemFilter<T> filter;
    protected View.OnClickListener clickListener;

    /**
     * Set only by bindListView and null before that.
     */
    protected ListView listView;  // 通过绑定得到

    /**
     * May be null, in which case getInflater falls back to the App context.
     */
    private Context context;
    public BaseListAdapter(Context context) {
        this.context = context;
    }

    public void setItemListener(ItemCallback<T> itemListener) {
        this.itemListener = itemListener;
    }

    public void setFilter(ItemFilter<T> filter) {
        this.filter = filter;
    }

    /**
     * Out-of-range positions return false, for example position 3 in a list of 3 items.
     */
    public final boolean removeItemAt(int position) {
        if (items != null && position >= 0 && position < items.size()) {
            items.remove(position);
            return true;
        }
        return false;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * Returns the live backing list, so changes made through it skip the filter and do not refresh
     * the view.
     */
    public final List<T> getItems() {
        if (items == null) {
            items = new ArrayList<T>();
        }
        return items;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * 重写此方法，可以实施一些扩展通知
     *
     * @param count
     */
    public void onSelectionChanged(int count) {
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * 如果该item不存在，则返回null
     *
     * @param position
     * @return
     */
    @Override
    public final T getItem(int position) {
        if (items != null && position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public final long getItemId(int position) {
        // Because the id is the position, an item's id shifts whenever an item ahead of it is
        // inserted or removed.
        return position;
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

    /**
     * Stored in itemListener for subclasses to use; this class never calls it.
     */
    public interface ItemCallback<T> {
        void onItemBound(View view, T t);
    }

    /**
     * Always builds a new list, empty for null or empty input, so setItems never leaves items
     * null. With a filter that rejects b, the list [a, b, c] becomes [a, c].
     */
    private List<T> filterItems(List<T> list) {
        List<T> newList = new ArrayList<T>();
        if (list != null && list.size() > 0) {
            for (T t : list) {
                if (filter == null || filter.accept(t)) {
                    newList.add(t);
                }
            }
        }
        return newList;
    }

    public void setItemClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public final boolean removeItemBounded(int position) {
        if (items != null && position >= 0 && position < items.size()) {
            items.remove(position);
            return true;
        }
        return false;
    }

    /**
     * The hook receives the size after filtering, which can be 0.
     */
    public void setItems(List<T> theItems) {
        this.items = filterItems(theItems);
        if (items != null) {
            onSelectionChanged(items.size());
        }
        refresh();
    }

    /**
     * Only the first matching item is removed, because the loop returns right away; the predicate
     * must not be null.
     */
    public final boolean removeMatching(ItemFilter<T> predicate) {
        if (items == null) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (predicate.accept(items.get(i))) {
                items.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Uses equals and removes only the first equal element.
     */
    public final boolean removeItem(T item) {
        if (items != null) {
            return items.remove(item);
        } else {
            return false;
        }
    }

    public final boolean containsItem(T item) {
        if (items == null) {
            return false;
        }
        return items.contains(item);
    }

    /**
     * Removes every element equal to any element of list.
     */
    public final void removeAllItems(List<T> list) {
        if (items == null) {
            return;
        }
        items.removeAll(list);
    }

    public final ListView getListView() {
        return listView;
    }

    /**
     * Rejected items come back as null, and callers treat null as nothing to add, so a null item
     * is skipped as well.
     */
    private T applyFilter(T item) {
        if (filter == null || filter.accept(item)) {
            return item;
        }
        return null;
    }

    /**
     * A null array is ignored, but an empty array clears the items through setItems.
     */
    public final void setItemsArray(T[] theItems) {
        if (theItems == null) {
            return;
        }
        List<T> list = toList(theItems);
        setItems(list);
    }

    /**
     * An index outside 0 to size, for example -1 or size + 1, appends the item at the end instead
     * of failing.
     */
    public void insertItem(T item, int index) {
        item = applyFilter(item);
        if (item == null) {
            return;
        }
        if (items == null) {
            items = new ArrayList<T>();
        }
        if (index >= 0 && index <= items.size()) {
            items.add(index, item);
        } else {
            items.add(item);
        }
    }

    /**
     * Built once and then reused.
     */
    public LayoutInflater getInflater() {
        if (inflater == null) {
            if (context != null) {
                inflater = LayoutInflater.from(context);
            } else {
                inflater = LayoutInflater.from(App
                        .getContext());
            }
        }
        return inflater;
    }

    /**
     * Uses the same index rule as insertItem, and items the filter rejects are dropped first.
     */
    public void insertItems(List<T> list, int index) {
        if (items == null) {
            items = new ArrayList<T>();
        }
        List<T> filteredList = filterItems(list);
        if (index >= 0 && index <= items.size()) {
            items.addAll(index, filteredList);
        } else {
            items.addAll(filteredList);
        }
    }

    /**
     * The view is refreshed only when the filter accepts the item.
     */
    public void addItem(T item) {
        item = applyFilter(item);
        if (item != null) {
            if (items == null) {
                items = new ArrayList<T>();
            }
            items.add(item);
            refresh();
        }
    }

    /**
     * Null or empty input does nothing here, whereas setItemsArray clears the items on empty
     * input.
     */
    public void addItemsArray(T[] theItems) {
        if (theItems == null || theItems.length == 0) {
            return;
        }
        List<T> list = toList(theItems);
        addItems(list);
    }

    private List<T> toList(T[] theItems) {
        ArrayList<T> list = new ArrayList<T>(theItems.length);
        for (T t : theItems) {
            list.add(t);
        }
        return list;
    }

    /**
     * Null input becomes an empty list, so nothing is added but the view still refreshes.
     */
    public void addItems(List<T> list) {
        list = filterItems(list);
        if (list != null) {
            if (items == null) {
                items = new ArrayList<T>();
            }
            items.addAll(list);
            refresh();
        }
    }

    /**
     * When there are no items yet, the filtered copy itself becomes the backing list; the caller's
     * list is never used as the backing list.
     */
    public void appendItems(List<T> list) {
        list = filterItems(list);
        if (list == null) {
            return;
        }
        if (this.items == null) {
            this.items = list;
        } else {
            this.items.addAll(list);
        }
        refresh();

    }

    /**
     * The ListView must not be null, and it shows the current items as soon as the adapter is set.
     */
    public void bindListView(ListView listView) {
        this.listView = listView;
        listView.setAdapter(this);
    }

    /**
     * Clears the list in place, so a list obtained earlier from getItems is emptied too.
     */
    public void clearItems() {
        if (items != null) {
            items.clear();
        }
        refresh();
    }
}
