/*
 * Stand-in for the Facebook Audience Network SDK: what an ad reports. a(Ad, AdError) is the
 * error, a(Ad) the load and b(Ad) the click.
 */
package com.facebook.ads;

public interface AdListener {
    void a(Ad ad, AdError adError);

    void a(Ad ad);

    void b(Ad ad);
}
