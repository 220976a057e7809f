package com.ixlerio.vietmobi.adapter;

public class ReviewItem {
    private String key;
    private String title;
    private String actor;

    public ReviewItem (String mkey, String mtitle, String mactor) {
        key = mkey;
        title = mtitle;
        actor = mactor;
    }

    public String getTitle() {
        return title;
    }

    public String getActor() {
        return actor;
    }
}
