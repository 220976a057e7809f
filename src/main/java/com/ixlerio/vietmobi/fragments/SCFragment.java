/*
 * Shows a grid of channel thumbnails built from a pipe-separated channel list, and places ads
 * around it. The list is fetched once over HTTP and cached on MainActivity, so later views parse
 * the cached copy instead. parseChannels inserts the marker "113" at a random slot, and
 * ChannelAdapter renders that slot as a Facebook native ad instead of a channel image. The top
 * Google ad is requested a second after the grid appears; when the native ad fails, the bottom
 * Google ad is tried, then a Facebook banner, then the StartApp banner. Google ad requests go out
 * only while MainActivity.getSAdCount() is zero or less.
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

public class SCFragment extends Fragment implements com.facebook.ads.AdListener {

    View rootView;
    ProgressBar progressBar;
    /**
     * Starts as an empty array so the adapter and the click handler have an array to index before
     * any list is parsed.
     */
    String[] channels = new String[0];
    String channelData;
    NativeExpressAdView topAdView;
    NativeExpressAdView bottomAdView;
    /**
     * Passed with 19 to HashUtil.hashChars to build the User-Agent header for the channel request.
     */
    private static char[] userAgentKey = {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L',
            'D', 'E', 'R', '-', 'K', 'E', 'Y', '-', '0', '0', '0', '0', '-', 'R', 'E',
            'P', 'L', 'A', 'C', 'E', 'M', 'E'};
    RelativeLayout adContainer;
    Banner startAppBanner;

    private AdView facebookBanner;

    private NativeAd nativeAd;
    private LinearLayout nativeAdContainer;

    /**
     * Set by the native ad listener: both flags become false after a load error and true after a
     * successful load.
     */
    Boolean nativeAdLoaded = false;
    Boolean nativeAdReady = true;
    /**
     * The single native ad row view; getView builds it lazily, and showChannelGrid resets it to
     * null so a new grid builds a fresh ad.
     */
    private View nativeAdRoot;

    /**
     * Layout inside nativeAdRoot that bindNativeAd fills with the ad's title, call to action and
     * images.
     */
    private LinearLayout nativeAdItem = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_tv, container, false);

        // Every ad view starts hidden and is revealed only by its own load result or by the
        // fallback chain.
        topAdView = (NativeExpressAdView) rootView.findViewById(R.id.adView1);
        bottomAdView = (NativeExpressAdView) rootView.findViewById(R.id.adView2);
        topAdView.setVisibility(View.GONE);
        bottomAdView.setVisibility(View.GONE);

        adContainer = (RelativeLayout) rootView.findViewById(R.id.adViewContainer);
        adContainer.setVisibility(View.GONE);

        startAppBanner = (Banner) rootView.findViewById(R.id.startAppBanner);
        startAppBanner.hideBanner();

        progressBar = (ProgressBar)rootView.findViewById(R.id.progress);

        // A null cache means the list has not been fetched yet in this activity; otherwise the
        // stored text is reused without a network call.
        if(((MainActivity) getActivity()).getChannelSC() == null) {

            AsyncHttpClient client = new AsyncHttpClient();
            client.setUserAgent(HashUtil.hashChars(userAgentKey, 19));
            client.get(getActivity().getString(R.string.url_api)+"sctv.php", new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int i, Header[] headers, String s) {
                    // The response can arrive after the fragment is detached; getActivity() is
                    // then null and the casts below would fail, so the result is dropped.
                    if (getActivity() == null) return;
                    channelData = s;
                    ((MainActivity) getActivity()).setChannelSC(channelData);
                    parseChannels(channelData);

                    // A delay of 0 still posts to the end of the main thread queue, so the grid is
                    // built after this callback returns; the top ad follows one second later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showChannelGrid();
                            progressBar.setVisibility(View.GONE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadTopAdIfAllowed();
                                }
                            }, 1000);
                        }
                    }, 0);
                }

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    // On failure no grid is built; the user only sees a toast.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(rootView.getContext(), R.string.channels_failed, Toast.LENGTH_SHORT).show();
                }
            });


        } else {
            channelData = ((MainActivity) getActivity()).getChannelSC();
            parseChannels(channelData);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showChannelGrid();
                    progressBar.setVisibility(View.GONE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadTopAdIfAllowed();
                        }
                    }, 1000);
                }
            }, 0);
        }

        return rootView;
    }

    public void loadTopAdIfAllowed() {
        // getActivity() is checked because this runs from delayed runnables and ad callbacks that
        // may fire after the fragment is detached.
        if(getActivity() != null && ((MainActivity) getActivity()).getSAdCount() <= 0) {
            loadTopAd();
        }
    }

    public void loadBottomAdIfAllowed() {
        if(getActivity() != null && ((MainActivity) getActivity()).getSAdCount() <= 0) {
            loadBottomAd();
        }
    }

    /**
     * Builds channels with one more slot than there are tokens. The ad slot is nextInt(6)+2, so 2
     * to 7, clamped to the token count. For "a|b|c" with a random draw of 5, ad = min(7,3) = 3 and
     * channels = [a, b, c, 113]; for an empty string, ct = 0 and channels = [113]. Each non-ad
     * slot takes the next token, so exactly ct tokens are consumed. If anything throws, channels
     * keeps its previous contents.
     */
    public void parseChannels(String cs) {
        try {
            StringTokenizer st = new StringTokenizer(cs, "|");
            int ct = st.countTokens();
            Random random = new Random();
            // Slot at which the native ad placeholder "113" is inserted
            int ad = Math.min(random.nextInt(6) + 2, ct);
            channels = new String[ct + 1];
            for (int i = 0; i <= ct; i++) {
                if(i == ad) {
                    channels[i] = "113";
                } else {
                    channels[i] = st.nextToken();
                }
            }
        } catch (Exception e) {}
    }

    public void showChannelGrid() {
        ExpandableHeightGridView gridView = (ExpandableHeightGridView) rootView.findViewById(R.id.TVGridView);
        gridView.setExpanded(true);
        // Clearing nativeAdRoot makes the adapter build and request a new native ad for this grid.
        nativeAdRoot = null;
        gridView.setAdapter(new ChannelAdapter(getActivity(),R.layout.list_tv,channels));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The whole array, including the "113" slot, goes to playChannel together with the
                // tapped value.
                String value = channels[position];

                ((MainActivity)getActivity()).playChannel(value,channels);
            }
        });
    }

    /**
     * Only a failure continues the chain: the Google view is hidden and the container is shown so
     * the Facebook banner has a visible place to load.
     */
    public void loadBottomAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("53475E4337E87A422147730D739BBDAB")
                .build();
        bottomAdView.loadAd(adRequest);
        bottomAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorcode) {
                bottomAdView.setVisibility(View.GONE);
                adContainer.setVisibility(View.VISIBLE);
                loadFacebookBanner();
            }

            @Override
            public void onAdLoaded() {
                bottomAdView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The top slot has no fallback; on failure it just stays hidden.
     */
    public void loadTopAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("53475E4337E87A422147730D739BBDAB")
                .build();
        topAdView.loadAd(adRequest);
        topAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorcode) {
                topAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                topAdView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void loadFacebookBanner() {
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        // Any earlier banner is destroyed before a new one replaces it, because each failed bottom
        // ad creates a fresh AdView.
        if (facebookBanner != null) facebookBanner.destroy();
        // The banner height follows the is_tablet resource: 90 on tablets, 50 otherwise.
        facebookBanner = new AdView(getActivity(), getString(R.string.face_banner_ad_unit_id), isTablet ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
        adContainer.addView(facebookBanner);
        // This fragment's onError receives the banner's result and switches to StartApp on
        // failure.
        facebookBanner.setAdListener(this);
        facebookBanner.loadAd();
    }

    @Override
    public void onDestroy() {
        // Releases the banner together with the fragment.
        if (facebookBanner != null) {
            facebookBanner.destroy();
            facebookBanner = null;
        }
        super.onDestroy();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // The identity check limits the fallback to the current banner, so errors from a replaced
        // banner are ignored.
        if(ad == facebookBanner) {
            adContainer.setVisibility(View.GONE);
            startAppBanner.showBanner();
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if(ad == facebookBanner) {
        }
    }

    @Override
    public void onAdClicked(Ad ad) {

    }


    /**
     * Renders each entry of the fragment's channels array. The "113" marker becomes the shared
     * native ad view, and every other id becomes a freshly inflated row whose image loads from
     * url_images plus the id plus ".png".
     */
    public class ChannelAdapter extends ArrayAdapter {
        public ChannelAdapter(Context context, int layoutResourceId, String[] items) {
            super(context, layoutResourceId, items);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            if(channels[position].equals("113")) {
                // The ad view is built once per grid, and the same view is returned each time the
                // row is redrawn.
                if (nativeAdRoot == null) {
                    loadNativeAd();
                }
                row = nativeAdRoot;
            } else {
                row = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.list_tv, null);
                ImageView imageView = (ImageView) row.findViewById(R.id.imageC);
                String url = getActivity().getString(R.string.url_images)+channels[position]+".png";
                Picasso.with(getActivity()).load(url).into(imageView);
            }
            return row;
        }
    }

    /**
     * Builds the native ad row and starts the request. The row first shows the "113.png" image,
     * which bindNativeAd replaces with the ad's cover image once the ad arrives.
     */
    public void loadNativeAd() {
        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        nativeAdRoot = vi.inflate(R.layout.list_tv_face_ads, null);

        nativeAdContainer = (LinearLayout) nativeAdRoot.findViewById(R.id.native_ad_container);

        nativeAdItem = (LinearLayout) vi.inflate(R.layout.list_tv_face_ads_item, nativeAdContainer, false);
        nativeAdContainer.addView(nativeAdItem);

        nativeAd = new NativeAd(getActivity(), getActivity().getString(R.string.face_na_ad_unit_id));

        ImageView imageView = (ImageView) nativeAdItem.findViewById(R.id.imageC);
        String url = getActivity().getString(R.string.url_images)+"113.png";
        Picasso.with(getActivity()).load(url).into(imageView);

        nativeAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // A failed native ad moves the chain on to the bottom Google ad.
                nativeAdLoaded = false;
                nativeAdReady = false;
                loadBottomAdIfAllowed();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ignores a callback for an ad that is no longer the current nativeAd, such as one
                // replaced by a later loadNativeAd call.
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }

                // Clears any earlier view registration before bindNativeAd registers nativeAdItem
                // again.
                nativeAd.unregisterView();
                bindNativeAd(nativeAd, nativeAdItem, getActivity());
                nativeAdLoaded = true;
                nativeAdReady = true;

                nativeAd.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            switch (view.getId()) {
                                case R.id.native_ad_media:
                                    Log.d("", "Main image clicked");
                                    break;
                                case R.id.native_ad_call_to_action:
                                    Log.d("", "Call to action button clicked");
                                    break;
                                default:
                                    // Other parts of the layout
                                    Log.d("", "Other ad component clicked");
                                    break;
                            }
                        }
                        // Returning false lets the touch continue to the ad's own click handling;
                        // this listener only logs.
                        return false;
                    }
                });
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

        });
        // Request an ad
        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);

    }

    /**
     * Fills the item view from the loaded ad: the upper-cased title, the call-to-action text, the
     * cover image stretched to fit the imageC view, and the AdChoices icon, which opens the ad's
     * AdChoices link in a viewing activity when tapped. Registering the item last hands its clicks
     * to the ad.
     */
    public static void bindNativeAd(NativeAd nativeAd, View nativeAdItem, final Context context) {

        // Look up the ad views
        ImageView logo = (ImageView) nativeAdItem.findViewById(R.id.imageC);
        ImageView choice = (ImageView) nativeAdItem.findViewById(R.id.native_ad_choice);

        TextView nativeAdText = (TextView) nativeAdItem.findViewById(R.id.native_ad_title);
        TextView nativeAdInstall = (TextView) nativeAdItem.findViewById(R.id.native_ad_call_to_action);

        nativeAdText.setText(nativeAd.getAdTitle().toUpperCase());
        nativeAdInstall.setText(nativeAd.getAdCallToAction());

        Picasso.with(context).load(nativeAd.getAdCoverImage().getUrl()).into(logo);
        Picasso.with(context).load(nativeAd.getAdChoicesIcon().getUrl()).into(choice);

        logo.setScaleType(ImageView.ScaleType.FIT_XY);

        // Setup the "Choice" and open the link
        final String url = nativeAd.getAdChoicesLinkUrl();
        choice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            }
        });

        // Register the ad view for interaction
        nativeAd.registerViewForInteraction(nativeAdItem);
    }

}
