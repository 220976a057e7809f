/*
 * Shows a grid of movies fetched from the app's API and opens the detail screen for the tapped
 * one, while falling back through ad providers as each fails. onCreate sets up the toolbar, hides
 * every ad slot, binds the shared movies list to the adapter and starts loadMovies. The HTTP
 * callback fills that list and, one second later, requests the bottom AdMob native ad. If that ad
 * fails, a Facebook banner is created inside adViewContainer; if the Facebook banner reports an
 * error, the StartApp banner is shown instead. Only the bottom native ad is ever requested, so the
 * top one stays hidden.
 */
package com.ixlerio.vietmobi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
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

public class Phim extends AppCompatActivity implements com.facebook.ads.AdListener {
    /**
     * Key characters handed to HashUtil to derive the User-Agent for API requests; the derived
     * string is what is sent, not this array.
     */
    private static final char[] apiKeyChars = new char[]{'K','E','Y','-','P','L','A','C','E','H','O','L','D','E','R','-','0','0','0','0','0','0','0','0','0','0','0','0','0','0'};

    ProgressBar progressBar;

    NativeExpressAdView nativeAdTop, nativeAdBottom;
    RelativeLayout adViewContainer;
    Banner startAppBanner;

    private AdView facebookAdView;

    /**
     * Set in onCreate from the url_api resource and read by loadMovies, so it must be assigned
     * before that call.
     */
    String apiUrl = null;

    /**
     * Backing list shared with movieAdapter; it is mutated in place so the adapter sees new items
     * after notifyDataSetChanged, and replacing the reference would detach it from the grid.
     */
    ArrayList<ShowItem> movies;
    ShowItem selectedMovie;
    ReviewSummaryAdapter movieAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.show);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The "value" extra only decides whether the screen finishes early; its content is not
        // used anywhere else in this activity.
        Bundle extras = getIntent().getExtras();
        String value = extras.getString("value");
        if (value == null) {
            finish();
        }

        // All ad slots start hidden, and each is revealed only when its provider loads or the
        // previous provider fails, so the fallback chain shows them one at a time.
        nativeAdTop = (NativeExpressAdView) findViewById(R.id.adView1);
        nativeAdBottom = (NativeExpressAdView) findViewById(R.id.adView2);
        nativeAdTop.setVisibility(View.GONE);
        nativeAdBottom.setVisibility(View.GONE);

        adViewContainer = (RelativeLayout) findViewById(R.id.adViewContainer);
        adViewContainer.setVisibility(View.GONE);
        startAppBanner = (Banner) findViewById(R.id.startAppBanner);
        startAppBanner.hideBanner();

        progressBar = (ProgressBar) findViewById(R.id.progress);
        movies = new ArrayList<ShowItem>();
        movieAdapter = new ReviewSummaryAdapter(this, R.layout.list_show, movies);
        ExpandableHeightGridView listViewMovie = (ExpandableHeightGridView) findViewById(R.id.TVGridView);
        listViewMovie.setAdapter(movieAdapter);
        listViewMovie.setExpanded(true);
        movies.clear();

        // Example: if url_api is "X/", the URL becomes "X/all_vod_phim.php".
        apiUrl = getString(R.string.url_api) + "all_vod_phim.php";

        // Loading is asynchronous, so the grid stays empty until the callback appends items.
        loadMovies();

        // Passes the item's id as "value" and its title as "name" to PhimView, which requires
        // "value" and uses "name" as its toolbar title; any exception is caught and ignored, so a
        // failed tap does nothing.
        listViewMovie.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    selectedMovie = movies.get(position);
                    String url = selectedMovie.getId();
                    String title = selectedMovie.getTitle();

                    Bundle bundle = new Bundle();
                    bundle.putString("value", url);
                    bundle.putString("name", title);

                    Intent intent = new Intent(Phim.this, PhimView.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        });
    }

    private void loadMovies() {
        AsyncHttpClient client = new AsyncHttpClient();
        // Every request from this client carries the User-Agent that HashUtil.hashCharsWithMonth
        // derives from apiKeyChars with argument 16.
        client.setUserAgent(HashUtil.hashCharsWithMonth(apiKeyChars, 16));
        // Only the JSONArray form of onSuccess is handled, so an object response or a failed
        // request leaves the list empty, the progress bar visible and no ad requested.
        client.get(apiUrl, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Items are added in reverse order of the response
                for (int i = 0; i < response.length(); i++) {
                    try {
                        // Reads from the end: for a 3-element response, i = 0, 1, 2 reads indices
                        // 2, 1, 0, so the last server entry appears first.
                        JSONObject json = response.getJSONObject(response.length() - i - 1);
                        ShowItem item = new ShowItem(
                                json.getString("id"),
                                json.getString("title"),
                                json.getString("icon"));
                        // An entry missing id, title or icon throws before this add; it is logged
                        // and skipped while later entries are still added.
                        movies.add(item);
                        movieAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Hidden once every entry has been processed, even if none of them parsed.
                progressBar.setVisibility(View.INVISIBLE);

                Handler handler = new Handler();
                // The ad request runs 1000 ms after the list is filled, so it comes after the
                // content.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadNativeAd();
                    }
                }, 1000);
            }
        });
    }

    public void loadNativeAd() {
        AdRequest request = new AdRequest.Builder().addTestDevice("53A9519F88002DF2E5632A276EBF0AFF").build();
        // Only the bottom slot is loaded; its listener drives the fallback to Facebook.
        nativeAdBottom.loadAd(request);
        nativeAdBottom.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Fall back to the Facebook banner
                nativeAdBottom.setVisibility(View.GONE);
                // The container has to be visible before the Facebook banner is added to it, or
                // the fallback banner would stay hidden.
                adViewContainer.setVisibility(View.VISIBLE);
                loadFacebookBanner();
            }

            @Override
            public void onAdLoaded() {
                nativeAdBottom.setVisibility(View.VISIBLE);
            }
        });
    }

    public void loadFacebookBanner() {
        // The is_tablet resource selects which banner size is passed to the constructor.
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        facebookAdView = new AdView(this, getString(R.string.face_banner_ad_unit_id), isTablet ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
        adViewContainer.addView(facebookAdView);
        // Registers this activity as the listener, so a failure arrives in onError below.
        facebookAdView.setAdListener(this);
        facebookAdView.loadAd();
    }

    @Override
    public void onDestroy() {
        // The banner exists only if the native ad failed, so it may be null here; the field is
        // cleared after release.
        if (facebookAdView != null) {
            facebookAdView.destroy();
            facebookAdView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Fall back to the StartApp banner
        if (ad == facebookAdView) {
            adViewContainer.setVisibility(View.GONE);
            startAppBanner.showBanner();
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (ad == facebookAdView) {

        }
    }

    @Override
    public void onAdClicked(Ad ad) {

    }
}
