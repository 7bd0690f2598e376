/*
 * Walks the JSON array under a key, hands each object element to an ItemParser and collects the
 * non-null results in a new DuoList.
 */
package com.melnodex.video.data.parser;

import com.melnodex.video.data.DuoList;

import lib.common.util.callback.ItemFilter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the array under a key into a list, item by item.
 */
public class JsonListParser<T> {
    public interface ItemParser<T> {
        T parse(JSONObject json);
    }

    /**
     * A missing key gives an empty list.
     */
    public DuoList<T> parse(JSONObject json, String key, ItemParser<T> parser, ItemFilter<T> filter, DuoList<T> target) {
        DuoList<T> list = new DuoList<T>();
        // A null json, a missing key or a non-array value all give an empty list.
        JSONArray array = json == null ? null : json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            // Elements that aren't objects, and items the parser returns as null, are skipped,
            // e.g. [{"id":1}, 5] gives one item.
            JSONObject item = array.optJSONObject(i);
            T bean = item == null ? null : parser.parse(item);
            if (bean != null) {
                list.add(bean);
            }
        }
        return list;
    }
}
