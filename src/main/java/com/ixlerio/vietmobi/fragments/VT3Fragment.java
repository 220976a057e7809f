/*
 * Builds a grid of channel tiles for one tab, places a single Facebook native ad cell inside it,
 * and runs a chain of fallback ads around it. onCreateView takes the channel list from the string
 * cached on MainActivity, or downloads it from "vtv.php" and caches it there, then passes it to
 * parseChannels. parseChannels splits the list on "|" and inserts the marker "113" at a random
 * slot. showChannelGrid binds that array to an adapter whose ad cell starts loadFaceNativeAd. If
 * that native ad fails, the bottom AdMob view is tried, then a Facebook banner, then the StartApp
 * banner, while the top AdMob view loads one second after the grid appears.
 */
package com.ixlerio.vietmobi.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAd;
import com.ixlerio.vietmobi.ExpandableHeightGridView;
import com.ixlerio.vietmobi.MainActivity;
import com.ixlerio.vietmobi.R;
import com.ixlerio.vietmobi.data.HashUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.startapp.android.publish.banner.Banner;

import cz.msebera.android.httpclient.Header;

import java.util.Random;
import java.util.StringTokenizer;

/**
 * The fragment is also the listener for the Facebook banner created in showFaceBannerAd. Its
 * callbacks compare against faceBannerAd, so only the current banner drives the StartApp fallback.
 */
public class VT3Fragment extends Fragment implements AdListener {
    /**
     * These characters are passed with 19 to HashUtil.hashChars to produce the User-Agent sent
     * with the channel list request.
     */
    private static char[] userAgentKey = {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '-', 'K', 'E', 'Y', '-', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'};
    View rootView;
    ProgressBar progressBar;
    String currentChannels;
    NativeExpressAdView nativeAdTop, nativeAdBottom;
    private LinearLayout nativeAdContainer;
    // Facebook ads
    private NativeAd faceNativeAd;
    private View faceNativeAdView;
    private AdView faceBannerAd;
    RelativeLayout adViewContainer;
    /**
     * Channel ids in display order plus one "113" entry marking the ad cell. parseChannels
     * replaces the whole array, and the adapter and click handler both read this field.
     */
    String[] channels = new String[0];
    /**
     * Written only by the native ad callbacks: both flags become false after a load error and true
     * after a successful bind.
     */
    Boolean nativeAdLoaded = false;
    Boolean nativeAdShown = true;
    private LinearLayout nativeAdItem = null;
    Banner startAppBanner;

    public VT3Fragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All ad slots start hidden, and each becomes visible only through its own load or failure
        // callback.
        rootView = inflater.inflate(R.layout.fragment_tv, container, false);
        nativeAdTop = rootView.findViewById(R.id.adView1);
        nativeAdBottom = rootView.findViewById(R.id.adView2);
        nativeAdTop.setVisibility(View.GONE);
        nativeAdBottom.setVisibility(View.GONE);
        adViewContainer = rootView.findViewById(R.id.adViewContainer);
        adViewContainer.setVisibility(View.GONE);

        startAppBanner = rootView.findViewById(R.id.startAppBanner);
        startAppBanner.hideBanner();
        progressBar = rootView.findViewById(R.id.progress);
        // The raw "|" separated response is cached through setChannelVT3, so recreating this view
        // reuses it instead of requesting the list again.
        if (((MainActivity)getActivity()).getChannelVT3() == null) {
            // If no data was saved, load data from server and show to UI
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            asyncHttpClient.setUserAgent(HashUtil.hashChars(userAgentKey, 19));
            asyncHttpClient.get(getActivity().getString(R.string.url_api) + "vtv.php", new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // The response can arrive after the fragment is detached, when getActivity()
                    // is null and the cast below would fail, so the result is dropped without
                    // being cached.
                    if (getActivity() == null) return;
                    // Get list of channels
                    currentChannels = responseString;
                    ((MainActivity)getActivity()).setChannelVT3(currentChannels);
                    // After parsing, the grid build is posted with zero delay, which runs it as a
                    // later message on this thread's looper rather than inside the callback; the
                    // top ad follows 1000 ms after the grid is shown.
                    parseChannels(currentChannels);
                    // Show the grid
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Show the grid
                            showChannelGrid();
                            progressBar.setVisibility(View.GONE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    maybeLoadTopAd();
                                }
                            }, 1000);
                        }
                    }, 0);
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Nothing is cached on failure, so the next onCreateView requests the list
                    // again.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(rootView.getContext(), R.string.channels_failed, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Get saved data
            currentChannels = ((MainActivity)getActivity()).getChannelVT3();
            parseChannels(currentChannels);
            // Same deferral as the download path: the grid is built on a later looper pass, and
            // the top ad is loaded one second after that.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Show the grid
                    showChannelGrid();
                    progressBar.setVisibility(View.GONE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            maybeLoadTopAd();
                        }
                    }, 1000);
                }
            }, 0);
        }
        return rootView;
    }

    /**
     * Loads the top AdMob view only while an activity is attached and MainActivity's getSAdCount()
     * returns zero or less.
     */
    public void maybeLoadTopAd() {
        if (getActivity() != null && ((MainActivity)getActivity()).getSAdCount() <= 0) {
            loadTopAd();
        }
    }

    /**
     * Same guard as maybeLoadTopAd; it is reached only from the Facebook native ad's error
     * callback.
     */
    public void maybeLoadBottomAd() {
        if (getActivity() != null && ((MainActivity)getActivity()).getSAdCount() <= 0) {
            loadBottomAd();
        }
    }

    public void parseChannels(String channelString) {
        try {
            // StringTokenizer skips empty tokens between adjacent separators, so "1||2" yields two
            // tokens.
            StringTokenizer stringTokenizer = new StringTokenizer(channelString, "|");
            int nbTokens = stringTokenizer.countTokens();
            // The ad slot is a random index from 2 to 7, clamped to the token count so it can fall
            // at the end. Example: with 10 tokens and nextInt returning 2, faceIndex is 4; the
            // 11-entry array holds tokens at 0-3, "113" at 4 and the rest at 5-10. With 0 tokens
            // the array is just {"113"}.
            int faceIndex = Math.min(new Random().nextInt(6) + 2, nbTokens);
            // One extra entry holds the marker, so nextToken is called exactly nbTokens times.
            channels = new String[nbTokens + 1];
            for (int i = 0; i <= nbTokens; i++) {
                if (i == faceIndex) {
                    // Load Facebook Ads
                    channels[i] = "113";
                } else {
                    channels[i] = stringTokenizer.nextToken();
                }
            }
        } catch (Exception E) {

        }
    }

    public void showChannelGrid() {
        // Show grid view with image
        final ExpandableHeightGridView tvGridView = rootView.findViewById(R.id.TVGridView);
        tvGridView.setExpanded(true);
        // Clearing the cached ad view makes the adapter build a new native ad the first time it
        // renders this grid's ad cell.
        faceNativeAdView = null;
        tvGridView.setAdapter(new Vt3ChannelAdapter(getActivity(), R.layout.list_tv, channels));
        tvGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes channels directly, so the ad cell yields "113" and every
                // other cell yields its channel id; the whole array is passed to playChannel along
                // with it.
                String cId = channels[position];
                ((MainActivity)getActivity()).playChannel(cId, channels);
            }
        });
    }

    /**
     * Reached only after the Facebook native ad fails. If this AdMob view also fails, the banner
     * container is revealed and showFaceBannerAd continues the fallback chain.
     */
    public void loadBottomAd() {
        // Start loading the ad
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("53475E4337E87A422147730D739BBDAB").build();
        nativeAdBottom.loadAd(adRequest);
        nativeAdBottom.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                nativeAdBottom.setVisibility(View.GONE);
                adViewContainer.setVisibility(View.VISIBLE);
                showFaceBannerAd();
            }
            @Override
            public void onAdLoaded() {
                nativeAdBottom.setVisibility(View.VISIBLE);
            }
        });
    }

    public void loadTopAd() {
        // Start loading the ad
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("53475E4337E87A422147730D739BBDAB").build();
        nativeAdTop.loadAd(adRequest);
        nativeAdTop.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                nativeAdTop.setVisibility(View.GONE);
            }
            @Override
            public void onAdLoaded() {
                nativeAdTop.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Picks the 90-high banner size when the is_tablet resource is true, and the 50-high size
     * otherwise.
     */
    public void showFaceBannerAd() {
        // Start loading the ad
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        // The previous banner is destroyed before it is replaced. The fragment is set as listener
        // so onError can fall back to StartApp.
        if (faceBannerAd != null) faceBannerAd.destroy();
        faceBannerAd = new AdView(getActivity(), getString(R.string.face_banner_ad_unit_id),
                isTablet ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
        adViewContainer.addView(faceBannerAd);
        faceBannerAd.setAdListener(this);
        faceBannerAd.loadAd();
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed with the fragment and the field cleared, so the identity checks
        // in the callbacks no longer match it.
        if (faceBannerAd != null) {
            faceBannerAd.destroy();
            faceBannerAd = null;
        }
        super.onDestroy();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Last step of the chain: when the Facebook banner fails, its container is hidden and the
        // StartApp banner is shown.
        if (ad == faceBannerAd) {
            adViewContainer.setVisibility(View.GONE);
            startAppBanner.showBanner();
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (ad == faceBannerAd) {
            // Banner ad loaded
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
    }

    /**
     * Reads the shared channels field. getView ignores convertView and inflates a fresh tile on
     * every call, except for the ad cell, which reuses faceNativeAdView.
     */
    public class Vt3ChannelAdapter extends ArrayAdapter {

        public Vt3ChannelAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // The first render of the ad cell creates the ad view and starts its load; later
            // renders return the same view, so each grid makes one native ad request.
            if (channels[position].equals("113")) {
                if (faceNativeAdView == null) {
                    loadFaceNativeAd();
                }
                v = faceNativeAdView;
            } else {
                v = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.list_tv, null);
                ImageView img = v.findViewById(R.id.imageC);
                // The tile image URL is the url_images resource plus the channel id and ".png",
                // and Picasso loads it asynchronously.
                String smallImage = getActivity().getString(R.string.url_images) + channels[position] + ".png";
                Picasso.with(getActivity()).load(smallImage).into(img);
            }
            return v;
        }
    }

    /**
     * Inflates the ad cell and its item and shows the "113.png" tile in imageC until
     * bindNativeAdView replaces it with the ad cover. It then requests a Facebook native ad. It
     * sets faceNativeAdView, nativeAdItem and faceNativeAd, which getView and the listener read
     * later.
     */
    public void loadFaceNativeAd() {
        // Add the facebook native ad
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        faceNativeAdView = inflater.inflate(R.layout.list_tv_face_ads, null);
        nativeAdContainer = faceNativeAdView.findViewById(R.id.native_ad_container);
        nativeAdItem = (LinearLayout) inflater.inflate(R.layout.list_tv_face_ads_item, nativeAdContainer, false);
        nativeAdContainer.addView(nativeAdItem);

        // Create the native ad with the placement ID from resources
        faceNativeAd = new com.facebook.ads.NativeAd(getActivity(), getActivity().getString(R.string.face_na_ad_unit_id));

        // set Image
        ImageView face_ad_image = nativeAdItem.findViewById(R.id.imageC);
        String smallImage = getActivity().getString(R.string.url_images) + "113.png";
        Picasso.with(getActivity()).load(smallImage).into(face_ad_image);

        // Set a listener to get notified on changes or when the native ad is clicked.
        faceNativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // A native ad failure hands over to the bottom AdMob view, the next step of the
                // fallback chain.
                nativeAdLoaded = false;
                nativeAdShown = false;
                maybeLoadBottomAd();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ignores callbacks for any ad object other than the one currently stored, such as
                // one replaced by a later loadFaceNativeAd call.
                if (faceNativeAd == null || faceNativeAd != ad) {
                    return;
                }
                // Inflate Native Ad into Container
                faceNativeAd.unregisterView();
                // The item is bound only after unregisterView drops any earlier registration;
                // bindNativeAdView registers the item again at its end.
                bindNativeAdView(faceNativeAd, nativeAdItem, getActivity());
                nativeAdLoaded = true;
                nativeAdShown = true;

                faceNativeAd.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            switch (v.getId()) {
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
                        // Returning false leaves the touch unconsumed; the listener only logs
                        // which part was pressed.
                        return false;
                    }
                });
            }

            @Override
            public void onAdClicked(Ad ad) {
            }
        });

        // Request an ad
        faceNativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
    }

    /**
     * Static, so it depends only on its arguments. It fills the upper-cased title, the
     * call-to-action text, the cover image and the AdChoices icon, makes the icon open its link,
     * and registers the whole item view with the ad last.
     */
    public static void bindNativeAdView(final NativeAd nativeAd, View view, Context context) {
        ImageView nativeAdMedia = (ImageView) view.findViewById(R.id.imageC);
        ImageView adChoices = (ImageView) view.findViewById(R.id.native_ad_choice);
        TextView nativeAdTitle = (TextView) view.findViewById(R.id.native_ad_title);
        TextView nativeAdCallToAction = (TextView) view.findViewById(R.id.native_ad_call_to_action);

        // Setting the Text
        nativeAdTitle.setText(nativeAd.getAdTitle().toUpperCase());
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

        // Downloading and setting the ad cover and the AdChoices icon.
        Picasso.with(context).load(nativeAd.getAdCoverImage().getUrl()).into(nativeAdMedia);
        Picasso.with(context).load(nativeAd.getAdChoicesIcon().getUrl()).into(adChoices);

        // Imageview for ad cover
        nativeAdMedia.setScaleType(ImageView.ScaleType.FIT_XY);

        // The link is read once here, and the click handler opens it with an ACTION_VIEW intent
        // through the passed context.
        final String adUrl = nativeAd.getAdChoicesLinkUrl();
        adChoices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
                context.startActivity(browseIntent);
            }
        });

        // Wire up the View with the native ad
        nativeAd.registerViewForInteraction(view);
    }
}
