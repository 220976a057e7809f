/*
 * Plays a video in a fullscreen Vitamio VideoView after working out the stream address from the
 * "value" intent extra. A value tagged "_FUNS" is played directly with a media controller.
 * Otherwise fetchSourceList downloads a JSON array of candidate links, resolveAndPlay uses
 * parseLink to decide whether a link must first be resolved through a page fetch and then a POST
 * in fetchPlayUrl, and startPlayback plays the result. On a playback error the next entry of
 * sources is tried, tracked by sourceIndex, and a fixed fallback address is used once the list is
 * exhausted. Touch gestures toggle pause, cycle the layout mode, and adjust volume or brightness
 * near the screen edges, shown in a short-lived overlay.
 */
package com.ixlerio.vietmobi;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.ixlerio.vietmobi.data.HashUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerF extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    /**
     * Link currently being handled: first the intent value, later an entry from sources or the
     * fallback, possibly still carrying a "|get=N" suffix.
     */
    private String videoUrl;
    /**
     * Final stream address given to the VideoView.
     */
    private String playUrl;
    /**
     * Part of the link before the first "|", stored by parseLink and fetched when the link needs
     * resolving.
     */
    private String requestUrl;
    private VideoView videoView;
    private View volumeBrightnessOverlay;
    private ImageView overlayBackground;
    private ImageView overlayPercent;
    /**
     * Stream volume captured when a volume drag starts; -1 means no drag is in progress, and
     * hideOverlayLater resets it.
     */
    private int startVolume = -1;
    /**
     * Brightness captured when a brightness drag starts; a negative value means not yet captured.
     */
    private float startBrightness = -1f;
    /**
     * Vitamio layout index cycled 0, 1, 2, 3 by double tap and the fullscreen button, wrapping
     * from 3 back to 0.
     */
    private int layoutMode = 3;
    Button fullscreenButton;
    /**
     * Only the single-tap handler changes this flag, choosing between start and pause.
     */
    public boolean isPlaying = false;
    private GestureDetector gestureDetector;
    private AudioManager audioManager;
    public boolean isFuns = false;
    private int maxVolume;
    /**
     * Candidate links from the channel JSON; while still empty, any playback error goes straight
     * to the fallback address.
     */
    String[] sources = new String[0];
    /**
     * Index of the next source to try after an error; set to 1 once sources[0] has been taken.
     */
    int sourceIndex = 0;

    // Key material used to build the client user agent
    static private char[] keyChars = {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '-', 'K', 'E', 'Y',
            '-', 'C', 'H', 'A', 'R', 'S', '-', '0', '0', '0', '0', '0', '0', '0', '0'};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Vitamio.isInitialized(this);
        // The "_FUNS" marker anywhere in the extra selects direct playback and is stripped from
        // every place it occurs.
        videoUrl = getIntent().getExtras().getString("value");
        if (videoUrl.contains("_FUNS")){
            isFuns = true;
            videoUrl = videoUrl.replaceAll("_FUNS", "");
        }
        if (videoUrl == null) finish();
        setContentView(R.layout.player_f);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // Hides the navigation bar on API 15 and later; the single-tap handler repeats this
        // because touching the screen brings the bar back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        fullscreenButton = (Button) findViewById(R.id.b_full1);
        // The button stays hidden until a single tap shows it for five seconds.
        fullscreenButton.setVisibility(View.INVISIBLE);
        // The direct path uses setupPlayer, which unlike startPlayback installs no error listener.
        if (isFuns){
            playUrl = videoUrl;
            setupPlayer();
        }
        else
            fetchSourceList();
        gestureDetector = new GestureDetector(this, new PlayerGestureListener());
    }

    public void fetchSourceList(){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(HashUtil.hashChars(keyChars, 19));
        // Requests url_channel + id + ".php"; only a JSON array response starts playback.
        client.get(getString(R.string.url_channel) + videoUrl + ".php", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // An entry whose "link" cannot be read stays null in the array.
                sources = new String[response.length()];
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject fileObject = response.getJSONObject(i);
                        sources[i] = fileObject.getString("link");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // An empty list plays the fallback address; starting at index 1 makes the error
                // handler continue with the second link.
                videoUrl = sources.length > 0 ? sources[0] : getString(R.string.url_getsources) + "loi.mp4";
                sourceIndex = 1;
                resolveAndPlay();
            }
        });
    }

    public void resolveAndPlay(){
        // parseLink also stores requestUrl; only a "get=0" suffix takes the resolving path, and
        // any other link is played as videoUrl unchanged.
        if(parseLink(videoUrl)) {
            AsyncHttpClient playerclient = new AsyncHttpClient();
            // This page is requested with a fixed desktop browser user agent, unlike the other two
            // requests.
            playerclient.setUserAgent("Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36");
            playerclient.get(requestUrl, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // All whitespace is removed from the page body and the whole remainder is
                    // posted as the id, so " ab c\n" becomes "abc".
                    fetchPlayUrl(responseString.replaceAll("\\s+", ""));
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                    // Goes on as a playback error does: the next source, then the fallback address.
                    videoUrl = sourceIndex < sources.length ? sources[sourceIndex++] : getString(R.string.url_getsources) + "loi.mp4";
                    resolveAndPlay();
                }
            });
        }
        else{
            playUrl = videoUrl;
            startPlayback();
        }
    }

    public void fetchPlayUrl(String id){
        AsyncHttpClient playerclient = new AsyncHttpClient();
        playerclient.setUserAgent(HashUtil.hashChars(keyChars, 19));
        RequestParams params = new RequestParams();
        params.put("id", id);
        // Posts the id to url_getsources + "get-5-2.php"; the response body becomes the stream
        // address.
        playerclient.post(getString(R.string.url_getsources) + "get-5-2.php", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Whitespace is stripped so a trailing newline in the response does not end up in
                // the URI.
                playUrl = responseString.replaceAll("\\s+","");
                startPlayback();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String s, Throwable t) {
                videoUrl = sourceIndex < sources.length ? sources[sourceIndex++] : getString(R.string.url_getsources) + "loi.mp4";
                resolveAndPlay();
            }
        });
    }

    // Link format is "url|get=N"; stores the url and tells whether it must be resolved first
    boolean parseLink(String link){
        // For "a|get=0" requestUrl becomes "a" and the result is true. A link without "|" makes
        // the second nextToken throw, which is caught as a direct link. Empty tokens are skipped,
        // so "|get=0" also ends up on the direct path.
        try{
            StringTokenizer st = new StringTokenizer(link, "|");
            requestUrl = st.nextToken();
            if (st.nextToken().equals("get=0"))
                return true;
            else return false;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Binds the views and audio service and loads playUrl; startPlayback repeats these same steps
     * and adds error handling.
     */
    public void setupPlayer(){
        videoView = (VideoView) findViewById(R.id.surface_view);
        videoView.getHolder().setFormat(PixelFormat.RGBX_8888);
        volumeBrightnessOverlay = findViewById(R.id.operation_volume_brightness);
        overlayBackground = (ImageView) findViewById(R.id.operation_bg);
        overlayPercent = (ImageView) findViewById(R.id.operation_percent);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // maxVolume is the divisor in adjustVolume, so it must be read before any volume drag.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        videoView.setVideoURI(Uri.parse(playUrl));
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setVideoQuality(16);
        // Only the direct path gets the on-screen controller.
        if (isFuns)
            videoView.setMediaController(new MediaController(this));
        videoView.requestFocus();
        // Resets to layout 3, the value the double-tap cycle wraps from.
        layoutMode = 3;
        if (videoView != null)
            videoView.setVideoLayout(layoutMode, 0);
    }

    public void startPlayback(){
        videoView = (VideoView) findViewById(R.id.surface_view);
        videoView.getHolder().setFormat(PixelFormat.RGBX_8888);
        volumeBrightnessOverlay = findViewById(R.id.operation_volume_brightness);
        overlayBackground = (ImageView) findViewById(R.id.operation_bg);
        overlayPercent = (ImageView) findViewById(R.id.operation_percent);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        videoView.setVideoURI(Uri.parse(playUrl));
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setVideoQuality(16);
        if (isFuns)
            videoView.setMediaController(new MediaController(this));
        videoView.requestFocus();
        layoutMode = 3;
        if (videoView != null)
            videoView.setVideoLayout(layoutMode, 0);
        // With three sources, the first error plays sources[1] and sourceIndex becomes 2, and the
        // second plays sources[2] and it becomes 3. The third error plays the loi.mp4 address
        // under url_getsources; when that fails too, the screen closes.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (sourceIndex >= sources.length) {
                    if (videoUrl.equals(getString(R.string.url_getsources) + "loi.mp4")) {
                        finish();
                        return true;
                    }
                    videoUrl = getString(R.string.url_getsources) + "loi.mp4";
                    resolveAndPlay();
                }
                else {
                    // Stops the failed stream before resolveAndPlay, which may finish
                    // asynchronously, loads the next one.
                    videoView.stopPlayback();
                    videoUrl = sources[sourceIndex];
                    sourceIndex++;
                    resolveAndPlay();
                }
                // Returning true reports the error as handled by this listener.
                return true;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // videoView stays null until setupPlayer or startPlayback runs, which for network sources
        // happens only after the requests complete.
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null)
            videoView.stopPlayback();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector reports as handled end here; otherwise lifting the finger ends a
        // drag.
        if (gestureDetector.onTouchEvent(event))
            return true;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                hideOverlayLater();
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Clearing the start values makes the next drag re-read the current volume and brightness.
     * removeMessages keeps a single pending hide, 500 ms after the last lift.
     */
    private void hideOverlayLater() {
        startVolume = -1;
        startBrightness = -1f;
        hideHandler.removeMessages(0);
        hideHandler.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * Maps taps and edge drags to playback, layout, volume and brightness changes.
     */
    private class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Taps before the player exists are ignored but still consumed.
            if (videoView != null) {
                if (!isPlaying) {
                    videoView.start();
                    isPlaying = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                } else {
                    videoView.pause();
                    isPlaying = false;
                }
                fullscreenButton.setVisibility(View.VISIBLE);
                // Each tap posts its own five-second hide of the button.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        fullscreenButton.setVisibility(View.INVISIBLE);
                    }
                }, 5000);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Cycles 3 → 0 → 1 → 2 → 3.
            if (layoutMode == 3) {
                layoutMode = 0;
            } else {
                layoutMode++;
            }
            if (videoView != null)
                videoView.setVideoLayout(layoutMode, 0);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The fraction is the total vertical travel since the drag began over screen height,
            // positive when moving up. Start y 800 and current y 400 on a 1600 px screen gives
            // 0.25.
            // Drags before the player exists are ignored, as taps are.
            if (videoView == null)
                return super.onScroll(e1, e2, distanceX, distanceY);
            float mOldX = e1.getX(), mOldY = e1.getY();
            int y = (int) e2.getRawY();
            Display disp = getWindowManager().getDefaultDisplay();
            int windowWidth = disp.getWidth();
            int windowHeight = disp.getHeight();
            // On a 1000 px wide screen, drags starting right of x 800 change volume and those left
            // of x 200 change brightness; the middle does nothing.
            if (mOldX > windowWidth * 4.0 / 5) {
                adjustVolume((mOldY - y) / windowHeight);
            }
            else if (mOldX < windowWidth / 5.0) {
                adjustBrightness((mOldY - y) / windowHeight);
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * percent is measured from the drag start, not incrementally, so the result is the start
     * volume plus the whole drag.
     */
    private void adjustVolume(float percent) {
        if (startVolume == -1) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (startVolume < 0)
                startVolume = 0;
            overlayBackground.setImageResource(R.drawable.video_volumn_bg);
            volumeBrightnessOverlay.setVisibility(View.VISIBLE);
        }
        // With maxVolume 15, start 5 and percent 0.25 the index is (int)3.75 + 5 = 8, then clamped
        // to 0..15.
        int index = (int) (percent * maxVolume) + startVolume;
        if (index > maxVolume)
            index = maxVolume;
        else if (index < 0)
            index = 0;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        ViewGroup.LayoutParams lp = overlayPercent.getLayoutParams();
        // Multiplying before dividing keeps the integer result from collapsing to 0: a full width
        // of 200 and 8/15 gives 106 px.
        lp.width = findViewById(R.id.operation_full).getLayoutParams().width
                * index / maxVolume;
        overlayPercent.setLayoutParams(lp);
    }

    private void adjustBrightness(float percent) {
        // screenBrightness is negative while the window follows the system setting, so a value of
        // zero or less starts from 0.5.
        if (startBrightness < 0) {
            startBrightness = getWindow().getAttributes().screenBrightness;
            if (startBrightness <= 0.00f)
                startBrightness = 0.50f;
            if (startBrightness < 0.01f)
                startBrightness = 0.01f;
            overlayBackground.setImageResource(R.drawable.video_brightness_bg);
            volumeBrightnessOverlay.setVisibility(View.VISIBLE);
        }
        WindowManager.LayoutParams lpa = getWindow().getAttributes();
        // Start 0.5 plus percent 0.25 gives 0.75; the lower bound of 0.01 means a drag never turns
        // the screen fully dark.
        lpa.screenBrightness = startBrightness + percent;
        if (lpa.screenBrightness > 1.0f)
            lpa.screenBrightness = 1.0f;
        else if (lpa.screenBrightness < 0.01f)
            lpa.screenBrightness = 0.01f;
        getWindow().setAttributes(lpa);
        ViewGroup.LayoutParams lp = overlayPercent.getLayoutParams();
        float mOperationFullWidth = findViewById(R.id.operation_full).getLayoutParams().width;
        // The bar width is the brightness fraction of operation_full's width.
        lp.width = (int) (lpa.screenBrightness * mOperationFullWidth);
        overlayPercent.setLayoutParams(lp);
    }

    /**
     * Created on the main thread; any message hides the overlay, and hideOverlayLater sends only
     * message 0.
     */
    private Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (volumeBrightnessOverlay != null)
                volumeBrightnessOverlay.setVisibility(View.GONE);
        }
    };

    @Override
    public void onPrepared(MediaPlayer mp) {
        findViewById(R.id.progress).setVisibility(View.INVISIBLE);
        // Starts playback as soon as the stream is ready, after hiding the loading spinner.
        videoView.start();
        isPlaying = true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Closes the screen when the video ends.
        finish();
    }

    /**
     * Uses the same layout cycle as a double tap.
     */
    public void onClickFull1(View view) {
        if (layoutMode == 3) {
            layoutMode = 0;
        } else {
            layoutMode++;
        }
        if (videoView != null)
            videoView.setVideoLayout(layoutMode, 0);
    }

    @Override
    public void onBackPressed() {
        // Stops the stream before finishing so playback does not continue while the activity
        // closes.
        if (videoView != null)
            videoView.stopPlayback();
        finish();
    }

}
