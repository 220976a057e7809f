/*
 * Plays the YouTube video whose id is the "value" extra, in YouTube's embedded player page.
 */
package com.ixlerio.vietmobi;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

public class PlayerY extends Activity {
    static final String EMBED_URL = "https://www.youtube.com/embed/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String videoId = getIntent().getExtras().getString("value");
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        setContentView(webView);
        webView.loadUrl(EMBED_URL + Uri.encode(videoId) + "?autoplay=1");
    }
}
