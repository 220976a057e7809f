/*
 * Checks the two grids of titles, the TV Show section at pager position 11 and the Phim screen
 * opened from the menu, and the episode list of PhimView, in Robolectric against StandInServer.
 * Both grids get the same three-title reply and pass through tapFirstTitle, which checks order,
 * first cell, ads and the intent to PhimView. episodes() opens PhimView on four episodes with four
 * kinds of link, and the tests tap them to see which player each starts, what a failed page does
 * and which address PlayerY loads.
 */
package com.ixlerio.vietmobi;

import static com.ixlerio.vietmobi.StandInServer.HOST;
import static com.ixlerio.vietmobi.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.AdView;
import com.ixlerio.vietmobi.adapter.ShowItem;
import com.ixlerio.vietmobi.data.HashUtil;
import com.ixlerio.vietmobi.fragments.SHOWFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShowsTest {
    /**
     * Three titles in id order 7, 8, 9; the screens list them last first, so position 0 is id 9,
     * the only one whose picture the tests put.
     */
    static final String TITLES = "[{\"id\":\"7\",\"title\":\"First\",\"icon\":\"" + HOST + "images/7.png\"},"
            + "{\"id\":\"8\",\"title\":\"Second\",\"icon\":\"" + HOST + "images/8.png\"},"
            + "{\"id\":\"9\",\"title\":\"Last\",\"icon\":\"" + HOST + "images/9.png\"}]";

    @Rule
    public StandInServer server = new StandInServer();

    /**
     * Reads the titles through the adapter's items, which must be ShowItem objects.
     */
    static List<String> titles(AdapterView<?> grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) titles.add(((ShowItem) grid.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    /** Waits for the grid, checks it and its ads, taps its first title and gives the intent. */
    static Intent tapFirstTitle(View screen, Activity activity) {
        AdapterView<?> grid = screen.findViewById(R.id.TVGridView);
        // Waits for three cells, then checks that they run Last, Second, First and that the first
        // cell shows its title and the image from images/9.png.
        waitUntil(() -> grid.getAdapter().getCount() == 3);
        assertEquals(List.of("Last", "Second", "First"), titles(grid));
        View firstCell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Last", ((TextView) firstCell.findViewById(R.id.title)).getText().toString());
        waitUntil(() -> ((ImageView) firstCell.findViewById(R.id.image)).getDrawable() != null);

        // The banner must become visible, while the container holding a Facebook AdView and
        // adView2 both stay GONE.
        View banner = screen.findViewById(R.id.startAppBanner);
        waitUntil(() -> banner.getVisibility() == View.VISIBLE);
        assertTrue(((ViewGroup) screen.findViewById(R.id.adViewContainer)).getChildAt(0) instanceof AdView);
        assertEquals(View.GONE, screen.findViewById(R.id.adViewContainer).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.adView2).getVisibility());

        // Tapping cell 0 starts PhimView with the id 9 under value and the title under name.
        grid.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhimView.class.getName(), intent.getComponent().getClassName());
        assertEquals("9", intent.getStringExtra("value"));
        assertEquals("Last", intent.getStringExtra("name"));
        return intent;
    }

    @Test
    public void tvShowsComeLastFirstAndATapOpensTheEpisodes() throws Exception {
        server.put("api/all_vod_tv.php", TITLES).put("images/9.png", StandInServer.picture());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        tapFirstTitle(StandInServer.showSection(activity, 11, SHOWFragment.class).getView(), activity);
        // Each screen's list request carries HashUtil.hashCharsWithMonth of that screen's own key
        // and 16 as its User-Agent.
        assertEquals(HashUtil.hashCharsWithMonth(TvSectionsTest.key(SHOWFragment.class), 16), server.userAgentOf("GET /api/all_vod_tv.php"));
    }

    @Test
    public void theMenuOpensMoviesLastFirstAndATapOpensTheEpisodes() throws Exception {
        server.put("api/all_vod_phim.php", TITLES).put("images/9.png", StandInServer.picture());
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The menu path runs through MainActivity.onOptionsItemSelected; the screen it builds must
        // not finish, and its content view holds the grid.
        shadowOf(main).clickMenuItem(R.id.menu_phim);
        Phim movies = Robolectric.buildActivity(Phim.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertFalse(movies.isFinishing());
        tapFirstTitle(movies.findViewById(android.R.id.content), movies);
        assertEquals(HashUtil.hashCharsWithMonth(TvSectionsTest.key(Phim.class), 16), server.userAgentOf("GET /api/all_vod_phim.php"));
    }

    PhimView episodes() throws Exception {
        // Four episodes, one per kind of link: a full address, two ids ending in |get=0 and one
        // ending in |you=0. Listed last first, positions 0 to 3 are Tap 4 (gone4), Tap 3 (yt3),
        // Tap 2 (drv2) and Tap 1 (the full address).
        server.put("api/dl_vod_tv_phim.php?id=9", "[{\"id\":\"1\",\"title\":\"Tap 1\",\"link\":\"" + HOST + "streams/e1.mp4\"},"
                + "{\"id\":\"2\",\"title\":\"Tap 2\",\"link\":\"drv2|get=0\"},"
                + "{\"id\":\"3\",\"title\":\"Tap 3\",\"link\":\"yt3|you=0\"},"
                + "{\"id\":\"4\",\"title\":\"Tap 4\",\"link\":\"gone4|get=0\"}]");
        // PhimView is built directly with the two extras that tapFirstTitle shows it receives.
        Intent intent = new Intent().putExtra("value", "9").putExtra("name", "Last");
        PhimView screen = Robolectric.buildActivity(PhimView.class, intent).setup().get();
        AdapterView<?> list = (AdapterView<?>) screen.findViewById(R.id.TVListView);
        waitUntil(() -> list.getAdapter().getCount() == 4);
        return screen;
    }

    static Intent tap(PhimView screen, int position) {
        AdapterView<?> list = (AdapterView<?>) screen.findViewById(R.id.TVListView);
        // Taps a row and returns the intent it started at once, or null when a start comes later
        // or not at all.
        list.performItemClick(null, position, position);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void episodesComeLastFirstUnderTheTitleAndEachKindOfLinkPlays() throws Exception {
        server.put("drive/file/d/drv2/view", "<html>\n<source src=\"" + HOST + "streams/drv2.mp4\"></html>");
        PhimView screen = episodes();
        AdapterView<?> list = (AdapterView<?>) screen.findViewById(R.id.TVListView);
        assertEquals("Tap 4", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText().toString());
        assertEquals("Tap 1", ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.title)).getText().toString());
        assertEquals("Last", screen.getSupportActionBar().getTitle());
        assertEquals(HashUtil.hashCharsWithMonth(TvSectionsTest.key(PhimView.class), 16),
                server.userAgentOf("GET /api/dl_vod_tv_phim.php?id=9"));

        // Position 1, the |you=0 link, starts PlayerY with the bare id; position 3 starts PlayerF
        // with the address plus _FUNS.
        Intent youtube = tap(screen, 1);
        assertEquals(PlayerY.class.getName(), youtube.getComponent().getClassName());
        assertEquals("yt3", youtube.getStringExtra("value"));

        Intent direct = tap(screen, 3);
        assertEquals(PlayerF.class.getName(), direct.getComponent().getClassName());
        assertEquals(HOST + "streams/e1.mp4_FUNS", direct.getStringExtra("value"));

        // The drv2 link starts nothing at once: its page under drive/file/d/drv2/view is fetched,
        // a POST to sources/get_google.php carries hashChars of PhimView's key and 19, and then
        // PlayerF gets the page's source address plus _FUNS while the dialog closes.
        assertNull(tap(screen, 2));
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent drive = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayerF.class.getName(), drive.getComponent().getClassName());
        assertEquals(HOST + "streams/drv2.mp4_FUNS", drive.getStringExtra("value"));
        assertEquals(HashUtil.hashChars(TvSectionsTest.key(PhimView.class), 19), server.userAgentOf("POST /sources/get_google.php"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aDriveLinkWhosePageFailsClosesTheDialogAndPlaysNothing() throws Exception {
        PhimView screen = episodes();
        // gone4 has no page put: the dialog shows, closes once the page request fails, and no
        // activity is started.
        assertNull(tap(screen, 0));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        waitUntil(() -> !dialog.isShowing());
        assertTrue(server.requests().contains("GET /drive/file/d/gone4/view"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void theYoutubePlayerPlaysTheIdItIsGiven() throws Exception {
        PhimView screen = episodes();
        // PlayerY puts its WebView as the only child of the content view and loads the embed
        // address for yt3 with autoplay on.
        PlayerY player = Robolectric.buildActivity(PlayerY.class, tap(screen, 1)).setup().get();
        WebView web = (WebView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.youtube.com/embed/yt3?autoplay=1", shadowOf(web).getLastLoadedUrl());
    }
}
