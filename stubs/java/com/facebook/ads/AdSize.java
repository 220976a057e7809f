/*
 * Stand-in for the Facebook Audience Network SDK: banner sizes, c 50 dp high and d 90 dp high.
 */
package com.facebook.ads;

public class AdSize {
    public static final AdSize c = new AdSize(50);
    public static final AdSize d = new AdSize(90);

    final int height;

    AdSize(int height) {
        this.height = height;
    }
}
