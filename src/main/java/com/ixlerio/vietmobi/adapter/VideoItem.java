/*
 * Holds one clip's strings exactly as the constructor receives them, in the order key, title,
 * actor, link, image; no field is reassigned afterwards, so an item stays as built, and nothing
 * here checks for null.
 */
package com.ixlerio.vietmobi.adapter;

/** A comedy clip: getLink() is the address that plays it. */
public class VideoItem {
    private String key;
    private String title;
    private String actor;
    private String link;
    private String imageUrl;

    public VideoItem (String mkey, String mtitle, String mactor, String mlink, String mimageUrl) {
        key = mkey;
        title = mtitle;
        actor = mactor;
        link = mlink;
        imageUrl = mimageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getActor() {
        return actor;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLink() {
        return link;
    }
}
