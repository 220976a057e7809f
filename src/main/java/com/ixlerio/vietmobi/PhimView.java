/*
 * Lists the episodes of one title and plays the one that is tapped, choosing a player from a flag
 * inside each link. onCreate reads the title id and name from the intent, builds the episodes URL
 * and calls loadEpisodes, whose callback fills the list shared with the adapter. On a tap,
 * isYoutubeLink and isDriveLink parse the "id|flag" link and leave the id in the shared videoId
 * field. A "you=0" flag opens PlayerY with that id; a "get=0" flag fetches the Drive page and
 * sends it through fetchGoogleSource before opening PlayerF; any other link goes straight to
 * PlayerF. A non-cancelable dialog covers the Drive path until a response or a failure dismisses
 * it.
 */
package com.ixlerio.vietmobi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ixlerio.vietmobi.adapter.ReviewItem;
import com.ixlerio.vietmobi.adapter.ReviewTitleAdapter;
import com.ixlerio.vietmobi.data.HashUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhimView extends AppCompatActivity {
    /**
     * The same key is used with hashCharsWithMonth(16) for the episode list and with hashChars(19)
     * for the source lookup.
     */
    private static final char[] apiKeyChars = new char[]{'K','E','Y','-','P','L','A','C','E','H','O','L','D','E','R','-','0','0','0','0','0','0','0','0','0','0','0','0','0','0'};

    /**
     * Example: with a "value" extra of "42", the URL becomes url_api + "dl_vod_tv_phim.php?id=42".
     */
    String episodesUrl = null;

    ArrayList<ReviewItem> episodes;
    ReviewItem selectedEpisode;
    ReviewTitleAdapter episodeAdapter;

    /**
     * A new dialog is created on each Drive tap; it is closed by the failure handler of either
     * request or after the player starts.
     */
    private ProgressDialog loadingDialog;

    /**
     * Written as a side effect by isYoutubeLink and isDriveLink, and read by the click handler
     * right after those calls.
     */
    String videoId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.show_view);

        Bundle extras = getIntent().getExtras();
        String value = extras.getString("value");
        String name = extras.getString("name");
        if (value == null) {
            finish();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(name);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        episodes = new ArrayList<ReviewItem>();
        episodeAdapter = new ReviewTitleAdapter(this, R.layout.list_show_view, episodes);
        ListView listViewEpisode = (ListView) findViewById(R.id.TVListView);
        listViewEpisode.setAdapter(episodeAdapter);
        episodes.clear();

        episodesUrl = getString(R.string.url_api) + "dl_vod_tv_phim.php?id=" + value.toString();

        loadEpisodes();

        listViewEpisode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    selectedEpisode = episodes.get(position);
                    // getLink supplies the "id|flag" link string that the checks below parse.
                    String link = selectedEpisode.getLink();

                    // Both checks parse the same link, and each one overwrites videoId. Example:
                    // "abc|get=0" makes isYoutubeLink false and sets videoId to "abc", then
                    // isDriveLink returns true and the Drive page for "abc" is requested.
                    if (isYoutubeLink(link)) {
                        Bundle bundle = new Bundle();
                        // Only the bare id goes to PlayerY, not the full link.
                        bundle.putString("value", videoId);

                        Intent intent = new Intent(PhimView.this, PlayerY.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        if (isDriveLink(link)) {
                            loadingDialog = new ProgressDialog(PhimView.this);
                            loadingDialog.setMessage("Đang xử lý...");
                            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            // Non-cancelable, so the user cannot dismiss it and tap again while
                            // the Drive requests are pending.
                            loadingDialog.setCancelable(false);
                            loadingDialog.show();

                            // A temporary WebView supplies the device's browser User-Agent, so the
                            // Drive page is requested with the same header a browser would send.
                            String userAgent = new WebView(PhimView.this).getSettings().getUserAgentString();

                            AsyncHttpClient httpClient = new AsyncHttpClient();
                            httpClient.setUserAgent(userAgent);
                            httpClient.get(getString(R.string.url_drive) + videoId + "/view", new TextHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                    // All whitespace is removed, so fetchGoogleSource receives the
                                    // page as one unbroken string.
                                    responseString = responseString.replaceAll("\\s+", "");
                                    fetchGoogleSource(responseString);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                    // On failure the dialog is only closed; nothing plays and no
                                    // message is shown.
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                    }
                                }
                            });
                        } else {
                            Bundle bundle = new Bundle();
                            // Example: the link "abc|other" is sent whole as "abc|other_FUNS",
                            // flag included. A link with no "|" also ends up here, because both
                            // checks return false for it.
                            bundle.putString("value", link + "_FUNS");

                            Intent intent = new Intent(PhimView.this, PlayerF.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Despite the parameter name, this receives the whitespace-stripped Drive page body. It is
     * posted as field "id" to get_google.php on the url_getsources host, with the url_referer
     * resource as the Referer header and a User-Agent from hashChars(apiKeyChars, 19).
     */
    public void fetchGoogleSource(String id) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.addHeader("Referer", getString(R.string.url_referer));
        httpClient.setUserAgent(HashUtil.hashChars(apiKeyChars, 19));

        RequestParams params = new RequestParams();
        params.put("id", id);

        httpClient.post(getString(R.string.url_getsources) + "get_google.php", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The result gets the same "_FUNS" suffix as direct links before it becomes
                // PlayerF's "value".
                responseString = responseString.replaceAll("\\s+", "");

                Bundle bundle = new Bundle();
                bundle.putString("value", responseString + "_FUNS");

                Intent intent = new Intent(PhimView.this, PlayerF.class);
                intent.putExtras(bundle);
                startActivity(intent);

                // The dialog is dismissed only after the player activity has been started.
                loadingDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    // Links have the form "<id>|<flag>"; the id is kept in videoId
    boolean isYoutubeLink(String videoLink) {
        boolean youtube = false;
        try {
            // Example: "abc|you=0" sets videoId to "abc" and returns true. For "abc", the second
            // nextToken throws, the exception is caught and the method returns false. An empty
            // string throws on the first token, so videoId keeps its previous value.
            // StringTokenizer skips empty tokens, so "|you=0" puts "you=0" into videoId. Tokens
            // after the second are ignored.
            StringTokenizer stringTokenizer = new StringTokenizer(videoLink, "|");
            videoId = stringTokenizer.nextToken();
            youtube = (stringTokenizer.nextToken()).equals("you=0");
        } catch (Exception e) {

        }
        return youtube;
    }

    boolean isDriveLink(String videoLink) {
        boolean drive = false;
        try {
            StringTokenizer stringTokenizer = new StringTokenizer(videoLink, "|");
            videoId = stringTokenizer.nextToken();
            // Parses the link the same way as isYoutubeLink, with the same edge cases, but tests
            // for the "get=0" flag instead.
            drive = (stringTokenizer.nextToken()).equals("get=0");
        } catch (Exception e) {

        }
        return drive;
    }

    private void loadEpisodes() {
        AsyncHttpClient client = new AsyncHttpClient();
        // Uses the same User-Agent derivation as the movie list: hashCharsWithMonth with argument
        // 16.
        client.setUserAgent(HashUtil.hashCharsWithMonth(apiKeyChars, 16));
        client.get(episodesUrl, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Items are added in reverse order of the response
                for (int i = 0; i < response.length(); i++) {
                    try {
                        // Reversed like the movie list: the last entry in the response is shown
                        // first.
                        JSONObject json = response.getJSONObject(response.length() - i - 1);
                        ReviewItem item = new ReviewItem(
                                json.getString("id"),
                                json.getString("title"),
                                json.getString("link"));
                        // An entry missing id, title or link is logged and skipped; the remaining
                        // entries are still added.
                        episodes.add(item);
                        episodeAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The progress bar is looked up here rather than kept in a field; it is hidden
                // only on a successful array response, so a failed request leaves it visible.
                ProgressBar pbHeaderProgress = (ProgressBar) findViewById(R.id.progress);
                pbHeaderProgress.setVisibility(View.INVISIBLE);
            }
        });
    }
}
