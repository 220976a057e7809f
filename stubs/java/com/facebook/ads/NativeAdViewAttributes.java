/*
 * Stand-in for the Facebook Audience Network SDK: the colors of a rendered native ad: a() title,
 * b() description, c() social context, d() button, e() button border.
 */
package com.facebook.ads;

public class NativeAdViewAttributes {
    int titleColor;
    int descriptionColor;
    int socialContextColor;
    int buttonColor;
    int buttonBorderColor;

    public void a(int color) {
        titleColor = color;
    }

    public void b(int color) {
        descriptionColor = color;
    }

    public void c(int color) {
        socialContextColor = color;
    }

    public void d(int color) {
        buttonColor = color;
    }

    public void e(int color) {
        buttonBorderColor = color;
    }
}
