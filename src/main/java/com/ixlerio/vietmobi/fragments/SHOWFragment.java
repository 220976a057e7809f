/*
 * Lists shows in a grid from a JSON array fetched on every view creation, and opens PhimView with
 * the tapped show's id and name. The shows list is shared with ReviewSummaryAdapter, so the
 * response handler only appends to it and notifies the adapter. A second after the list arrives,
 * the bottom ad chain starts: the Google ad, then a Facebook banner if that fails, then the
 * StartApp banner if the banner fails. The chain runs only while MainActivity.getSAdCount() is
 * zero or less.
 */
package com.ixlerio.vietmobi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.ixlerio.vietmobi.ExpandableHeightGridView;
import com.ixlerio.vietmobi.MainActivity;
import com.ixlerio.vietmobi.R;
import com.ixlerio.vietmobi.PhimView;
import com.ixlerio.vietmobi.adapter.ReviewSummaryAdapter;
import com.ixlerio.vietmobi.adapter.ShowItem;
import com.ixlerio.vietmobi.data.HashUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.startapp.android.publish.banner.Banner;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SHOWFragment extends Fragment implements com.facebook.ads.AdListener {

    View rootView;
    ProgressBar progressBar;
    ArrayList<ShowItem> shows;
    ReviewSummaryAdapter showAdapter;
    ShowItem selectedShow;
    String apiUrl = null;
    /**
     * Passed with 16 to HashUtil.hashCharsWithMonth to build the User-Agent header for the shows
     * request.
     */
    private static char[] userAgentKey = {'P', 'L', 'A', 'C',
            'E', 'H', 'O', 'L', 'D', 'E', 'R', '-', 'K', 'E', 'Y', '-', '0', '0', '0', '0', '-', 'R', 'E',
            'P', 'L', 'A', 'C', 'E', 'M', 'E'};

    NativeExpressAdView topAdView;
    NativeExpressAdView bottomAdView;
    RelativeLayout adContainer;
    Banner startAppBanner;

    private AdView facebookBanner;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_show, container, false);

        // All ad views start hidden and are shown only by their own load result or by the fallback
        // chain.
        topAdView = (NativeExpressAdView) rootView.findViewById(R.id.adView1);
        bottomAdView = (NativeExpressAdView) rootView.findViewById(R.id.adView2);
        topAdView.setVisibility(View.GONE);
        bottomAdView.setVisibility(View.GONE);

        adContainer = (RelativeLayout) rootView.findViewById(R.id.adViewContainer);
        adContainer.setVisibility(View.GONE);

        startAppBanner = (Banner) rootView.findViewById(R.id.startAppBanner);
        startAppBanner.hideBanner();

        progressBar = (ProgressBar)rootView.findViewById(R.id.progress);

        shows = new ArrayList<ShowItem>();
        // The adapter keeps this same list, so later appends to shows appear after
        // notifyDataSetChanged.
        showAdapter = new ReviewSummaryAdapter(getActivity(), R.layout.list_show,shows);
        ExpandableHeightGridView gridView = (ExpandableHeightGridView) rootView.findViewById(R.id.TVGridView);
        gridView.setAdapter(showAdapter);
        gridView.setExpanded(true);
        shows.clear();

        // Set before loadShows, which reads apiUrl for its request.
        apiUrl = getString(R.string.url_api) + "all_vod_tv.php";
        loadShows();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    // The grid position maps directly to the index in shows. Any exception while
                    // reading the item or starting PhimView is caught, and the tap does nothing.
                    selectedShow = shows.get(position);

                    String idShow = selectedShow.getId();
                    String nameShow = selectedShow.getTitle();

                    // PhimView receives the show's id under the key "value" and its title under
                    // "name".
                    Bundle showArguments = new Bundle();
                    showArguments.putString("value", idShow);
                    showArguments.putString("name", nameShow);

                    Intent intent = new Intent(getActivity(), PhimView.class);
                    intent.putExtras(showArguments);
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        });
        return rootView;
    }

    /**
     * Only a successful JSON array response is handled; each element needs "id", "title" and
     * "icon" strings.
     */
    private void loadShows() {

        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(HashUtil.hashCharsWithMonth(userAgentKey,16));
        client.get(apiUrl, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Items are added in reverse order of the response
                for (int i = 0; i < response.length(); i++) {
                    try {
                        // Reads from the end, so a response [A, B, C] is shown as C, B, A. An
                        // element missing a key throws JSONException, which is logged; that
                        // element is skipped and the rest are still added.
                        JSONObject jsonObj = response.getJSONObject(response.length() - i - 1);
                        ShowItem show = new ShowItem(jsonObj.getString("id"), jsonObj.getString("title"), jsonObj.getString("icon"));
                        shows.add(show);
                        showAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // INVISIBLE hides the bar while keeping its layout space.
                progressBar.setVisibility(View.INVISIBLE);

                // The bottom ad is requested one second after the list is shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadBottomAdIfAllowed();
                    }
                }, 1000);
            }
        });
    }

    /**
     * On failure the Google view is hidden and the container is shown so the Facebook banner has a
     * visible place to load.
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

    public void loadFacebookBanner() {
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        // An earlier banner is destroyed before a new one replaces it; the height is 90 on tablets
        // and 50 otherwise.
        if (facebookBanner != null) facebookBanner.destroy();
        facebookBanner = new AdView(getActivity(), getString(R.string.face_banner_ad_unit_id), isTablet ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
        adContainer.addView(facebookBanner);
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
        // Only errors from the current banner switch to the StartApp banner.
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

    public void loadBottomAdIfAllowed() {
        // getActivity() is checked because this runs from a delayed runnable that can fire after
        // the fragment is detached.
        if(getActivity() != null && ((MainActivity) getActivity()).getSAdCount() <= 0) {
            loadBottomAd();
        }
    }
}
