/*
 * Checks MainActivity in Robolectric against StandInServer. The pager must name its twelve
 * sections in order, the first section must fill its grid from a pipe-separated reply, and the
 * menu's schedule item must open the page of the channel last played, show a progress dialog until
 * loading ends, and finish when no channel has been played. schedule() and page() let one test
 * open several schedules in turn.
 */
package com.ixlerio.vietmobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.GridView;

import com.ixlerio.vietmobi.data.ViewSchedule;
import com.ixlerio.vietmobi.fragments.VT3Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void startShowsTheSectionsAndTheFirstSectionsChannels() throws Exception {
        // The section at position 0 (VT3Fragment) reads this reply, and its seven names must reach
        // the grid in reply order.
        server.put("api/vtv.php", "vtv1|vtv2|vtv3|vtv4|vtv5|vtv6|vtv7");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) names.add(pager.getAdapter().getPageTitle(i).toString());
        assertEquals(List.of("VTV", "VTVcab", "VTC", "SCTV", "HTVC", "Quốc tế", "Địa phương", "Thể thao",
                "Đặc biệt", "AVG", "Hài", "TV Show"), names);

        GridView grid = StandInServer.showSection(activity, 0, VT3Fragment.class).getView().findViewById(R.id.TVGridView);
        StandInServer.waitUntil(() -> grid.getAdapter() != null);
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) cells.add((String) grid.getAdapter().getItem(i));
        // The grid holds eight items, the seven channels plus one item equal to 113; remove drops
        // that first match and leaves the channels in order.
        assertEquals(8, cells.size());
        cells.remove("113");
        assertEquals(List.of("vtv1", "vtv2", "vtv3", "vtv4", "vtv5", "vtv6", "vtv7"), cells);
    }

    /** Opens the schedule from the menu after the channel has been played. */
    ViewSchedule schedule(String channel) {
        // Each call builds a fresh MainActivity, so lastChannel starts null; playChannel sets it,
        // and the PlayerF intent it starts is consumed so that the next started activity is the
        // schedule's.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        if (channel != null) {
            activity.playChannel(channel, new String[]{channel});
            shadowOf(activity).getNextStartedActivity();
        }
        shadowOf(activity).clickMenuItem(R.id.menu_schedule);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(ViewSchedule.class, intent).setup().get();
    }

    static String page(ViewSchedule schedule) {
        return shadowOf((WebView) schedule.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void theScheduleShowsThePageOfTheChannelLastPlayed() {
        ViewSchedule schedule = schedule("vtv1");
        assertEquals("Kênh: VTV1", schedule.getSupportActionBar().getTitle());
        assertEquals("http://www.schedule-host.example/data/lich/vtv1.php", page(schedule));
        // The dialog shown while the page loads stays up at progress 60 and is hidden only once
        // progress reaches 100.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        WebView web = (WebView) schedule.findViewById(R.id.web_view);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 60);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Channels vl1 and vl2 are looked up under page names other than their own, unlike vtv1,
        // whose page name is the channel itself; with no channel played, ViewSchedule finishes at
        // once.
        assertEquals("http://www.schedule-host.example/data/lich/thvl1.php", page(schedule("vl1")));
        assertEquals("http://www.schedule-host.example/data/lich/thvl2.php", page(schedule("vl2")));
        assertTrue(schedule(null).isFinishing());
    }
}
