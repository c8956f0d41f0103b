/*
 * Parses a pair of image URLs plus an optional name from JSON, returning null unless both small
 * and big are non-empty. It implements Serializable, so its three String fields can be written
 * with standard Java serialization.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class ImageSet implements Serializable {
    private String smallUrl;
    private String bigUrl;
    private String name;

    /**
     * A set with only one of the two URLs is rejected as a whole, so a non-null result always has
     * both.
     */
    public static final ImageSet fromJson(JSONObject dict) {
        ImageSet imageSet = new ImageSet();
        String smallUrl = dict.optString("small");
        String bigUrl = dict.optString("big");

        if (TextUtils.isEmpty(smallUrl) || TextUtils.isEmpty(bigUrl)) {
            imageSet = null;
        } else {
            imageSet.setSmallUrl(smallUrl);
            imageSet.setBigUrl(bigUrl);
            imageSet.setName(dict.optString("name"));
        }

        return imageSet;
    }

    public String getSmallUrl() {
        return smallUrl;
    }

    public void setSmallUrl(String smallImageUrl) {
        this.smallUrl = smallImageUrl;
    }

    public String getBigUrl() {
        return bigUrl;
    }

    public void setBigUrl(String bigImageUrl) {
        this.bigUrl = bigImageUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

}
