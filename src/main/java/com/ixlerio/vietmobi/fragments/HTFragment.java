/*
 * Shows a grid of channel logos fetched from the htvc.php endpoint, and keeps the raw
 * pipe-separated list in MainActivity so a recreated view skips the request. onCreateView fetches
 * or reuses that list, parseChannels splits it and inserts the marker "113" at a random slot, and
 * populateGrid binds ChannelAdapter. The adapter renders the marker slot as a Facebook native ad
 * and every other slot as a logo loaded with Picasso. One second after the grid appears, a top
 * native express ad is requested if MainActivity's getSAdCount() is at most zero. If the native ad
 * fails, the bottom ad is tried, then a Facebook banner, then a StartApp banner, each step started
 * from the failure callback of the step before.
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

import com.facebook.ads.AdView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.NativeAd;
import com.ixlerio.vietmobi.ExpandableHeightGridView;
import com.ixlerio.vietmobi.MainActivity;
import com.ixlerio.vietmobi.R;
import com.ixlerio.vietmobi.data.HashUtil;
import com.google.android.gms.ads.AdListener;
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
 * Also acts as the Facebook AdListener for the banner built in showFacebookBanner, so onError,
 * onAdLoaded and onAdClicked below receive that banner's callbacks.
 */
public class HTFragment extends Fragment implements com.facebook.ads.AdListener {

    /**
     * Passed with the count 19 to HashUtil.hashChars, and the result becomes the User-Agent of the
     * channel list request; static, so every instance shares it.
     */
    private static char [] keyChars = { 'P','L','A','C','E','H','O','L',
            'D', 'E', 'R', '-', 'K', 'E', 'Y', '-', '0','0','0',
            '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'
    };

    View rootView;
    ProgressBar progressBar;
    String channelList;
    /**
     * Starts empty so the array is never null before parsing; after parseChannels it holds one
     * entry per token plus the "113" marker.
     */
    String[] channels = new String[0];

    Boolean nativeAdLoaded = false;
    Boolean nativeAdActive = true;

    /**
     * The top and bottom native express slots start hidden and are shown only from their own
     * onAdLoaded callbacks.
     */
    NativeExpressAdView topAdView;
    NativeExpressAdView bottomAdView;

    /**
     * Holds the Facebook banner; it is made visible only when the bottom ad fails.
     */
    RelativeLayout adViewContainer;

    Banner startAppBanner;

    /**
     * At most one banner is kept here; the previous one is destroyed before a new one is built,
     * and the field is cleared in onDestroy.
     */
    private AdView facebookBannerAd;

    public HTFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_tv, container, false);

        // init top ads
        topAdView = (NativeExpressAdView) rootView.findViewById(R.id.adView1);
        bottomAdView = (NativeExpressAdView) rootView.findViewById(R.id.adView2);

        topAdView.setVisibility(View.GONE);
        bottomAdView.setVisibility(View.GONE);

        // old banner view
        adViewContainer = (RelativeLayout) rootView.findViewById(R.id.adViewContainer);
        adViewContainer.setVisibility(View.GONE);

        // new banner view
        startAppBanner = (Banner) rootView.findViewById(R.id.startAppBanner);
        // StartApp is the last fallback, so it stays hidden until the Facebook banner reports an
        // error.
        startAppBanner.hideBanner();

        // init progress bar
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

        // check channel data first
        if (((MainActivity)getActivity()).getChannelHT() == null) {
            // A null cached list means no earlier view fetched it, so the list is requested over
            // HTTP; otherwise the cached copy is used and no request is made.
            AsyncHttpClient client = new AsyncHttpClient();

            client.setUserAgent(HashUtil.hashChars(keyChars, 19));

            // The body is read as text and split on "|" by parseChannels, for example "1|5|9"
            // gives three channel ids.
            client.get(getActivity().getString(R.string.url_api) + "htvc.php", new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {
                    // The response can arrive after the fragment has left its activity; the
                    // callback then returns early, so nothing is cached and the grid is not built.
                    if (getActivity() == null) return;
                    // xu ly thong tin tai day

                    channelList = res;

                    // store channel into memory first

                    ((MainActivity)getActivity()).setChannelHT(channelList);
                    // The raw string is cached before parsing, so the next view gets the same ids
                    // but a newly chosen ad slot.
                    parseChannels(channelList);

                    // populate data
                    // need delay

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Runs from a posted runnable, so the grid is filled after onSuccess
                            // has returned, with channels already parsed.
                            populateGrid();
                            progressBar.setVisibility(View.GONE);

                            // The top ad is requested 1000 ms after the grid is shown, and only if
                            // refreshTopAd's count check passes.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshTopAd();
                                }
                            }, 1000);
                        }
                    }, 0);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                    // On failure no adapter is ever set, so the grid stays empty and only the
                    // toast tells the user.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(rootView.getContext(), R.string.channels_failed, Toast.LENGTH_SHORT).show();
                }

            });
        }
        else {
            // Cached path: the same parse and delayed fill as the network path, but it runs at
            // once inside onCreateView.
            channelList = ((MainActivity)getActivity()).getChannelHT();
            parseChannels(channelList);

            // populate channel grid
            // need delay

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    populateGrid();
                    progressBar.setVisibility(View.GONE);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshTopAd();
                        }
                    }, 1000);
                }
            }, 0);

        }

        return rootView;
    }

    public void refreshTopAd() {
        // The activity check covers calls that arrive after the fragment is detached; a count of 0
        // or below loads the ad, while 1 or more skips it.
        if ((getActivity() != null && ((MainActivity)getActivity()).getSAdCount() <=0 )) {
            loadTopAd();
        }
    }

    public void refreshBottomAd() {
        // Called from the native ad's onError, so the bottom slot is tried only after the in-grid
        // ad fails, and under the same count rule as the top ad.
        if ((getActivity() != null && ((MainActivity)getActivity()).getSAdCount() <=0 )) {
            loadBottomAd();
        }
    }

    /**
     * Example: "a|b|c|d|e" has 5 tokens; if nextInt(6) returns 1, adPosition is 3 and channels
     * becomes a, b, c, "113", d, e. If it returns 5, 7 is capped to 5 and the marker goes last. An
     * empty string gives adPosition 0 and channels is just "113". A null list throws inside the
     * try, the exception is swallowed, and channels keeps its previous value.
     */
    public void parseChannels(String channelList) {
        try {
            StringTokenizer st = new StringTokenizer(channelList, "|");
            int numChannels = st.countTokens();

            // get random number between 2 to 7, at most the number of channels
            Random r = new Random();
            // nextInt(6) yields 0 to 5, so the slot is 2 to 7 before the cap; the cap equals
            // numChannels, which is the last index of the enlarged array.
            int adPosition = Math.min(r.nextInt(6) + 2, numChannels);

            // increase 1 more channel for Facebook's ad
            channels = new String[numChannels + 1];

            // The loop runs numChannels + 1 times, but a token is read only on non-marker slots,
            // so exactly numChannels tokens are consumed and nextToken never runs out.
            for (int i = 0; i <= numChannels; i++) {
                if ((i) == adPosition) {
                    channels[i] = "113";
                } else {
                    channels[i] = st.nextToken();
                }
            }
        }
        catch (Exception e) { }
    }

    public void populateGrid() {

        ExpandableHeightGridView channelGrid = (ExpandableHeightGridView) rootView.findViewById(R.id.TVGridView);
        channelGrid.setExpanded(true);
        // Clearing the cached ad view makes the adapter build and request a new native ad the next
        // time it reaches the marker slot.
        nativeAdView = null;
        channelGrid.setAdapter(new ChannelAdapter(getActivity(), R.layout.list_tv, channels));

        // Positions map one to one onto channels because the adapter was built from the same
        // array; the whole array, marker included, is passed to playChannel.
        channelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedChannel = channels[i];
                ((MainActivity) getActivity()).playChannel(selectedChannel, channels);
            }
        });
    }

    public class ChannelAdapter extends ArrayAdapter {
        public ChannelAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View item;

            // The marker check uses the shared channels array, not the adapter's own copy.
            if (channels[position].equals("113")) {
                // load ads at here
                if (nativeAdView == null) {
                    // The ad view is built once per populateGrid and reused on later getView calls
                    // for that slot, so scrolling does not start a new ad request.
                    loadNativeAd();
                }
                item = nativeAdView;
            } else {
                // convertView is not reused; each call inflates a fresh item.
                LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
                item = inflater.inflate(R.layout.list_tv, null);
                // fill in any details dynamically here
                ImageView logoImage = (ImageView) item.findViewById(R.id.imageC);
                // The logo URL is url_images followed by the id and ".png", for example id "12"
                // gives url_images + "12.png".
                String tvLogo = getActivity().getString(R.string.url_images) + channels[position] + ".png";
                Picasso.with(getActivity()).load(tvLogo).into(logoImage);
            }

            return item;
        }
    }

    public void loadBottomAd() {
        // load ads
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("53475E4337E87A422147730D739BBDAB")
                .build();
        // The listener is attached after loadAd is called on the same view.
        bottomAdView.loadAd(adRequest);
        bottomAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // load fb Banner at here
                bottomAdView.setVisibility(View.GONE);
                // The container is shown before the Facebook banner is added, so the banner has a
                // visible place to load into.
                adViewContainer.setVisibility(View.VISIBLE);

                // load facebook banner
                showFacebookBanner();
            }

            @Override
            public void onAdLoaded() {
                bottomAdView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void loadTopAd() {
        // load ads
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("53475E4337E87A422147730D739BBDAB")
                .build();
        // A top ad failure only hides the slot; unlike the bottom slot it has no fallback.
        topAdView.loadAd(adRequest);
        topAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                topAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                topAdView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void showFacebookBanner() {

        // Tablets get the 90 dp tall banner and other devices the 50 dp one.
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);

        // Instantiate an AdView view
        if (facebookBannerAd != null) facebookBannerAd.destroy();
        // Any earlier banner is destroyed before the new one is created, so only the newest banner
        // can match in onError.
        facebookBannerAd = new AdView(getActivity(),
                getString(R.string.face_banner_ad_unit_id),
                isTablet ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);

        adViewContainer.addView(facebookBannerAd);

        // Routes the banner's callbacks to this fragment's own onError and onAdLoaded.
        facebookBannerAd.setAdListener(this);

        // Initiate a request to load an ad.
        facebookBannerAd.loadAd();
    }

    @Override
    public void onDestroy() {
        // Destroying the banner here releases it when the fragment goes away; the null check
        // covers fragments whose bottom ad never failed.
        if (facebookBannerAd != null) {
            facebookBannerAd.destroy();
            facebookBannerAd = null;
        }
        super.onDestroy();
    }

    /**
     * Facebook AdListener methods
     * */
    @Override
    public void onError(Ad ad, AdError error) {
        // The identity check ignores callbacks from any ad other than the current banner; on error
        // the container is hidden and the StartApp banner is shown instead.
        if (ad == facebookBannerAd) {
            // hide facebook banner and then load Start app one
            adViewContainer.setVisibility(View.GONE);
            startAppBanner.showBanner();
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (ad == facebookBannerAd) {

        }
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    /**
     * NativeAds
     * */
    private View nativeAdView;
    private NativeAd nativeAd;
    private LinearLayout nativeAdContainer;

    /**
     * Builds the ad's wrapper view, puts one item inside it showing the "113.png" placeholder,
     * then requests a Facebook native ad that replaces the placeholder when it loads.
     */
    public void loadNativeAd() {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        nativeAdView = inflater.inflate(R.layout.list_tv_face_ads, null);
        nativeAdContainer = (LinearLayout) nativeAdView
                .findViewById(R.id.native_ad_container);

        // The container is passed as parent only for layout parameters; attach is false and
        // addView attaches the item once.
        nativeAdItem = (LinearLayout) inflater.inflate(R.layout.list_tv_face_ads_item, nativeAdContainer, false);
        nativeAdContainer.addView(nativeAdItem);

        nativeAd = new NativeAd(getActivity(), getActivity().getString(R.string.face_na_ad_unit_id));
        // show the placeholder logo until the ad is loaded
        ImageView adImage = (ImageView) nativeAdItem.findViewById(R.id.imageC);
        String placeholderLogo = getActivity().getString(R.string.url_images) + "113.png";
        Picasso.with(getActivity()).load(placeholderLogo).into(adImage);
        com.facebook.ads.AdListener adListener = new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Marks the native ad as failed and moves the fallback chain on to the bottom ad
                // slot.
                nativeAdLoaded = false;
                nativeAdActive = false;

                refreshBottomAd();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ignores callbacks from a NativeAd that a later loadNativeAd has replaced;
                // unregisterView then clears any earlier registration before bindNativeAdView
                // registers nativeAdItem again.
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }
                // Render ad
                nativeAd.unregisterView();
                // Get the root layout of the ad component
                bindNativeAdView(nativeAd, nativeAdItem, getActivity());

                nativeAdLoaded = true ;
                nativeAdActive = true;

                // Set a touch listener for the main ad view
                nativeAd.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {

                        // Only ACTION_DOWN is logged, with the log line chosen by the id of the
                        // touched view.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {

                            switch (view.getId()) {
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

                        // Returning false leaves the touch unconsumed, so the ad's own click
                        // handling still runs.
                        return false;
                    }
                });
            }

            @Override
            public void onAdClicked(Ad ad) {

            }
        };

        // Set the Listener.
        nativeAd.setAdListener(adListener);
        // MediaCacheFlag.ALL asks the SDK to cache the ad's media while it loads.
        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
    }

    /**
     * Populates a {@link View} object with data from a native ad.
     *
     * @param nativeAd the object containing the ad's assets
     * @param adView   the view to be populated
     */
    public static void bindNativeAdView(NativeAd nativeAd, View adView, Context ctx) {
        // Set the main image
        ImageView nativeAdMedia = (ImageView) adView.findViewById(R.id.imageC);

        // Set the Choice icon
        ImageView nativeAdChoiceIcon = (ImageView) adView
                .findViewById(R.id.native_ad_choice);

        // Set the title
        TextView nativeAdTitle = (TextView) adView
                .findViewById(R.id.native_ad_title);

        // Set the Call to action label
        TextView nativeAdCallToAction = (TextView) adView
                .findViewById(R.id.native_ad_call_to_action);

        // Set the title and call to action, then load the images
        nativeAdTitle.setText(nativeAd.getAdTitle().toUpperCase());
        // The title is upper-cased with the default locale before it is shown.
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        // The cover image goes into the same imageC view that showed the placeholder logo,
        // replacing it.
        Picasso.with(ctx).load(nativeAd.getAdCoverImage().getUrl()).into(nativeAdMedia);
        Picasso.with(ctx).load(nativeAd.getAdChoicesIcon().getUrl()).into(nativeAdChoiceIcon);

        // FIT_XY stretches the cover to fill the view, ignoring its aspect ratio.
        nativeAdMedia.setScaleType(ImageView.ScaleType.FIT_XY);

        // Read once here and held by the click listener, so the link is the one from the ad as it
        // was bound.
        final String clickUrl = nativeAd.getAdChoicesLinkUrl();
        nativeAdChoiceIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open choice link
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                // ctx is the activity passed in by onAdLoaded, so the link opens in whatever app
                // handles the VIEW intent.
                ctx.startActivity(intent);
            }
        });

        // Register the ad view for interaction
        nativeAd.registerViewForInteraction(adView);
    }

    /**
     * Set by loadNativeAd and read by its onAdLoaded callback to know which item to bind.
     */
    private LinearLayout nativeAdItem = null;

}
