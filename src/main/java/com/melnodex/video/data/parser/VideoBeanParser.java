/*
 * Stateless ItemParser shared through one instance; turns one video's JSON object into a VideoBean
 * field by field, with defaults for missing keys.
 */
package com.melnodex.video.data.parser;

import com.melnodex.video.data.SourceType;
import com.melnodex.video.data.VideoBean;

import org.json.JSONObject;

public class VideoBeanParser implements JsonListParser.ItemParser<VideoBean> {
    private static final VideoBeanParser instance = new VideoBeanParser();

    public static VideoBeanParser getInstance() {
        return instance;
    }

    @Override
    public VideoBean parse(JSONObject json) {
        VideoBean bean = new VideoBean();
        // Missing numbers become 0 and missing strings "", so a video without url reaches MvCache
        // as having no address.
        bean.rid = json.optInt("id");
        bean.title = json.optString("title");
        bean.url = json.optString("url");
        bean.duration = json.optInt("duration");
        bean.fileSize = json.optLong("filesize");
        String source = json.optString("source");
        // Only the exact lowercase "youku" and "other" select those types; anything else,
        // including a missing field, gives Melnodex.
        bean.sourceType = "youku".equals(source) ? SourceType.Youku
                : "other".equals(source) ? SourceType.Other : SourceType.Melnodex;
        return bean;
    }
}
