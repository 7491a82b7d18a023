/*
 * Launches HomeActivity and checks its station list: twenty entries titled from each station's
 * title string, and a click that starts that station's screen.
 */
package com.mivorio.dev516441.app912874;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    private final ListView list = (ListView) home.findViewById(R.id.station_list);

    @Test
    public void listsTheTwentyStationsByTitle() {
        ListAdapter stations = list.getAdapter();
        assertEquals(20, stations.getCount());
        assertEquals(home.getString(R.string.Radio252247_activity_title), stations.getItem(0));
        assertEquals(home.getString(R.string.Radio252268_activity_title), stations.getItem(19));
    }

    @Test
    public void clickOnAStationStartsItsScreen() {
        // Position 12 is expected to open Radio252260, so the list must skip station 59 between
        // positions 11 and 12.
        list.performItemClick(null, 12, 12);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.mivorio.dev516441.app912874.Radio252260", started.getComponent().getClassName());
    }
}
