/*
 * Stand-in for the Facebook Audience Network SDK: a native ad. Loading (b(), a(MediaCacheFlag))
 * always answers "no fill", posted to the listener on the main thread, so the ad never holds
 * content and its getters answer null. The app calls some members under two names; both stand.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

public class NativeAd implements Ad {
    public enum MediaCacheFlag { e }

    /** An image of the ad: a() its address, b() its width, c() its height. */
    public static class Image {
        private final String url;
        private final int width;
        private final int height;

        Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String a() {
            return url;
        }

        public int b() {
            return width;
        }

        public int c() {
            return height;
        }
    }

    private AdListener listener;
    private View registeredView;
    private View.OnTouchListener touchListener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void a(AdListener adListener) {
        setAdListener(adListener);
    }

    /** Loads the ad. */
    public void b() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(NativeAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    /** Loads the ad, caching the given media. */
    public void a(MediaCacheFlag flag) {
        b();
    }

    /** Whether the ad has loaded. */
    public boolean c() {
        return false;
    }

    /** Unregisters the view that registerViewForInteraction took. */
    public void u() {
        if (registeredView != null) {
            registeredView.setOnTouchListener(null);
        }
        registeredView = null;
    }

    public String h() {
        return null;
    }

    public String j() {
        return null;
    }

    public String k() {
        return null;
    }

    public String l() {
        return null;
    }

    public String n() {
        return null;
    }

    public Image e() {
        return null;
    }

    public Image f() {
        return null;
    }

    public Image m() {
        return null;
    }

    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        touchListener = onTouchListener;
        if (registeredView != null) {
            registeredView.setOnTouchListener(touchListener);
        }
    }

    public void a(View.OnTouchListener onTouchListener) {
        setOnTouchListener(onTouchListener);
    }

    public void registerViewForInteraction(View view) {
        registeredView = view;
        view.setOnTouchListener(touchListener);
    }

    public void a(View view) {
        registerViewForInteraction(view);
    }

    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        if (image == null) {
            imageView.setImageDrawable(null);
        }
    }
}
