package ru.rallerel.gelios.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // job 2
    @Test
    public void fourTabsAndTitleFollowsTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabHost tabHost = activity.findViewById(R.id.tabHost);
        String[] tags = {"tab_last_location", "tab_messages", "tab_history", "tab_settings"};
        String[] titles = {"Last location", "Messages", "History", "Settings"};
        assertEquals(titles[0], activity.getSupportActionBar().getTitle());
        for (int i = 3; i >= 0; i--) {
            assertNotNull(shadowOf(tabHost).getSpecByTag(tags[i]));
            tabHost.setCurrentTab(i);
            assertEquals(titles[i], activity.getSupportActionBar().getTitle());
        }
    }
}
