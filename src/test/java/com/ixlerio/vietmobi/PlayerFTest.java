/*
 * Drives PlayerF in Robolectric the way MainActivity starts it, against StandInServer replies for
 * a channel's source list and its streams. The tests check the order in which sources are tried,
 * resolved through their pages and given up for the fallback, and the User-Agent of those
 * requests. They also check how taps, double taps, the full button and vertical drags act once a
 * stream has played, and that touches are ignored while sources load. touch, press, tap and drag
 * build the motion events, and field reads private state of the video view by reflection.
 */
package com.ixlerio.vietmobi;

import static com.ixlerio.vietmobi.StandInServer.HOST;
import static com.ixlerio.vietmobi.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixlerio.vietmobi.data.HashUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerFTest {
    @Rule
    public StandInServer server = new StandInServer();

    /** Plays the channel as MainActivity does when it is tapped. */
    PlayerF play(String channel) {
        // playChannel starts PlayerF through an intent; taking that intent and building PlayerF
        // from it gives the player the same extras it gets in the app.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.playChannel(channel, new String[]{channel});
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(PlayerF.class, intent).setup().get();
    }

    /** A channel played to its end; its screen still takes the controls. */
    PlayerF played(String channel) throws Exception {
        // A playlist holding only its header line ends at once, so the player finishes while the
        // activity object stays usable for the touch tests.
        server.put("channel/" + channel + ".php", "[{\"link\":\"" + HOST + "streams/" + channel + ".m3u8\"}]")
                .put("streams/" + channel + ".m3u8", "#EXTM3U\n");
        PlayerF player = play(channel);
        waitUntil(player::isFinishing);
        return player;
    }

    List<String> playerRequests() {
        List<String> requests = server.requests();
        // Filters out the section and image requests that building MainActivity makes, leaving
        // only the player's own.
        requests.removeIf(r -> r.startsWith("GET /api/") || r.startsWith("GET /images/"));
        return requests;
    }

    /**
     * getDeclaredField looks only at the runtime class itself, not at its superclasses, so name
     * must be a field declared on that exact class.
     */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void aChannelPlaysItsFirstSourceAndTheScreenClosesAtItsEnd() throws Exception {
        server.put("channel/vtv1.php", "[{\"link\":\"" + HOST + "streams/vtv1.m3u8\"},{\"link\":\"" + HOST + "streams/other.m3u8\"}]")
                .put("streams/vtv1.m3u8", "#EXTM3U\nvtv1-0.ts\n");
        PlayerF player = play("vtv1");
        waitUntil(player::isFinishing);
        assertEquals(View.INVISIBLE, player.findViewById(R.id.progress).getVisibility());
        // Only the first of two sources is fetched: once vtv1.m3u8 answers, other.m3u8 is never
        // requested, the progress view is hidden, and the list request carries HashUtil.hashChars
        // of PlayerF's key and 19 as its User-Agent.
        assertEquals(List.of("GET /channel/vtv1.php", "GET /streams/vtv1.m3u8"), playerRequests());
        assertEquals(HashUtil.hashChars(TvSectionsTest.key(PlayerF.class), 19), server.userAgentOf("GET /channel/vtv1.php"));
    }

    @Test
    public void failedSourcesGiveWayToTheNextOneResolvedThroughItsPageThenToTheFallback() throws Exception {
        // gone.m3u8 has no reply, so the player moves on; the second link, ending in |get=0, is
        // resolved by fetching its page with a desktop browser User-Agent and then posting to
        // sources/get-5-2.php. moved.m3u8 is tried next, has no reply either, and so the fallback
        // sources/loi.mp4 is the last request.
        server.put("channel/vtv2.php", "[{\"link\":\"" + HOST + "streams/gone.m3u8\"},{\"link\":\"" + HOST + "pages/vtv2.html|get=0\"}]")
                .put("pages/vtv2.html", "<html>\n <video src=\"" + HOST + "streams/moved.m3u8\">\n</html>")
                .put("sources/loi.mp4", "loi");
        PlayerF player = play("vtv2");
        waitUntil(player::isFinishing);
        assertEquals(List.of("GET /channel/vtv2.php", "GET /streams/gone.m3u8", "GET /pages/vtv2.html",
                "POST /sources/get-5-2.php", "GET /streams/moved.m3u8", "GET /sources/loi.mp4"), playerRequests());
        assertEquals(HashUtil.hashChars(TvSectionsTest.key(PlayerF.class), 19), server.userAgentOf("POST /sources/get-5-2.php"));
        assertTrue(server.userAgentOf("GET /pages/vtv2.html").startsWith("Mozilla/5.0 (Windows NT 6.3"));
    }

    @Test
    public void anEmptyListAndSourcesWhosePageOrAddressFailsGiveWayToTheFallback() throws Exception {
        // vtv6's empty list goes straight to the fallback; for vtv7, a page that fails (gone.html)
        // is skipped without any POST, while a page that loads but holds no stream (bare.html) is
        // still followed by the POST before the fallback.
        server.put("channel/vtv6.php", "[]")
                .put("channel/vtv7.php", "[{\"link\":\"" + HOST + "pages/gone.html|get=0\"},{\"link\":\"" + HOST + "pages/bare.html|get=0\"}]")
                .put("pages/bare.html", "<html>no stream here</html>")
                .put("sources/loi.mp4", "loi");
        waitUntil(play("vtv6")::isFinishing);
        waitUntil(play("vtv7")::isFinishing);
        assertEquals(List.of("GET /channel/vtv6.php", "GET /sources/loi.mp4", "GET /channel/vtv7.php", "GET /pages/gone.html",
                "GET /pages/bare.html", "POST /sources/get-5-2.php", "GET /sources/loi.mp4"), playerRequests());
    }

    // Gestures go to the screen as a finger gives them.
    static void touch(PlayerF player, int action, long downTime, float x, float y) {
        // Events go to the activity, so they pass through PlayerF's own touch handling; one
        // downTime is shared by every event of a gesture, while eventTime is the current clock.
        player.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * A down and an up at the same point, 160 by 200, with no time between them, which a gesture
     * detector reads as a tap.
     */
    static void press(PlayerF player) {
        long down = SystemClock.uptimeMillis();
        touch(player, MotionEvent.ACTION_DOWN, down, 160, 200);
        touch(player, MotionEvent.ACTION_UP, down, 160, 200);
    }

    /** A tap, confirmed as single once no second one follows. */
    static void tap(PlayerF player) {
        // 400 ms of idle time is longer than the platform's double-tap timeout, so the tap is
        // confirmed as single before the caller looks at the state.
        press(player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * Down, a 50 ms pause, one move straight to toY, then up; x picks the side, where 310 near the
     * right edge acts on volume and 10 near the left edge on brightness.
     */
    static void drag(PlayerF player, float x, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        touch(player, MotionEvent.ACTION_DOWN, down, x, fromY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        touch(player, MotionEvent.ACTION_MOVE, down, x, toY);
        touch(player, MotionEvent.ACTION_UP, down, x, toY);
    }

    @Test
    public void aTapPausesOrStartsAndShowsTheFullButtonForFiveSecondsAndBackStops() throws Exception {
        // played() leaves the screen after its stream has ended, with isPlaying still true; the
        // first tap clears both the activity flag and the video view's playing field and shows the
        // full button.
        PlayerF player = played("vtv3");
        Object video = player.findViewById(R.id.surface_view);
        View full = player.findViewById(R.id.b_full1);
        assertEquals(View.INVISIBLE, full.getVisibility());
        assertTrue(player.isPlaying);

        tap(player);
        assertFalse(player.isPlaying);
        assertFalse((boolean) field(video, "playing"));
        assertEquals(View.VISIBLE, full.getVisibility());
        // The button has already been up for tap()'s 400 ms, so it is still visible 4.4 s after
        // the press and gone by 5.4 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(View.VISIBLE, full.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.INVISIBLE, full.getVisibility());

        tap(player);
        assertTrue(player.isPlaying);
        assertTrue((boolean) field(video, "playing"));

        // Back sets the video view's stream field to null.
        player.onBackPressed();
        assertEquals(null, field(video, "stream"));
    }

    @Test
    public void tapsAndDragsWhileTheSourcesLoadAreIgnored() throws Exception {
        // Waiting for the list request makes sure the screen is up and still loading before the
        // gestures arrive.
        PlayerF player = play("vtv8");
        waitUntil(() -> server.requests().contains("GET /channel/vtv8.php"));
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        tap(player);
        drag(player, 310, 460, 0);
        drag(player, 10, 400, 165);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Neither the tap nor the two drags change anything: the volume is as before, and the
        // progress view is still shown after 600 ms more.
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, player.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void doubleTapsAndTheFullButtonCycleTheLayout() throws Exception {
        PlayerF player = played("vtv4");
        Object video = player.findViewById(R.id.surface_view);
        // videoLayout starts at 3, and a double tap (two presses 100 ms apart, inside the
        // double-tap timeout) or a click on b_full1 each moves it one step through four values,
        // alternating the two ways from a double tap: 3 becomes 0, 1, 2, 3 and then 0 again.
        assertEquals(3, field(video, "videoLayout"));
        int[] expected = {0, 1, 2, 3, 0};
        for (int i = 0; i < expected.length; i++) {
            if (i % 2 == 0) {
                press(player);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                press(player);
            } else {
                player.findViewById(R.id.b_full1).performClick();
            }
            assertEquals(expected[i], field(video, "videoLayout"));
        }
    }

    @Test
    public void dragsNearTheEdgesSetVolumeAndBrightnessWithinBoundsAndTheOverlayHides() throws Exception {
        PlayerF player = played("vtv5");
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume starts at half of max; a full-height drag up near the right edge must stop at
        // max, set the percent bar to operation_full's width and show the overlay, which is gone
        // after 600 ms of idle.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
        View overlay = player.findViewById(R.id.operation_volume_brightness);
        View percent = player.findViewById(R.id.operation_percent);
        int fullWidth = player.findViewById(R.id.operation_full).getLayoutParams().width;

        drag(player, 310, 460, 0);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(fullWidth, percent.getLayoutParams().width);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, overlay.getVisibility());

        // From the window's own brightness (0.5 when it follows the system) half a screen up...
        drag(player, 10, 400, 165);
        assertEquals(1.0f, player.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(fullWidth, percent.getLayoutParams().width);
        // ...and the whole screen down stops at the lowest brightness, never dark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        drag(player, 10, 0, 470);
        // The floor is 0.01, not 0, and the left-edge drags leave the volume at max.
        assertEquals(0.01f, player.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        drag(player, 160, 460, 0);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
