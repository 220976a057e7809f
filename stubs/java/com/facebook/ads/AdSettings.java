/*
 * Stand-in for the Facebook Audience Network SDK: ad settings. The stand-in plays no video by
 * itself, on any network.
 */
package com.facebook.ads;

public class AdSettings {
    public static boolean isVideoAutoplay() {
        return false;
    }

    public static boolean isVideoAutoplayOnMobile() {
        return false;
    }
}
