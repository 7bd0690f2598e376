/*
 * ArrayList that appends whole lists at once and ignores null ones.
 */
package com.melnodex.video.data;

import java.util.ArrayList;
import java.util.List;

public class DuoList<T> extends ArrayList<T> {
    private static final long serialVersionUID = 1L;

    /**
     * Appends in order; duplicates are kept.
     */
    public void appendList(List<T> list) {
        if (list != null) {
            addAll(list);
        }
    }
}
