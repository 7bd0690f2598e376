/*
 * Parses one page of list JSON into a BaseListModel, turning each list element into the given
 * class with one shared Gson.
 */
package com.melnodex.video.util;

import com.google.gson.Gson;
import com.melnodex.base.log.AppLog;
import com.melnodex.video.bean.BaseListModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    private static final Gson gson = new Gson();

    /**
     * Reads {"list": [...], "hasmore": 1|0}; bad JSON gives an empty page with no more.
     */
    public static <T> BaseListModel<T> parseListModel(String json, Class<T> clazz) {
        BaseListModel<T> model = new BaseListModel<>();
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray list = obj.optJSONArray("list");
            // A missing list key leaves the list empty; an element that is not an object throws,
            // and the items added before it stay.
            for (int i = 0; list != null && i < list.length(); i++) {
                model.list.add(gson.fromJson(list.getJSONObject(i).toString(), clazz));
            }
            // Only 1 counts as more pages; 2 or a missing key give false.
            model.hasmore = obj.optInt("hasmore", 0) == 1;
        } catch (JSONException e) {
            AppLog.e("JsonUtil", "bad list: " + e);
        }
        return model;
    }
}
