package com.ixlerio.vietmobi;

import static com.ixlerio.vietmobi.StandInServer.showSection;
import static com.ixlerio.vietmobi.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.facebook.ads.AdView;
import com.ixlerio.vietmobi.data.HashUtil;
import com.ixlerio.vietmobi.fragments.SHOWFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TvSectionsTest {
    /**
     * Index i of both arrays is pager position i; PAGES names the served file api/<page>.php for
     * that section.
     */
    static final String[] PAGES = {"vtv", "vtvcab", "vtc", "sctv", "htvc", "quocte", "diaphuong", "thethaom", "dacbiet", "avg"};
    /**
     * CACHES[i] builds both the fragment class name <prefix>Fragment and the MainActivity getter
     * getChannel<prefix>.
     */
    static final String[] CACHES = {"VT3", "VT", "VT2", "SC", "HT", "QU", "DI", "TH", "DA", "AV"};

    @Rule
    public StandInServer server = new StandInServer();
    MainActivity activity;

    @Before
    public void start() throws Exception {
        for (String page : PAGES) {
            // Each list is seven channels joined by "|", such as "vtv1|vtv2|…|vtv7", so a shown
            // grid should hold eight cells with the ad cell.
            server.put("api/" + page + ".php", page + "1|" + page + "2|" + page + "3|" + page + "4|" + page + "5|" + page + "6|" + page + "7");
        }
        // Created after the lists are written, since the activity's sections can ask for them as
        // soon as it is set up.
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    static Class<? extends Fragment> type(int section) throws ClassNotFoundException {
        // For section 0 this resolves com.ixlerio.vietmobi.fragments.VT3Fragment; a prefix without
        // a class throws ClassNotFoundException.
        return Class.forName("com.ixlerio.vietmobi.fragments." + CACHES[section] + "Fragment").asSubclass(Fragment.class);
    }

    /** Shows the section and waits until its grid has its channels. */
    Fragment show(int section) throws ClassNotFoundException {
        Fragment fragment = showSection(activity, section, type(section));
        // showSection only waits for the view; the adapter is set once the list request answers.
        waitUntil(() -> grid(fragment).getAdapter() != null);
        return fragment;
    }

    static GridView grid(Fragment section) {
        return section.getView().findViewById(R.id.TVGridView);
    }

    static List<String> cells(GridView grid) {
        List<String> cells = new ArrayList<>();
        // Reads the adapter, not the child views, so cells not laid out still count.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) cells.add((String) grid.getAdapter().getItem(i));
        return cells;
    }

    @Test
    public void eachSectionShowsItsChannelsWithOneAdCellAndKeepsTheList() throws Exception {
        for (int section = 0; section < PAGES.length; section++) {
            List<String> cells = cells(grid(show(section)));
            String page = PAGES[section];
            int ad = cells.indexOf("113");
            // With eight cells, index 2 through 7 is accepted, so the ad never takes either of the
            // first two cells.
            assertTrue(page + " ad cell at " + ad, ad >= 2 && ad <= 7);
            cells.remove(ad);
            assertEquals(List.of(page + "1", page + "2", page + "3", page + "4", page + "5", page + "6", page + "7"), cells);
            // The getter is called by reflection and must return the raw "|"-joined text as
            // served.
            assertEquals(page + "1|" + page + "2|" + page + "3|" + page + "4|" + page + "5|" + page + "6|" + page + "7",
                    MainActivity.class.getMethod("getChannel" + CACHES[section]).invoke(activity));
        }
        List<String> requests = server.requests();
        // Each list is fetched exactly once across all sections.
        for (String page : PAGES) assertEquals(1, requests.stream().filter(("GET /api/" + page + ".php")::equals).count());

        // The first section's view was dropped on the way; shown again it reuses the kept list.
        int before = server.requests().size();
        // Eight cells again: seven channels plus the ad cell.
        assertEquals(8, cells(grid(show(0))).size());
        assertTrue(server.requests().subList(before, server.requests().size()).stream().noneMatch(r -> r.startsWith("GET /api/")));
    }

    @Test
    public void aOneChannelListShowsItsChannelAndThenTheAdCell() throws Exception {
        // Overwrites the seven-channel lists before a fresh activity is made, since the one from
        // start() may already have fetched them.
        for (String page : PAGES) server.put("api/" + page + ".php", page + "1");
        activity = Robolectric.setupActivity(MainActivity.class);
        for (int section = 0; section < PAGES.length; section++) {
            // With one channel the ad cell can only follow it.
            assertEquals(List.of(PAGES[section] + "1", "113"), cells(grid(show(section))));
        }
    }

    @Test
    public void aListThatFailsToLoadStopsTheSpinnerAndSaysSo() throws Exception {
        // Lets the first activity's early requests be answered before the files go, so only the
        // second activity's failures reach the toast count checked below.
        waitUntil(() -> activity.getChannelVT3() != null && activity.getChannelVT() != null);
        // Removed files answer 404.
        for (String page : PAGES) server.remove("api/" + page + ".php");
        activity = Robolectric.setupActivity(MainActivity.class);
        for (int section = 0; section < PAGES.length; section++) {
            View progress = showSection(activity, section, type(section)).getView().findViewById(R.id.progress);
            waitUntil(() -> progress.getVisibility() == View.GONE);
        }
        // One toast per failed section.
        assertEquals(PAGES.length, ShadowToast.shownToastCount());
        assertEquals("Không tải được danh sách kênh", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingBeforeTheListOrTheTopAdArrivesCrashesNothing() throws Exception {
        // A one-item JSON list for the non-channel section, checked below by an adapter count of
        // 1.
        server.put("api/all_vod_tv.php", "[{\"id\":\"1\",\"title\":\"show\",\"icon\":\"" + StandInServer.HOST + "images/show.png\"}]");
        // Left while every section asks for its list...
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        // Positions 0 to 11, without smooth scrolling, so the pager creates every section in turn.
        for (int section = 0; section < 12; section++) ((ViewPager) left.get().findViewById(R.id.pager)).setCurrentItem(section, false);
        left.pause().stop().destroy();
        // Waits until the last list and the JSON are requested, then keeps the looper running
        // another second so their answers arrive after the activity is destroyed.
        waitUntil(() -> server.requests().containsAll(List.of("GET /api/avg.php", "GET /api/all_vod_tv.php")));
        long end = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > end);

        // ...and, one section at a time, once its list shows, before its ad is asked for.
        for (int section = 0; section < 12; section++) {
            // Position 10 is not visited in this pass.
            if (section == 10) continue;
            ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
            activity = shown.get();
            if (section < PAGES.length) {
                show(section);
            } else {
                // Position 11 holds a SHOWFragment, whose grid fills from the JSON list instead of
                // a channel list.
                GridView shows = showSection(activity, section, SHOWFragment.class).getView().findViewById(R.id.TVGridView);
                waitUntil(() -> shows.getAdapter().getCount() == 1);
            }
            shown.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }

    @Test
    public void eachSectionLaysOutEveryCellWhereverTheAdCellFalls() throws Exception {
        for (int section = 0; section < PAGES.length; section++) {
            Fragment fragment = show(section);
            Set<Integer> slots = new HashSet<>();
            // Stops once all six slots from 2 to 7 are seen, or after 200 visits; with random
            // slots, 200 visits leave little chance of one going unseen.
            for (int visit = 0; visit < 200 && slots.size() < 6; visit++) {
                // Made again, as the pager does at the section's next visit: the ad cell at a new random slot.
                activity.getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commitNow();
                waitUntil(() -> grid(fragment).getAdapter() != null);
                // Lets posted layout work finish before the children are measured.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                GridView grid = grid(fragment);
                int ad = cells(grid).indexOf("113");
                slots.add(ad);
                // All eight cells are laid out as child views, whatever the ad slot.
                assertEquals(PAGES[section] + " with the ad cell at " + ad, 8, grid.getChildCount());
                // The eighth cell ends inside the grid, so every cell fits without scrolling.
                assertTrue(grid.getChildAt(7).getBottom() <= grid.getHeight());
            }
            assertEquals(Set.of(2, 3, 4, 5, 6, 7), slots);
        }
    }

    @Test
    public void aTapOnAChannelPlaysItAndTheScheduleIsForThatChannel() throws Exception {
        GridView grid = grid(show(3));
        // Child index and adapter position match, as the grid has no header.
        int position = cells(grid).indexOf("sctv2");
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerF.class.getName(), play.getComponent().getClassName());
        assertEquals("sctv2", play.getStringExtra("value"));

        // The schedule menu uses the channel last tapped, so it carries "sctv2" too.
        shadowOf(activity).clickMenuItem(R.id.menu_schedule);
        Intent schedule = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ixlerio.vietmobi.data.ViewSchedule", schedule.getComponent().getClassName());
        assertEquals("sctv2", schedule.getStringExtra("value"));
    }

    @Test
    public void everyAdFailsOverToTheStartAppBanner() throws Exception {
        for (int section = 0; section < PAGES.length; section++) {
            View root = show(section).getView();
            View banner = root.findViewById(R.id.startAppBanner);
            waitUntil(() -> banner.getVisibility() == View.VISIBLE);
            ViewGroup container = root.findViewById(R.id.adViewContainer);
            assertEquals(View.GONE, container.getVisibility());
            // The failed AdView stays in its container while the container is hidden.
            assertTrue(container.getChildAt(0) instanceof AdView);
            assertEquals(View.GONE, root.findViewById(R.id.adView1).getVisibility());
            assertEquals(View.GONE, root.findViewById(R.id.adView2).getVisibility());

            // Laid out again, the grid asks for no new ad, so no second banner comes.
            ((ArrayAdapter<?>) grid(show(section)).getAdapter()).notifyDataSetChanged();
            // Two seconds give any new ad request time to be posted and answered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(1, container.getChildCount());
        }
    }

    @Test
    public void requestsCarryTheUserAgentOfTheSectionsKey() throws Exception {
        for (int section = 0; section < PAGES.length; section++) {
            char[] key = key(show(section).getClass());
            // The hash of the fragment's static key with 19 must equal the User-Agent sent with
            // that section's list request.
            assertEquals(HashUtil.hashChars(key, 19), server.userAgentOf("GET /api/" + PAGES[section] + ".php"));
        }
    }

    /** The key that a screen derives its User-Agent from: its one static char array. */
    static char[] key(Class<?> screen) throws IllegalAccessException {
        for (Field field : screen.getDeclaredFields()) {
            // The first static char[] field found is taken; getDeclaredFields skips inherited
            // fields.
            if (field.getType() == char[].class && Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                return (char[]) field.get(null);
            }
        }
        // A screen class with no static char[] field fails the test here instead of with a null
        // key.
        throw new AssertionError(screen + " has no key");
    }
}
