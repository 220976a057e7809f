/*
 * Stand-in for the Facebook Audience Network SDK: the colors of a rendered native ad.
 */
package com.facebook.ads;

public class NativeAdViewAttributes {
    int titleTextColor;
    int descriptionTextColor;
    int buttonColor;
    int buttonTextColor;
    int buttonBorderColor;

    public void setTitleTextColor(int color) {
        titleTextColor = color;
    }

    public void setDescriptionTextColor(int color) {
        descriptionTextColor = color;
    }

    public void setButtonColor(int color) {
        buttonColor = color;
    }

    public void setButtonTextColor(int color) {
        buttonTextColor = color;
    }

    public void setButtonBorderColor(int color) {
        buttonBorderColor = color;
    }
}
