/*
 * Feeds a list of VideoItem rows, where items titled "113" or "114" become native ad views and
 * every other item becomes a title, actor and thumbnail row. The constructor starts two Facebook
 * native ad requests. One is rendered with the SDK template into adView, and the other is bound by
 * hand into the custom layout held by tvAdView. The ad listeners set the adAvailable and
 * tvAdAvailable flags, and getView reads them to choose between an ad view and the empty
 * list_null_ads placeholder. If the template ad fails, adView is rebuilt as an AdMob native
 * express view, and a failed "114" ad borrows adView.
 */
package com.ixlerio.vietmobi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;
import com.ixlerio.vietmobi.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MixedAdAdapter extends ArrayAdapter<VideoItem> {
    Context context;
    int resourceId;
    ArrayList<VideoItem> items = null;
    /**
     * A single adView instance is handed out for every "113" slot and as the fallback for "114"
     * slots; loadFacebookAd and loadAdmobAd replace it with a new view rather than updating it.
     */
    public View adView;
    public View tvAdView;
    private NativeAd faceAd;
    private LinearLayout adContainer;
    private NativeAd tvFaceAd;
    private LinearLayout tvAdContainer;
    private LinearLayout tvAdInnerContainer;
    Boolean adLoaded = false;
    /**
     * The availability flags start true, so getView shows an ad view that is still loading;
     * listeners set them false on error and true on success.
     */
    Boolean adAvailable = true;
    Boolean tvAdLoaded = false;
    Boolean tvAdAvailable = true;

    private int backgroundColor;
    private int titleColor;
    private int descriptionColor;
    private int buttonBackgroundColor;
    private int buttonColor;
    private AdChoicesView adChoicesView;

    public MixedAdAdapter(Context mcontext, int resId, ArrayList<VideoItem> mitems) {
        super(mcontext, resId, mitems);
        context = mcontext;
        resourceId = resId;
        items = mitems;
        // Both requests start at construction, so the ads may already be filled when the list
        // reaches an ad slot.
        loadFacebookAd();
        loadFacebookTvAd();
    }

    /**
     * convertView is never reused: regular rows are inflated anew on every call and ad rows return
     * the shared ad views, so list recycling does not apply here.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        VideoItem item = items.get(position);

        // A "113" slot shows the placeholder when adView is missing or its last load failed,
        // otherwise the shared template or AdMob view.
        if (item.getTitle().equals("113")) {
            if (adView == null) loadFacebookAd();
            if (adView == null) {
                convertView = mInflater.inflate(R.layout.list_null_ads, parent, false);
            } else {
                if (!adAvailable) {
                    convertView = mInflater.inflate(R.layout.list_null_ads, parent, false);
                } else {
                    convertView = adView;
                }
            }
        } else if (item.getTitle().equals("114")) {
            if (tvAdView == null) loadFacebookTvAd();
            if (tvAdView == null) {
                convertView = mInflater.inflate(R.layout.list_null_ads, parent, false);
            } else {
                // When the custom ad failed, the slot borrows adView and only falls back to the
                // placeholder if that also failed.
                if (!tvAdAvailable) {
                    if (adView == null) {
                        convertView = mInflater.inflate(R.layout.list_null_ads, parent, false);
                    } else {
                        if (!adAvailable) {
                            convertView = mInflater.inflate(R.layout.list_null_ads, parent, false);
                        } else {
                            convertView = adView;
                        }
                    }
                } else {
                    convertView = tvAdView;
                }
            }
        } else {
            // Regular rows get the actor line prefixed with the Vietnamese label; Picasso fetches
            // the thumbnail asynchronously and FIT_XY stretches it to the image bounds.
            convertView = mInflater.inflate(R.layout.list_hai, parent, false);
            TextView title = (TextView)convertView.findViewById(R.id.title);
            TextView dienvien = (TextView)convertView.findViewById(R.id.dienvien);
            ImageView image = (ImageView) convertView.findViewById(R.id.image);

            title.setText(item.getTitle());
            dienvien.setText("Diễn viên: " + item.getActor());

            Picasso.with(context).load(item.getImageUrl())
                    .into(image);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        return convertView;
    }

    /**
     * Replaces adView with the AdMob layout and loads a native express ad into it. When reached
     * from the Facebook error path, adAvailable is already false, so getView shows the placeholder
     * until onAdLoaded sets it true.
     */
    public void loadAdmobAd() {
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        adView = mInflater.inflate(R.layout.list_admob_l3, null);
        NativeExpressAdView adView1;
        adView1 = (NativeExpressAdView) adView.findViewById(R.id.adView1);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("53475E4337E87A422147730D739BBDAB")
                .build();
        adView1.loadAd(adRequest);
        adView1.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adLoaded = true;
                adAvailable = true;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adLoaded = false;
                adAvailable = false;
            }
        });

    }

    /**
     * adView is inflated before the request so getView has a non-null view at once; its container
     * stays empty until renderFacebookAd fills it on success.
     */
    public void loadFacebookAd() {
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        adView = mInflater.inflate(R.layout.list_face_ads, null);
        adContainer = (LinearLayout) adView.findViewById(R.id.native_ad_container);
        faceAd = new NativeAd(context, context.getString(R.string.face_na_ad_unit_id));
        faceAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                adLoaded = true;
                adAvailable = true;
                renderFacebookAd();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Fall back to AdMob when the Facebook ad fails
                adLoaded = false;
                adAvailable = false;
                loadAdmobAd();
            }

            @Override
            public void onAdClicked(Ad ad) {

            }
        });

        faceAd.loadAd();
    }

    /**
     * Renders the loaded ad with the SDK's fixed-height template; the guard skips the render when
     * no ad has arrived, and removeAllViews keeps a repeated render from stacking a second copy.
     */
    private void renderFacebookAd() {
        if (faceAd == null || !faceAd.isAdLoaded()) {
            return;
        }

        adContainer.removeAllViews();
        // Create the sample native ad "view".

        NativeAdViewAttributes adSettings = new NativeAdViewAttributes();
        backgroundColor = Color.LTGRAY;
        titleColor = Color.WHITE;
        descriptionColor = Color.argb(255, 78, 86, 101);
        buttonColor = Color.argb(255, 59, 89, 152);
        buttonBackgroundColor = Color.argb(255, 78, 86, 101);
        // The button fill takes the description grey, while the button border and text take the
        // blue value.
        adSettings.setTitleTextColor(titleColor);
        adSettings.setDescriptionTextColor(descriptionColor);
        adSettings.setButtonColor(buttonBackgroundColor);
        adSettings.setButtonBorderColor(buttonColor);
        adSettings.setButtonTextColor(buttonColor);

        View sampleAdView = NativeAdView.render(context,
                faceAd, NativeAdView.Type.HEIGHT_100, adSettings);
        // Add the sample ad view to the Layout
        adContainer.addView(sampleAdView, 0);
        adContainer.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Builds the hand-bound ad layout and requests its ad; tvAdView is assigned before the
     * request, so getView can return it while the ad loads.
     */
    public void loadFacebookTvAd() {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tvAdView = inflater.inflate(R.layout.face_ads_tv, null);
        tvAdContainer = (LinearLayout)tvAdView.findViewById(R.id.native_ad_container);
        // The inner layout is inflated against tvAdContainer only for its layout params, then
        // attached explicitly on the next line.
        tvAdInnerContainer = (LinearLayout)inflater.inflate(R.layout.list_face_ads_tv, tvAdContainer, false);
        tvAdContainer.addView(tvAdInnerContainer);

        tvFaceAd = new NativeAd(context, context.getString(R.string.face_na_ad_unit_id));
        tvFaceAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                tvAdLoaded = false;
                tvAdAvailable = false;
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Only handle the ad that belongs to the current request
                if (tvFaceAd == null || tvFaceAd != ad) {
                    return;
                }

                // Clears any earlier registration on this ad before bindNativeAd registers the
                // views again.
                tvFaceAd.unregisterView();

                // The AdChoices badge is created once per adapter and inserted at the top of the
                // inner container; later loads keep that first badge.
                if (adChoicesView == null) {
                    adChoicesView = new AdChoicesView(context, tvFaceAd, true);
                    tvAdInnerContainer.addView(adChoicesView, 0);
                }

                bindNativeAd(tvFaceAd, tvAdInnerContainer, context);

                tvAdLoaded = true;
                tvAdAvailable = true;

                // The listener only logs which part was pressed and returns false, so the touch
                // still reaches the SDK's click handling set up in bindNativeAd.
                tvFaceAd.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            switch (v.getId()) {
                                // Respond to main image user interaction
                                case R.id.native_ad_media:
                                    Log.d("", "Main image clicked");
                                    break;
                                case R.id.native_ad_call_to_action:
                                    Log.d("", "Call to action button clicked");
                                    break;
                                default:
                                    Log.d("", "Other ad component clicked");
                                    break;
                            }
                        }
                        return false;
                    }

                });
            }

            @Override
            public void onAdClicked(Ad ad) {

            }
        });

        // Load the native ad.
        tvFaceAd.loadAd(NativeAd.MediaCacheFlag.ALL);
    }

    /**
     * Fills title, body, social context, button, icon and media from the ad, sizes the media view,
     * then registers the whole content view for clicks. Each looked-up id must exist in
     * mAdContent, or the first call on a null view throws a NullPointerException.
     */
    public static void bindNativeAd (final NativeAd nativeAd, final View mAdContent, final Context context) {
        final ImageView nativeAdIcon = (ImageView) mAdContent.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = (TextView) mAdContent.findViewById(R.id.native_ad_title);
        TextView nativeAdBody = (TextView) mAdContent.findViewById(R.id.native_ad_body);
        final MediaView media = (MediaView) mAdContent.findViewById(R.id.native_ad_media);
        media.setAutoplay(AdSettings.isVideoAutoplay());
        media.setAutoplayOnMobile(AdSettings.isVideoAutoplayOnMobile());
        TextView socialContextAd = (TextView) mAdContent.findViewById(R.id.native_ad_social_context);
        Button callToAction = (Button) mAdContent.findViewById(R.id.native_ad_call_to_action);

        //Setting the Text
        socialContextAd.setText(nativeAd.getAdSocialContext());
        callToAction.setText(nativeAd.getAdCallToAction());
        callToAction.setVisibility(View.VISIBLE);
        nativeAdTitle.setText(nativeAd.getAdTitle());
        nativeAdBody.setText(nativeAd.getAdBody());

        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);

        final NativeAd.Image adCoverAspectRatio = nativeAd.getAdCoverImage();

        int mediaWidth = adCoverAspectRatio.getWidth();
        int mediaHeight = adCoverAspectRatio.getHeight();

        int adWidth, adHeight;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Before the first layout pass getWidth returns 0, so the screen width is used instead.
        if (mAdContent.getWidth() > 0) {
            adWidth = mAdContent.getWidth();
        } else {
            adWidth = displayMetrics.widthPixels;
        }
        // Scale the media to the ad width, capped at a third of the screen height
        adHeight = Math.min((int) ((double) adWidth / mediaWidth * mediaHeight), displayMetrics.heightPixels / 3);

        LinearLayout.LayoutParams mediaLayoutParams =
                new LinearLayout.LayoutParams(adWidth, adHeight);
        media.setLayoutParams(mediaLayoutParams);

        media.setNativeAd(nativeAd);

        // Registration comes last, after every field is set, and makes the whole content view
        // clickable for this ad.
        nativeAd.registerViewForInteraction(mAdContent);
    }
}
