/*
 * Linear search of a list with a caller-supplied filter.
 */
package com.melnodex.base.utils;

import java.util.List;

import lib.common.util.callback.ItemFilter;

public class ListUtils {
    /**
     * Index of the first element the filter accepts, or -1.
     */
    public static <T> int indexOf(List<T> list, ItemFilter<T> filter) {
        // A null list gives -1 without calling the filter; the filter is asked in index order and
        // must not be null when the list has elements.
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (filter.accept(list.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }
}
