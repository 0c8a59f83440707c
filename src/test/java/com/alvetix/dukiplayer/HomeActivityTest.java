/*
 * Robolectric tests of the home screen at start-up. One checks the toolbar, the three labelled
 * tabs and the first page with default preferences. The other writes the welcome-tab and tab-text
 * preferences first, then drives connectivity broadcasts to show the offline banner and hide it
 * again.
 */
package com.alvetix.dukiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void pointAtStandInServer() throws Exception {
        // Both tests start from TestHost.reset(); only the first also grants storage.
        TestHost.reset();
    }

    @Test
    public void startShowsToolbarAndThreeLabelledTabs() {
        TestHost.grantStorage();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Duki Player", toolbar.getTitle());
        assertNotNull(toolbar.getMenu().findItem(R.id.action_search));
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Local", tabs.getTabAt(0).getText());
        assertEquals("YouTube", tabs.getTabAt(1).getText());
        assertEquals("LiveLeak", tabs.getTabAt(2).getText());
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        // The frameHome container starts hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.frameHome).getVisibility());
    }

    @Test
    public void welcomeTabTabTextAndOfflineBanner() {
        // Written before the activity is built, so onCreate reads them: welcome tab "2" selects
        // the third page (index 2), and false for tab text leaves the tabs without labels.
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
                .putString("pref_welcome_tab", "2").putBoolean("pref_tab_text", false).commit();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(tabs.getTabAt(2).isSelected());
        // An unlabelled tab reports null text, not an empty string.
        assertNull(tabs.getTabAt(0).getText());

        // Losing the network shows the offline banner.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network set, this broadcast should bring up the top banner.
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        TestHost.idleUntil(() -> activity.findViewById(R.id.llMainTopSnakbar).getVisibility() == View.VISIBLE);

        // On API 22 a device with wifi and no mobile radio is online.
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile is removed and wifi is set connected, so only wifi is available.
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // SDK_INT is forced to 22 for this check, and the finally block sets it back to 35 so the
        // change does not outlast the test even if the wait fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
            // The wait ends once the banner is gone, which is how the activity reports being back
            // online.
            TestHost.idleUntil(() -> activity.findViewById(R.id.llMainTopSnakbar).getVisibility() == View.GONE);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
