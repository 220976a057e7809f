/*
 * Displays a grid of channel logos for one channel list while placing ads in a fixed order of
 * fallbacks. onCreateView reads the raw '|'-separated list from MainActivity's cache, or fetches
 * it when that is null and saves the response there. parseChannels builds the channels array with
 * one "113" marker slot, and populateGrid attaches it to the grid through the inner adapter. The
 * marker cell holds a Facebook native ad; on failure the second AdMob express ad is tried, then a
 * Facebook banner, then the StartApp banner. AdMob ads load only while MainActivity.getSAdCount()
 * is zero or less.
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
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.AdListener;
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

public class VT2Fragment extends Fragment implements AdListener {

    View rootView;
    /**
     * Channel ids in display order plus one "113" marker; the empty initial array keeps the click
     * listener and adapter from meeting null.
     */
    String[] channels = {};
    ProgressBar progressBar;
    /**
     * Combined with 19 by HashUtil.hashChars to produce the User-Agent header for the list
     * request.
     */
    final private static char[] userAgentChars = {'R', 'E', 'P', 'L', 'A', 'C', 'E', '_', 'W', 'I', 'T', 'H', '_', 'U', 'S', 'E', 'R', '_', 'A', 'G', 'E', 'N', 'T', '_', 'K', 'E', 'Y', '_', '0', '1'};
    /**
     * Unparsed response text, stored so it can be saved unchanged in MainActivity's cache.
     */
    String channelList;
    Boolean nativeAdReady = false;
    Boolean nativeAdEnabled = true;
    NativeExpressAdView firstAdView;
    NativeExpressAdView secondAdView;
    RelativeLayout adContainer;
    private AdView facebookBanner;
    Banner startAppBanner;
    /**
     * Cached marker-slot cell; null tells the adapter to call loadNativeAd before returning it.
     */
    private View nativeAdView;
    private NativeAd nativeAd;
    private LinearLayout nativeAdContainer;
    /**
     * Item layout inside nativeAdContainer; bindNativeAd fills this view, not the outer
     * nativeAdView.
     */
    private LinearLayout nativeAdItem = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * All ad views start hidden, so only a successful or fallback ad callback makes one visible;
     * the channel list then comes from cache or network.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_tv, container, false);

        firstAdView = (NativeExpressAdView) rootView.findViewById(R.id.adView1);
        secondAdView = (NativeExpressAdView) rootView.findViewById(R.id.adView2);
        firstAdView.setVisibility(View.GONE);
        secondAdView.setVisibility(View.GONE);

        adContainer = (RelativeLayout)rootView.findViewById(R.id.adViewContainer);
        adContainer.setVisibility(View.GONE);

        startAppBanner = (Banner)rootView.findViewById(R.id.startAppBanner);
        // The StartApp banner is shown only from onError after the Facebook banner fails.
        startAppBanner.hideBanner();

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

        // With no cached list the request goes to "vtc.php" under url_api, and the result is
        // stored for later instances.
        if(((MainActivity)getActivity()).getChannelVT2() == null) {
            AsyncHttpClient client = new AsyncHttpClient();
            // The header is computed from userAgentChars each time the request is built.
            client.setUserAgent(HashUtil.hashChars(userAgentChars, 19));
            client.get(getActivity().getString(R.string.url_api) + "vtc.php", new TextHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(rootView.getContext(), R.string.channels_failed, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // The fragment may already be detached when the reply arrives; returning here
                    // avoids casting a null activity and calling setChannelVT2 on it.
                    if (getActivity() == null) return;
                    //response is now available as a string
                    channelList = responseString;

                    ((MainActivity) getActivity()).setChannelVT2(channelList);

                    // Has to finish before populateGrid gives the channels array to the adapter.
                    parseChannels(channelList);

                    // A zero-delay post moves the grid setup to a later message-loop turn, and the
                    // first ad request follows 1000 ms after the grid appears.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            populateGrid();
                            progressBar.setVisibility(View.GONE);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showFirstAdIfNeeded();
                                }
                            }, 1000);
                        }
                    }, 0);

                }
            });
        } else {
            // Cached list: the same parse, grid and delayed-ad sequence runs with no request.
            channelList = ((MainActivity) getActivity()).getChannelVT2();

            parseChannels(channelList);
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    populateGrid();
                    progressBar.setVisibility(View.GONE);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showFirstAdIfNeeded();
                        }
                    }, 1000);
                }
            }, 0);
        }

        return rootView;
    }

    /**
     * Runs 1000 ms after being posted, so the activity is checked again before the AdMob request.
     */
    public void showFirstAdIfNeeded(){
        if (getActivity() != null && ((MainActivity)getActivity()).getSAdCount() <= 0) {
            loadFirstAd();
        }
    }


    /**
     * Reached from the native ad's error callback, with the same detach check and ad-count limit
     * as the first ad.
     */
    public void showSecondAdIfNeeded(){
        if (getActivity() != null && ((MainActivity)getActivity()).getSAdCount() <= 0) {
            loadSecondAd();
        }
    }

    /**
     * Tokenises on '|' and inserts the marker at a random slot. For "x|y" there are 2 tokens;
     * nextInt returning 3 gives adPos = min(5, 2) = 2 and [x, y, 113]. On any exception the
     * earlier channels array stays unchanged.
     */
    public void parseChannels(String channels){
        try {
            // Declare the string tokenizer
            StringTokenizer st = new StringTokenizer(channels, "|");
            int stCount = st.countTokens();

            //choose ad position
            Random r = new Random();
            // The range 2 to 7 is capped at stCount, so adPos is always a valid index of the
            // stCount+1 array; with no tokens the result is ["113"].
            int adPos = Math.min(r.nextInt(6) + 2, stCount);

            // One extra slot, and the loop skips adPos, so all stCount tokens are used and the
            // marker appears once.
            this.channels  = new String[stCount+1];
            for (int i=0;i<=stCount;i++) {
                if (i==adPos) {
                    this.channels[i] = "113";
                } else {
                    this.channels[i] = st.nextToken();
                }
            }
        } catch (Exception e){
        }
    }

    /**
     * Attaches a new adapter over the current channels array; setExpanded makes the grid tall
     * enough to show all rows.
     */
    public void populateGrid() {
        ExpandableHeightGridView gridview = (ExpandableHeightGridView) rootView.findViewById(R.id.TVGridView);
        gridview.setExpanded(true);
        // Dropping the cached cell makes the new adapter create and request a new native ad.
        nativeAdView = null;
        gridview.setAdapter(new VT2ChannelAdapter(getActivity(), R.layout.list_tv, channels));
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The chosen id and the full array, including the marker, go to
                // MainActivity.playChannel.
                String channelName = channels[position];
                ((MainActivity)getActivity()).playChannel(channelName, channels);
            }
        });

    }

    /**
     * Runs only after the native ad fails; if it fails too, adContainer is shown and the Facebook
     * banner is requested.
     */
    public void loadSecondAd() {
        AdRequest request = new AdRequest.Builder()
                .addTestDevice("53475E4337E87A422147730D739BBDAB")
                .build();

        secondAdView.loadAd(request);

        secondAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                secondAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                secondAdView.setVisibility(View.GONE);
                adContainer.setVisibility(View.VISIBLE);
                showFacebookBanner();
            }
        });
    }

    /**
     * Requests the top AdMob express ad; the view stays GONE unless it loads, and its failure
     * starts no further fallback.
     */
    public void loadFirstAd() {
        AdRequest request = new AdRequest.Builder()
                .addTestDevice("53475E4337E87A422147730D739BBDAB")
                .build();

        firstAdView.loadAd(request);

        firstAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                firstAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                firstAdView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds a new banner, 90 high on layouts flagged is_tablet and 50 otherwise, and listens on
     * this fragment so that onError can match it by identity.
     */
    public void showFacebookBanner() {
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        // The previous banner is destroyed before the field points to the new one.
        if (facebookBanner != null) facebookBanner.destroy();
        facebookBanner = new AdView(getActivity(), getString(R.string.face_banner_ad_unit_id), isTablet ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
        adContainer.addView(facebookBanner);
        facebookBanner.setAdListener(VT2Fragment.this);

        facebookBanner.loadAd();
    }

    /**
     * Releases the banner and clears the field, so later callbacks no longer match it in onError.
     */
    @Override
    public void onDestroy() {
        if (facebookBanner != null) {
            facebookBanner.destroy();
            facebookBanner = null;
        }

        super.onDestroy();
    }

    /**
     * Falls back to StartApp only when the failing ad is the current banner; errors from a
     * replaced banner are ignored.
     */
    @Override
    public void onError(Ad ad, AdError adError) {

        if (ad == facebookBanner) {
            //startApp will be showed instead of facebook
            adContainer.setVisibility(View.GONE);
            startAppBanner.showBanner();
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (ad == facebookBanner) {

        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        // no-op.
    }

    /**
     * Creates the marker cell and its native ad request: outer layout, inner item, a "113.png"
     * placeholder logo, then loadAd. Success binds the ad into nativeAdItem; error moves on to the
     * second AdMob ad.
     */
    public void loadNativeAd(){
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        // Kept in the field at once, so repeated getView calls for the marker slot reuse this view
        // while the ad is still loading.
        nativeAdView = inflater.inflate(R.layout.list_tv_face_ads, null);

        nativeAdContainer = (LinearLayout) nativeAdView.findViewById(R.id.native_ad_container);

        nativeAdItem = (LinearLayout) inflater.inflate(R.layout.list_tv_face_ads_item, nativeAdContainer, false);

        nativeAdContainer.addView(nativeAdItem);

        // Create a native ad request
        nativeAd = new NativeAd(getActivity(), getActivity().getString(R.string.face_na_ad_unit_id));

        final ImageView im = (ImageView) nativeAdItem.findViewById(R.id.imageC);
        String imUrl = getActivity().getString(R.string.url_images) + "113.png";

        //load channel logo image
        Picasso.with(getActivity()).load(imUrl).into(im);

        // nativeAd is reassigned on each call; the identity check in onAdLoaded discards results
        // from an older request.
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                // Ad error callback
                nativeAdReady = false;
                // Both flags are reset before the fallback chain continues.
                nativeAdEnabled = false;
                showSecondAdIfNeeded();

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ad loaded callback
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }
                // Removes any earlier view registration before the ad is bound to nativeAdItem.
                nativeAd.unregisterView();

                // The cover image replaces the placeholder logo loaded above.
                bindNativeAd(nativeAd, nativeAdItem, getActivity());
                nativeAdReady = true;
                nativeAdEnabled = true;

                // Setting a touch listener on the ad to see which of the ad
                // components were clicked.
                nativeAd.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only ACTION_DOWN produces a log line, and returning false lets the ad
                        // SDK still handle the touch.
                        if (event.getAction() != MotionEvent.ACTION_DOWN) {
                            return false;
                        }
                        String message = "";
                        switch (v.getId()) {
                            case R.id.native_ad_call_to_action:
                                message = "Call to action button clicked";
                                break;
                            case R.id.native_ad_media:
                                message = "Main image clicked";
                                break;
                            default:
                                message = "Other ad component clicked";
                        }

                        Log.d("", message);
                        return false;
                    }
                });
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }
        });

        // Request an ad
        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
    }

    /**
     * Populates imageC, native_ad_choice, native_ad_title and native_ad_call_to_action from the
     * ad. A tap on the AdChoices icon opens its link with ACTION_VIEW. The ad registers the view
     * only after everything else is set.
     */
    public static void bindNativeAd(NativeAd nativeAd, View nativeAdView, final Context context) {
        // Set the Text.
        ImageView im = (ImageView) nativeAdView.findViewById(R.id.imageC);
        ImageView logo = (ImageView) nativeAdView.findViewById(R.id.native_ad_choice);
        TextView title = (TextView) nativeAdView.findViewById(R.id.native_ad_title);
        TextView callToAction = (TextView) nativeAdView.findViewById(R.id.native_ad_call_to_action);

        // The ad title is upper-cased before display, for example "News" becomes "NEWS".
        title.setText(nativeAd.getAdTitle().toUpperCase());
        callToAction.setText(nativeAd.getAdCallToAction());

        Picasso.with(context).load(nativeAd.getAdCoverImage().getUrl()).into(im);
        Picasso.with(context).load(nativeAd.getAdChoicesIcon().getUrl()).into(logo);
        im.setScaleType(ImageView.ScaleType.FIT_XY);

        final String url = nativeAd.getAdChoicesLinkUrl();

        logo.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        context.startActivity(intent);
                                    }
                                }
        );

        // Registered last, so the ad is attached to the view only once its content is complete.
        nativeAd.registerViewForInteraction(nativeAdView);
    }

    /**
     * Inner class, so getView uses the fragment's current channels and nativeAdView fields.
     */
    public class VT2ChannelAdapter extends ArrayAdapter {

        public VT2ChannelAdapter(Context context, int resource, String[] channels) {
            super(context, resource, channels);
        }

        /**
         * Inflates a new view on every call instead of reusing convertView; the marker slot always
         * returns the one shared nativeAdView.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = null;
            if (channels[position].equals("113")) {
                // The native ad request starts the first time the marker cell is drawn after
                // populateGrid.
                if (nativeAdView == null){
                    loadNativeAd();
                }
                v = nativeAdView;
            } else {

                // Ordinary ids get a logo cell whose image URL is url_images + id + ".png", for
                // example "12" maps to ".../12.png".
                v = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.list_tv, null);
                ImageView im = (ImageView) v.findViewById(R.id.imageC);
                String imUrl = getActivity().getString(R.string.url_images) + channels[position] + ".png";
                //load channel logo image
                Picasso.with(getActivity()).load(imUrl).into(im);
            }
            return v;
        }
    }
}
