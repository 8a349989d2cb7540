/*
 * Checks MainActivity and a player activity under Robolectric: the launcher grid's items, its
 * column count on a phone and a tablet, tap navigation, the share menu item, and the player's ad
 * and up navigation. Host.reset runs before each test.
 */
package com.galberia.hainistuiwimboharmonize;

import static com.galberia.hainistuiwimboharmonize.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    /**
     * Runs pending main-thread work first, since the span count may only be set after layout.
     */
    private static int spans(MainActivity activity) {
        idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    @Test
    public void theLauncherListsThePlayersAndATapOpensOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Player Two", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertEquals("a phone gets the columns asked for", 2, spans(activity));
        // A tap on the second row opens the matching player activity; the launcher itself has
        // dashboardIndex -1 and shows no ad.
        list.getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audioplayer_1580605932_7bffe2a776.class.getName(), started.getComponent().getClassName());
        assertEquals(-1, activity.dashboardIndex);
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void aTabletGridGetsMoreColumns() {
        // Reference width 360 px for 2 columns: 180 px a column; 1280 px / 7 is closest.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(7, spans(activity));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        ViewGroup parent = (ViewGroup) list.getParent();
        // Detaching and reattaching the list must leave the column count at 7.
        parent.removeView(list);
        parent.addView(list);
        assertEquals("attached again, the grid keeps its columns", 7, spans(activity));
    }

    @Test
    public void theShareItemOffersTheAppsShareText() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.share).isVisible());
        // The share item is visible, and clicking it starts a chooser that wraps ACTION_SEND
        // carrying the share text.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPlayerShowsAnAdAndItsUpButtonGoesBackToTheDashboard() {
        Audioplayer_1580605936_6645c6fbbd player = Robolectric.buildActivity(Audioplayer_1580605936_6645c6fbbd.class).setup().get();
        // This player has dashboardIndex 2 and adds exactly one child to contentAdLayout.
        assertEquals(2, player.dashboardIndex);
        assertEquals(1, ((LinearLayout) player.findViewById(R.id.contentAdLayout)).getChildCount());
        // handleOptionsItem returns false for an id it does not handle.
        assertFalse(MenuActions.handleOptionsItem(player, new RoboMenuItem(12345)));
        // Home (up) starts MainActivity and finishes the player.
        assertTrue(player.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(player).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(player.isFinishing());
    }
}
