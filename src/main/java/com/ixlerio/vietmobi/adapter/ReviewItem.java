/*
 * Holds a key, a title and a link set once in the constructor; only the title and link are
 * exposed.
 */
package com.ixlerio.vietmobi.adapter;

public class ReviewItem {
    private String key;
    private String title;
    private String link;

    public ReviewItem (String mkey, String mtitle, String mlink) {
        key = mkey;
        title = mtitle;
        link = mlink;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }
}
