package com.ixlerio.vietmobi.adapter;

/** A TV show or a movie in a grid: its id opens its episodes. */
public class ShowItem {
    private String id;
    private String title;
    private String imageUrl;

    public ShowItem (String mid, String mtitle, String mimageUrl) {
        id = mid;
        title = mtitle;
        imageUrl = mimageUrl;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
