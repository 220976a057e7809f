/*
 * Stand-in for the Facebook Audience Network SDK: a native ad. Loading always answers "no fill",
 * posted to the listener on the main thread, so the ad never holds content and its getters
 * answer null.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

/**
 * Holds the listener and the registered view, and passes the stored touch listener to that view
 * whichever of the two is set first.
 */
public class NativeAd implements Ad {
    public enum MediaCacheFlag { ALL }

    /** An image of the ad. */
    public static class Image {
        private final String url;
        private final int width;
        private final int height;

        Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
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

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(NativeAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    /** Loads the ad, caching the given media. */
    public void loadAd(MediaCacheFlag flag) {
        // The flag is ignored, unlike the SDK, which prefetches the chosen media.
        loadAd();
    }

    public boolean isAdLoaded() {
        return false;
    }

    /** Unregisters the view that registerViewForInteraction took. */
    public void unregisterView() {
        if (registeredView != null) {
            registeredView.setOnTouchListener(null);
        }
        registeredView = null;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getAdChoicesLinkUrl() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public Image getAdChoicesIcon() {
        return null;
    }

    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        touchListener = onTouchListener;
        if (registeredView != null) {
            registeredView.setOnTouchListener(touchListener);
        }
    }

    public void registerViewForInteraction(View view) {
        registeredView = view;
        view.setOnTouchListener(touchListener);
    }

    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        // A non-null image is ignored here, while the SDK downloads and shows it.
        if (image == null) {
            imageView.setImageDrawable(null);
        }
    }
}
