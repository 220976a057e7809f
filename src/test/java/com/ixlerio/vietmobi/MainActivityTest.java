package com.ixlerio.vietmobi;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.widget.GridView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void startShowsTheSectionsAndTheFirstSectionsChannels() throws Exception {
        server.put("api/vtv.php", "vtv1|vtv2|vtv3|vtv4|vtv5|vtv6|vtv7");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) names.add(pager.getAdapter().getPageTitle(i).toString());
        assertEquals(List.of("VTV", "VTVcab", "VTC", "SCTV", "HTVC", "Quốc tế", "Địa phương", "Thể thao",
                "Đặc biệt", "AVG", "Hài", "TV Show"), names);

        GridView grid = activity.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.TVGridView);
        StandInServer.waitUntil(() -> grid.getAdapter() != null);
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) cells.add((String) grid.getAdapter().getItem(i));
        assertEquals(8, cells.size());
        cells.remove("113");
        assertEquals(List.of("vtv1", "vtv2", "vtv3", "vtv4", "vtv5", "vtv6", "vtv7"), cells);
    }
}
