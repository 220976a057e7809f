/*
 * The launcher: shows the sections, one fragment each, in a ViewPager with their names on a tab
 * strip. The TV sections keep their channel lists here (getChannelXX/setChannelXX), so a section
 * shown again reuses its list without a new request. A tapped channel plays in PlayerF; the
 * options menu opens the movies (Phim) and the schedule of the channel last played.
 */
package com.ixlerio.vietmobi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.ixlerio.vietmobi.data.ViewSchedule;
import com.ixlerio.vietmobi.fragments.AVFragment;
import com.ixlerio.vietmobi.fragments.DAFragment;
import com.ixlerio.vietmobi.fragments.DIFragment;
import com.ixlerio.vietmobi.fragments.HAIFragment;
import com.ixlerio.vietmobi.fragments.HTFragment;
import com.ixlerio.vietmobi.fragments.QUFragment;
import com.ixlerio.vietmobi.fragments.SCFragment;
import com.ixlerio.vietmobi.fragments.SHOWFragment;
import com.ixlerio.vietmobi.fragments.THFragment;
import com.ixlerio.vietmobi.fragments.VT2Fragment;
import com.ixlerio.vietmobi.fragments.VT3Fragment;
import com.ixlerio.vietmobi.fragments.VTFragment;

/**
 * The fields below live as long as this activity, so the section fragments can store and read back
 * values across page swipes through the public methods.
 */
public class MainActivity extends AppCompatActivity {
    // Channel lists as the server sent them ("a|b|c"), null until a section has loaded its own.
    String channelAV, channelDA, channelDI, channelHT, channelQU, channelSC, channelTH, channelVT, channelVT2, channelVT3;

    /** The sections ask for their top ad while this is 0 or less; nothing counts it up yet. */
    int sAdCount = 0;

    /** The channel last played, whose schedule the menu opens. */
    String lastChannel = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Installing the toolbar as the support action bar gives onCreateOptionsMenu a bar to
        // inflate the menu into.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // One string array both counts the pages (getCount) and names them (getPageTitle); getItem
        // maps positions 0 to 10 to fixed fragments, so with twelve names only position 11 reaches
        // the default.
        final String[] sections = getResources().getStringArray(R.array.sections);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment for
        // that position yet, so each call must return a new instance, never a shared one.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return new VT3Fragment();
                    case 1: return new VTFragment();
                    case 2: return new VT2Fragment();
                    case 3: return new SCFragment();
                    case 4: return new HTFragment();
                    case 5: return new QUFragment();
                    case 6: return new DIFragment();
                    case 7: return new THFragment();
                    case 8: return new DAFragment();
                    case 9: return new AVFragment();
                    case 10: return new HAIFragment();
                    // Every position from 11 up lands here, so a name added to the array without a
                    // matching case shows one more SHOWFragment.
                    default: return new SHOWFragment();
                }
            }

            @Override
            public int getCount() {
                return sections.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // ViewPager asks only for positions below getCount, so position indexes the array
                // within its bounds.
                return sections[position];
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items pass their argument under the key value, which the started screens read; an
        // item neither branch handles goes to the superclass and starts nothing.
        Bundle bundle = new Bundle();
        Intent intent;
        if (item.getItemId() == R.id.menu_phim) {
            bundle.putString("value", "phim");
            intent = new Intent(this, Phim.class);
        } else if (item.getItemId() == R.id.menu_schedule) {
            // lastChannel is null until playChannel has run in this activity instance, and the
            // schedule screen is started even then, with a null value.
            bundle.putString("value", lastChannel);
            intent = new Intent(this, ViewSchedule.class);
        } else {
            return super.onOptionsItemSelected(item);
        }
        intent.putExtras(bundle);
        startActivity(intent);
        return true;
    }

    /**
     * Records the channel before starting PlayerF, so a later schedule item opens this channel;
     * PlayerF receives only this one name under value.
     */
    public void playChannel(String channel, String[] channels) {
        lastChannel = channel;
        Bundle bundle = new Bundle();
        bundle.putString("value", channel);
        Intent intent = new Intent(this, PlayerF.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public int getSAdCount() {
        return sAdCount;
    }

    /**
     * Each section has a get/set pair over its own field: a getter returns null until its setter
     * has run, and a setter stores the string as given, without splitting or checking it, so the
     * same a|b|c text comes back.
     */
    public String getChannelAV() {
        return channelAV;
    }

    public void setChannelAV(String channels) {
        channelAV = channels;
    }

    public String getChannelDA() {
        return channelDA;
    }

    public void setChannelDA(String channels) {
        channelDA = channels;
    }

    public String getChannelDI() {
        return channelDI;
    }

    public void setChannelDI(String channels) {
        channelDI = channels;
    }

    public String getChannelHT() {
        return channelHT;
    }

    public void setChannelHT(String channels) {
        channelHT = channels;
    }

    public String getChannelQU() {
        return channelQU;
    }

    public void setChannelQU(String channels) {
        channelQU = channels;
    }

    public String getChannelSC() {
        return channelSC;
    }

    public void setChannelSC(String channels) {
        channelSC = channels;
    }

    public String getChannelTH() {
        return channelTH;
    }

    public void setChannelTH(String channels) {
        channelTH = channels;
    }

    public String getChannelVT() {
        return channelVT;
    }

    public void setChannelVT(String channels) {
        channelVT = channels;
    }

    public String getChannelVT2() {
        return channelVT2;
    }

    public void setChannelVT2(String channels) {
        channelVT2 = channels;
    }

    public String getChannelVT3() {
        return channelVT3;
    }

    public void setChannelVT3(String channels) {
        channelVT3 = channels;
    }
}
