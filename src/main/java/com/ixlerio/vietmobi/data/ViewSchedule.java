/*
 * Shows the broadcast schedule web page for the channel code passed in the intent's "value" extra.
 * onCreate sets up a toolbar whose back arrow closes the activity, puts the upper-cased code in
 * the title, and shows a modal progress dialog. It then loads the page in a WebView with
 * JavaScript on and caching off. The dialog closes when the WebView reports full progress, and
 * links followed inside the page stay in the same WebView.
 */
package com.ixlerio.vietmobi.data;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlerio.vietmobi.R;

public class ViewSchedule extends AppCompatActivity {
    String channel = null;
    protected ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_view);

        // A null value ends the activity before any view setup, so the code below can assume
        // channel is set.
        channel = getIntent().getExtras().getString("value");
        if (channel == null) {
            this.finish();
            return;
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewSchedule.this.finish();
            }
        });

        setTitle("Kênh: " + channel.toUpperCase());

        loadingDialog = ProgressDialog.show(this, "Vui lòng chờ:", "Đang tải dữ liệu ...", true);

        WebView webView = (WebView) findViewById(R.id.web_view);
        if (webView != null) {
            // Enable JavaScript
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportZoom(true);
            // Turning off the app cache and using LOAD_NO_CACHE makes each visit fetch the current
            // schedule from the network.
            webView.getSettings().setAppCacheEnabled(false);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress)
                {
                    // Progress 100 is the only point at which the dialog is dismissed.
                    if (progress == 100) {
                        loadingDialog.dismiss();
                    }
                }
            });

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading( WebView webView , String url )
                {
                    // Loading the url here and returning true keeps navigation inside this WebView
                    // instead of handing it to another app.
                    webView.loadUrl( url ) ;
                    return true ;
                }

                @Override
                public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
                }
            });

            // The codes vl1 and vl2 map to fixed page names; any other code is URL-encoded and
            // used as the page name, so a code "abc" loads abc.php under the same path.
            if (channel.equals("vl1")) webView.loadUrl("http://www.schedule-host.example/data/lich/thvl1.php");
            else if (channel.equals("vl2")) webView.loadUrl("http://www.schedule-host.example/data/lich/thvl2.php");
            else webView.loadUrl("http://www.schedule-host.example/data/lich/" + Uri.encode(channel) + ".php");
        }
    }
}
