/*
 * One page of items plus the hasmore flag, both public fields.
 */
package com.melnodex.video.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a list answer.
 */
public class BaseListModel<T> {
    /**
     * Starts as an empty list, not null.
     */
    public List<T> list = new ArrayList<>();
    public boolean hasmore;
}
