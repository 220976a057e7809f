/*
 * Stand-in for the Facebook Audience Network SDK: ad settings. b() tells whether media plays by
 * itself, c() whether it does so on a mobile network; the stand-in plays none.
 */
package com.facebook.ads;

public class AdSettings {
    public static boolean b() {
        return false;
    }

    public static boolean c() {
        return false;
    }
}
