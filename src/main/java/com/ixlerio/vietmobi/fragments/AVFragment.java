/*
 * Shows a grid of channel thumbnails built from a pipe-separated list, and runs a chain of ad
 * fallbacks around it. The list comes from the avg.php endpoint or from the copy MainActivity
 * caches. Both paths call parseChannels, which splices a "113" marker into the list, and then call
 * populateChannelGrid on the looper. TvGridAdapter renders the marker as a Facebook native ad cell
 * and every other entry as an image named after it. A failed native ad leads to the second
 * NativeExpressAdView, whose failure leads to a Facebook banner in adContainer, whose failure
 * shows the StartApp banner.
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
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.Ad;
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

public class AVFragment extends Fragment implements com.facebook.ads.AdListener {
    /**
     * Passed with 19 to HashUtil.hashChars to build the User-Agent header sent with the channel
     * request.
     */
    private static char[] userAgentKey = { 'K', 'E', 'Y', '-', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '-', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0' };

    View rootView;
    ProgressBar progressBar;

    String currentData;

    /**
     * Parsed channel ids plus the ad marker; starts empty and keeps its previous array if
     * parseChannels throws.
     */
    String[] channels = new String[0];

    /**
     * Two AdMob native express slots. The first is requested a second after the grid appears; the
     * second is requested only after the Facebook native ad fails.
     */
    NativeExpressAdView firstAdView;
    NativeExpressAdView secondAdView;

    /**
     * Holds the Facebook banner; stays hidden until the second native express ad fails.
     */
    RelativeLayout adContainer;
    Banner startAppBanner;

    /**
     * Current Facebook banner. showFaceBannerAd replaces it and onDestroy destroys it.
     */
    private AdView faceBannerAd;
    Boolean nativeAdLoaded = false;
    Boolean nativeAdVisible = true;
    /**
     * Facebook native ad state. faceNativeAdView is the single cell reused for the marker entry,
     * and it is reset to null whenever a new adapter is set, so the next getView for the marker
     * builds a fresh ad.
     */
    private NativeAd nativeAd;
    private View faceNativeAdView;
    private LinearLayout nativeAdContainer;
    private LinearLayout nativeAdItem = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        // Every ad slot starts hidden; each one is shown only by its own load callback or by a
        // failure further up the chain.
        rootView = inflater.inflate(R.layout.fragment_tv, container, false);

        firstAdView = (NativeExpressAdView) rootView.findViewById(R.id.adView1);
        secondAdView = (NativeExpressAdView) rootView.findViewById(R.id.adView2);

        firstAdView.setVisibility(View.GONE);
        secondAdView.setVisibility(View.GONE);

        adContainer = (RelativeLayout) rootView.findViewById(R.id.adViewContainer);
        adContainer.setVisibility(View.GONE);

        startAppBanner = (Banner) rootView.findViewById(R.id.startAppBanner);
        startAppBanner.hideBanner();

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

        MainActivity mainActivity = (MainActivity) getActivity();
        // MainActivity keeps the raw response, so a recreated fragment reuses it instead of
        // repeating the request.
        if (mainActivity.getChannelAV() == null) {

            AsyncHttpClient client = new AsyncHttpClient();
            client.setUserAgent(HashUtil.hashChars(userAgentKey, 19));
            // The endpoint name is appended to the API base URL read from resources.
            client.get(getActivity().getString(R.string.url_api) + "avg.php",
                new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                        // Hides the spinner and reports the failure; channels stays empty and no
                        // grid is built.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(rootView.getContext(), R.string.channels_failed, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                        // The response can arrive after the fragment has left its activity;
                        // returning here skips both caching and grid building.
                        if (getActivity() == null) return;
                        currentData = responseBody;
                        ((MainActivity) getActivity()).setChannelAV(currentData);
                        parseChannels(currentData);

                        // A zero delay still defers the grid build to a later message on this
                        // thread's looper. The first ad is then requested one second after the
                        // grid is filled, and only if showFirstAdIfFree allows it.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                populateChannelGrid();
                                progressBar.setVisibility(View.GONE);
                                Handler innerHandler = new Handler();
                                innerHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showFirstAdIfFree();
                                    }
                                }, 1000);
                            }
                        }, 0);
                    }
                });
        }
        else {
            // Cached path: the same parse, grid and delayed-ad steps as the download path, without
            // a network call.
            currentData = ((MainActivity) getActivity()).getChannelAV();
            parseChannels(currentData);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    populateChannelGrid();
                    progressBar.setVisibility(View.GONE);
                    Handler innerHandler = new Handler();
                    innerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showFirstAdIfFree();
                        }
                    }, 1000);
                }
            }, 0);
        }

        return rootView;
    }

    /**
     * Requests the first native express ad only while an activity is attached and its
     * getSAdCount() is zero or below; otherwise it does nothing.
     */
    public void showFirstAdIfFree() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null && mainActivity.getSAdCount() <= 0) {
            loadFirstAd();
        }
    }

    /**
     * Same gate as showFirstAdIfFree, reached as the fallback when the Facebook native ad fails.
     */
    public void showSecondAdIfFree() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null && mainActivity.getSAdCount() <= 0) {
            loadSecondAd();
        }
    }

    /**
     * Splits rawData on '|' and inserts the marker "113" at a random index, so channels ends up
     * one longer than the token count. Any exception, such as one from a null rawData, is
     * swallowed and channels keeps its previous array.
     */
    public void parseChannels(String rawData) {
        try {
            StringTokenizer st = new StringTokenizer(rawData,"|");
            int count = st.countTokens();

            // Random slot that holds the native ad marker "113"
            Random r = new Random();
            // The index is 2 to 7, capped at the token count, so it always lands inside the array
            // and every token is taken exactly once. Example: 5 tokens with nextInt returning 1
            // give index 3, so channels is t0, t1, t2, "113", t3, t4. With 1 token the cap gives
            // index 1, and with no tokens the array holds only the marker.
            int sAdIndex = Math.min(r.nextInt(6) + 2, count);

            channels = new String[count + 1];

            for (int i = 0; i <= count; i++) {
                if (i==sAdIndex) {
                    channels[i] = "113";
                }
                else {
                    channels[i] = st.nextToken();
                }
            }
        }
        catch(Exception e) {
        }
    }

    /**
     * Clears faceNativeAdView before setting the new adapter, so the marker cell loads a fresh
     * native ad. A click passes the tapped entry and the whole array, marker included, to
     * MainActivity.playChannel.
     */
    public void populateChannelGrid() {
        ExpandableHeightGridView gv = (ExpandableHeightGridView) rootView.findViewById(R.id.TVGridView);
        gv.setExpanded(true);
        faceNativeAdView = null;
        gv.setAdapter(new TvGridAdapter(getActivity(),R.layout.list_tv, channels));
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String channel = channels[position];
                ((MainActivity) getActivity()).playChannel(channel, channels);
            }
        });
    }

    /**
     * Builds a new row on every getView call and does not reuse convertView. The layout id given
     * to ArrayAdapter is not used by this getView.
     */
    public class TvGridAdapter extends ArrayAdapter {
        public TvGridAdapter(Context context, int textViewResourceId,
                                 String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View theView;
            if (channels[position].equals("113")) {
                // The first request for the marker position builds the native ad cell and starts
                // loading the ad; later requests return the same view.
                if (faceNativeAdView == null) loadNativeAd();
                theView = faceNativeAdView;
            }
            else {
                theView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.list_tv, null);
                ImageView imageC = (ImageView) theView.findViewById(R.id.imageC);
                // The thumbnail URL is the image base URL plus the entry plus ".png". Picasso
                // loads it asynchronously into the row.
                String picUrl = getActivity().getString(R.string.url_images) + channels[position] + ".png";
                Picasso.with(getActivity()).load(picUrl).into(imageC);
            }

            return theView;
        }
    }

    /**
     * Requests the second native express ad. On failure it hides that slot, reveals adContainer
     * and moves on to the Facebook banner.
     */
    public void loadSecondAd() {
        AdRequest adRequest = new AdRequest.Builder()
            .addTestDevice("53475E4337E87A422147730D739BBDAB")
            .build();

        secondAdView.loadAd(adRequest);
        secondAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                secondAdView.setVisibility(View.GONE);
                adContainer.setVisibility(View.VISIBLE);
                showFaceBannerAd();
            }

            @Override
            public void onAdLoaded() {
                secondAdView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Requests the first native express ad. The slot becomes visible only if the ad loads; on
     * failure it stays hidden and no fallback follows.
     */
    public void loadFirstAd() {
        AdRequest adRequest = new AdRequest.Builder()
            .addTestDevice("53475E4337E87A422147730D739BBDAB")
            .build();

        firstAdView.loadAd(adRequest);
        firstAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                firstAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                firstAdView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Destroys any earlier banner before creating a new one, using the 90-height size on tablets
     * and the 50-height size otherwise. This fragment is the banner's listener, so onError below
     * handles its failure.
     */
    public void showFaceBannerAd() {
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);

        if (faceBannerAd != null) faceBannerAd.destroy();
        faceBannerAd = new AdView(getActivity(), getString(R.string.face_banner_ad_unit_id), isTablet ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
        adContainer.addView(faceBannerAd);
        faceBannerAd.setAdListener(this);
        faceBannerAd.loadAd();
    }

    /**
     * Releases the Facebook banner with the fragment. Nulling the field keeps a later
     * showFaceBannerAd from destroying it a second time.
     */
    @Override
    public void onDestroy() {
        if (faceBannerAd != null) {
            faceBannerAd.destroy();
            faceBannerAd = null;
        }
        super.onDestroy();
    }

    @Override
    public void onError(Ad ad, AdError error) {
        // Last step of the fallback chain: when the Facebook banner fails, its container is hidden
        // and the StartApp banner is shown. The identity check ignores callbacks from any other
        // ad.
        if (ad == faceBannerAd) {
            adContainer.setVisibility(View.GONE);
            startAppBanner.showBanner();
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (ad == faceBannerAd) {

        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        // No op.
    }

    /**
     * Builds the marker cell: an outer layout with one item view that shows the placeholder image
     * "113.png". It then starts the Facebook native ad that fills the item when it loads.
     */
    public void loadNativeAd() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        faceNativeAdView = inflater.inflate(R.layout.list_tv_face_ads, null);

        nativeAdContainer = (LinearLayout) faceNativeAdView.findViewById(R.id.native_ad_container);

        nativeAdItem = (LinearLayout) inflater.inflate(R.layout.list_tv_face_ads_item, nativeAdContainer,
            false);
        nativeAdContainer.addView(nativeAdItem);

        // Replaces any earlier ad in nativeAd; onAdLoaded below acts only on callbacks from this
        // current object.
        nativeAd = new NativeAd(getActivity(), getActivity().getString(R.string.face_na_ad_unit_id));

        ImageView imageC = (ImageView) nativeAdItem.findViewById(R.id.imageC);
        String picUrl = getActivity().getString(R.string.url_images) + "113.png";
        Picasso.with(getActivity()).load(picUrl).into(imageC);

        nativeAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                // On failure the marker cell keeps its placeholder image, and the second native
                // express ad is tried.
                nativeAdLoaded = false;
                nativeAdVisible = false;
                showSecondAdIfFree();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (nativeAd == null || nativeAd != ad) {
                    // Ignore callbacks for an ad other than the current one
                    return;
                }
                // Clears any earlier registration before bindNativeAdViews registers the item
                // again.
                nativeAd.unregisterView();

                bindNativeAdViews(nativeAd, nativeAdItem, getActivity());
                nativeAdLoaded = true;
                nativeAdVisible = true;

                // Log touches on the ad's components
                nativeAd.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                            switch (view.getId()){
                                case R.id.native_ad_media:
                                    Log.d("", "Main image clicked");
                                    break;
                                case R.id.native_ad_call_to_action:
                                    Log.d("", "Call to action button clicked");
                                    break;
                                default:
                                    Log.d("", "Other ad component clicked");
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
                // No op.
            }
        });

        // MediaCacheFlag.ALL asks the SDK to cache all of the ad's media as part of loading it.
        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
    }

    /**
     * Fills adView with the upper-cased title, the call-to-action text, the cover image and the
     * AdChoices icon. The cover image replaces the placeholder in the same imageC view. Tapping
     * the icon opens the AdChoices link through an ACTION_VIEW intent, and registering adView lets
     * the ad handle taps on it.
     */
    public static void bindNativeAdViews(NativeAd ad, View adView, Context context) {
        ImageView nativeAdMedia = (ImageView) adView.findViewById(R.id.imageC);
        ImageView nativeAdChoicesIcon = (ImageView) adView.findViewById(R.id.native_ad_choice);
        TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
        TextView nativeAdCallToAction = (TextView) adView.findViewById(R.id.native_ad_call_to_action);

        nativeAdTitle.setText(ad.getAdTitle().toUpperCase());
        nativeAdCallToAction.setText(ad.getAdCallToAction());

        Picasso.with(context).load(ad.getAdCoverImage().getUrl()).into(nativeAdMedia);
        Picasso.with(context).load(ad.getAdChoicesIcon().getUrl()).into(nativeAdChoicesIcon);
        nativeAdMedia.setScaleType(ImageView.ScaleType.FIT_XY);

        final String clickUrl = ad.getAdChoicesLinkUrl();
        nativeAdChoicesIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                context.startActivity(intent);
            }
        });

        ad.registerViewForInteraction(adView);
    }
}
