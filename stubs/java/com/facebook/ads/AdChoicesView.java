/*
 * Stand-in for the Facebook Audience Network SDK: the "ad choices" mark of a native ad.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.ImageView;

public class AdChoicesView extends ImageView {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
