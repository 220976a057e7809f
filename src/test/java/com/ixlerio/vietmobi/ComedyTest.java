/*
 * Runs the comedy section (pager position 10, HAIFragment) in Robolectric against StandInServer,
 * which before each test is filled with four pages of ten clips whose ids, titles and actors are
 * built from page and index, such as 2-7. The tests read the section's ListView through its
 * MixedAdAdapter and check the order of clips and ad rows, that scrolling asks for one page at a
 * time, the User-Agent of the page request, how ad rows fall back, and that a tapped clip reaches
 * PlayerF with its link.
 */
package com.ixlerio.vietmobi;

import static com.ixlerio.vietmobi.StandInServer.HOST;
import static com.ixlerio.vietmobi.StandInServer.showSection;
import static com.ixlerio.vietmobi.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlerio.vietmobi.adapter.MixedAdAdapter;
import com.ixlerio.vietmobi.adapter.VideoItem;
import com.ixlerio.vietmobi.data.HashUtil;
import com.ixlerio.vietmobi.fragments.HAIFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComedyTest {
    @Rule
    public StandInServer server = new StandInServer();
    MainActivity activity;
    ListView list;

    @Before
    public void showComedy() throws Exception {
        // Page n answers the query id=n; each clip's link points at streams/<id>.mp4, and all
        // clips share one picture, so the first row's image has something to load.
        for (int page = 1; page <= 4; page++) {
            StringBuilder clips = new StringBuilder("[");
            for (int i = 1; i <= 10; i++) {
                String id = page + "-" + i;
                clips.append(i > 1 ? "," : "").append("{\"id\":\"").append(id).append("\",\"title\":\"clip ").append(id)
                        .append("\",\"dienvien\":\"actor ").append(id).append("\",\"link\":\"").append(HOST)
                        .append("streams/").append(id).append(".mp4\",\"icon\":\"").append(HOST).append("images/clip.png\"}");
            }
            server.put("api/all_hai_10.php?id=" + page, clips.append("]").toString());
            server.put("images/clip.png", StandInServer.picture());
        }
        activity = Robolectric.setupActivity(MainActivity.class);
        // setupActivity brings MainActivity to resumed; showSection then brings position 10
        // forward and returns its HAIFragment, whose view holds the list that titles() reads.
        list = showSection(activity, 10, HAIFragment.class).getView().findViewById(R.id.TVListView);
    }

    List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((VideoItem) list.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    @Test
    public void clipsComeLastFirstWithTheirActorsAndTheAdRowsPageByPage() throws Exception {
        // The ten clips of page 1 plus one ad row make 11; the clips come newest first, 1-10 down
        // to 1-1, with the ad row titled 113 at position 5, between 1-6 and 1-5.
        waitUntil(() -> list.getAdapter().getCount() == 11);
        assertEquals(List.of("clip 1-10", "clip 1-9", "clip 1-8", "clip 1-7", "clip 1-6", "113", "clip 1-5"), titles().subList(0, 7));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("clip 1-10", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Diễn viên: actor 1-10", ((TextView) row.findViewById(R.id.dienvien)).getText().toString());
        waitUntil(() -> ((ImageView) row.findViewById(R.id.image)).getDrawable() != null);
        // The expected User-Agent is computed with the same HashUtil call on the section's key and
        // 16 rather than written out.
        assertEquals(HashUtil.hashCharsWithMonth(TvSectionsTest.key(HAIFragment.class), 16),
                server.userAgentOf("GET /api/all_hai_10.php?id=1"));

        // Scrolling to the end asks for the next page, once.
        for (int count : new int[]{22, 33}) {
            // Selecting the last row brings the list's end on screen, which must cause exactly one
            // page request per step: 11 rows become 22 after page 2, then 33 after page 3, and
            // page 4 is never asked for.
            list.setSelection(list.getAdapter().getCount() - 1);
            waitUntil(() -> list.getAdapter().getCount() == count);
        }
        // With every page full, ad rows sit at positions 5, 15 and 25 and alternate between 113
        // and 114: page 2 starts at 11 with clip 2-10, and page 3 ends at 32 with clip 3-1.
        List<String> titles = titles();
        assertEquals("114", titles.get(15));
        assertEquals("113", titles.get(25));
        assertEquals("clip 2-10", titles.get(11));
        assertEquals("clip 3-1", titles.get(32));
        List<String> pages = server.requests();
        // Dropping every other request leaves only the page requests, in order, so ids 1, 2 and 3
        // must each have been fetched once.
        pages.removeIf(r -> !r.startsWith("GET /api/all_hai_10.php"));
        assertEquals(List.of("GET /api/all_hai_10.php?id=1", "GET /api/all_hai_10.php?id=2", "GET /api/all_hai_10.php?id=3"), pages);

        // Both kinds of ad row fail over to AdMob, then to the empty row; shown again, they ask for no new ad.
        MixedAdAdapter adapter = (MixedAdAdapter) list.getAdapter();
        // adView holds the AdMob layout (adView1); once both ads have failed, rows 5 and 15 come
        // back as plain views rather than layouts, and the same adView and tvAdView objects
        // remain, so rebuilding a row creates no new ad.
        View fallback = adapter.adView;
        View tvAd = adapter.tvAdView;
        assertNotNull(fallback.findViewById(R.id.adView1));
        for (int adRow : new int[]{5, 15}) {
            assertFalse(list.getAdapter().getView(adRow, null, list) instanceof ViewGroup);
        }
        assertSame(fallback, adapter.adView);
        assertSame(tvAd, adapter.tvAdView);
    }

    @Test
    public void aShortFirstPageShowsItsClipsAndThenTheAdRow() throws Exception {
        // Both clips have an empty link and share the icon; they still list newest first, with the
        // ad row 113 right after them at position 2.
        String icon = "\"link\":\"\",\"icon\":\"" + HOST + "images/clip.png\"}";
        server.put("api/all_hai_10.php?id=1", "[{\"id\":\"1\",\"title\":\"one\",\"dienvien\":\"a\"," + icon
                + ",{\"id\":\"2\",\"title\":\"two\",\"dienvien\":\"b\"," + icon + "]");
        // A fresh activity is needed, because the one built in showComedy may already have loaded
        // the full page 1 that this reply replaces.
        list = showSection(Robolectric.setupActivity(MainActivity.class), 10, HAIFragment.class).getView().findViewById(R.id.TVListView);
        // The short page leaves the list near its end, so the next page comes, its ad row after it too.
        waitUntil(() -> list.getAdapter().getCount() == 14);
        // Page 2 follows from position 3, clip 2-10 first, and its ten clips fill 3 to 12, so the
        // second ad row, 114, is the fourteenth row, at 13.
        assertEquals(List.of("two", "one", "113", "clip 2-10"), titles().subList(0, 4));
        assertEquals("114", titles().get(13));
    }

    @Test
    public void aTappedClipPlaysItsLinkDirectlyWithTheMediaController() throws Exception {
        server.put("streams/1-10.mp4", "clip");
        waitUntil(() -> list.getAdapter().getCount() == 11);
        // Tapping row 0 picks clip 1-10; the started intent's value is its link with _FUNS
        // appended, while PlayerF, built from that intent, fetches the link without the suffix as
        // its last request and gives the video view a media controller.
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HOST + "streams/1-10.mp4_FUNS", intent.getStringExtra("value"));

        PlayerF player = Robolectric.buildActivity(PlayerF.class, intent).setup().get();
        waitUntil(player::isFinishing);
        assertNotNull(PlayerFTest.field(player.findViewById(R.id.surface_view), "mediaController"));
        List<String> requests = server.requests();
        assertEquals("GET /streams/1-10.mp4", requests.get(requests.size() - 1));
    }
}
