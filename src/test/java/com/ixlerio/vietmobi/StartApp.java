package com.ixlerio.vietmobi;

import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.GridView;
import android.widget.ImageView;

import apiserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

/**
 * Stand-in for the device that hosts the app (the README's start command, not a test): starts
 * the stand-in server on the sample catalog (stubs/catalog), creates MainActivity under
 * Robolectric, runs its main looper until the first section has loaded its channels and their
 * logos, prints what the screen shows, then stops.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start(8089, Paths.get("stubs/catalog"));
        try {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
            StringBuilder screen = new StringBuilder(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle() + "\nSections:");
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                screen.append(" [").append(pager.getAdapter().getPageTitle(i)).append("]");
            }

            GridView grid = activity.getSupportFragmentManager().getFragments().get(pager.getCurrentItem())
                    .getView().findViewById(R.id.TVGridView);
            StandInServer.waitUntil(() -> {
                if (grid.getAdapter() == null || grid.getChildCount() < grid.getAdapter().getCount()) return false;
                for (int i = 0; i < grid.getChildCount(); i++) {
                    if (((ImageView) grid.getChildAt(i).findViewById(R.id.imageC)).getDrawable() == null) return false;
                }
                return true;
            });
            screen.append("\nSection ").append(pager.getAdapter().getPageTitle(pager.getCurrentItem()))
                    .append(", a grid of ").append(grid.getChildCount()).append(" cells:");
            for (int i = 0; i < grid.getChildCount(); i++) {
                String channel = (String) grid.getAdapter().getItem(i);
                Drawable logo = ((ImageView) grid.getChildAt(i).findViewById(R.id.imageC)).getDrawable();
                screen.append(String.format("%n  %-8s logo %dx%d", channel.equals("113") ? "ad cell" : channel,
                        logo.getIntrinsicWidth(), logo.getIntrinsicHeight()));
            }
            System.out.println(screen);
        } finally {
            server.stop();
        }
    }
}
