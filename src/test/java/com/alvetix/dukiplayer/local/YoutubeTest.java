/*
 * Drives HomeActivity's YouTube tab under Robolectric and waits, through TestHost.idleUntil, for
 * the lists and panels that worker threads fill in. Before each test, the static YouTubeApi client
 * is cleared by reflection so that it is rebuilt from the current preferences. Pointing
 * pref_youtube_url at a port nothing listens on turns requests into connection failures. The list
 * is read by binding a view holder for every adapter position, so off-screen rows count too. The
 * final test calls the duration, count and feed rules directly.
 */
package com.alvetix.dukiplayer.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvetix.dukiplayer.HomeActivity;
import com.alvetix.dukiplayer.R;
import com.alvetix.dukiplayer.TestHost;
import com.alvetix.dukiplayer.YouTubeApi;
import com.alvetix.dukiplayer.adapter.VideoListAdapter;
import com.alvetix.dukiplayer.model.HistoryEntry;
import com.alvetix.dukiplayer.util.NumberFormatter;
import com.google.android.youtube.player.PlaceholderPlayer;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The YouTube tab and YouTube playback against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeTest {

    @Before
    public void setUp() throws Exception {
        // The client is built once per JVM from the setting read then: build it again from ours.
        resetClient();
        TestHost.reset();
        TestHost.grantStorage();
    }

    /**
     * set(null, null) takes no instance because the field is static. The tests call this again
     * after changing pref_youtube_url, because the setting is read only when the client is built.
     */
    private static void resetClient() throws Exception {
        Field client = YouTubeApi.class.getDeclaredField("youTube");
        client.setAccessible(true);
        client.set(null, null);
    }

    /**
     * setup() takes the activity through create, start and resume. Tab index 1 is the YouTube tab
     * these tests rely on. The method returns at once and does not wait for the list to load.
     */
    private static HomeActivity openTab(ActivityController<HomeActivity> controller) {
        HomeActivity activity = controller.setup().get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        return activity;
    }

    /**
     * The lookup searches inside drawer_layout_youtube, so recycler_view resolves within the
     * YouTube tab's layout and not any other view with that id.
     */
    private static RecyclerView list(HomeActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.drawer_layout_youtube).findViewById(R.id.recycler_view);
    }

    /** "title|channel|duration" of each row as the list binds it; null for an ad row. */
    private static List<String> rows(RecyclerView view) {
        RecyclerView.Adapter adapter = view.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // View type 0 is taken as the ad row and recorded as null, which matches the null
            // entries YouTubeApi.fetchVideos puts in its list.
            if (adapter.getItemViewType(i) == 0) {
                rows.add(null);
                continue;
            }
            // Every other row is bound into a fresh holder of type 1, so rows outside the visible
            // layout can be read too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(view, 1);
            adapter.bindViewHolder(holder, i);
            // R.id.count carries the channel name here, e.g. "Morning Piano on the Harbour|Harbour
            // Lights Studio|4:13".
            rows.add(text(holder.itemView, R.id.title) + "|" + text(holder.itemView, R.id.count) + "|"
                    + text(holder.itemView, R.id.duration));
        }
        return rows;
    }

    /** The text of the view with the id, or of the first child when the id is 0. */
    private static String text(View view, int id) {
        // Id 0 is used for PlaceholderPlayer, whose first child is its label. A view that is not a
        // TextView fails with ClassCastException.
        return ((TextView) (id == 0 ? ((ViewGroup) view).getChildAt(0) : view.findViewById(id))).getText().toString();
    }

    /** Waits until the list shows a new adapter holding the given number of rows. */
    private static List<String> awaitRows(final RecyclerView view, final RecyclerView.Adapter old, final int count) {
        // The adapter must differ from old, so passing the current adapter waits for a replacement
        // even when the count is unchanged (the refresh below expects 1 row again). Passing null
        // accepts the first adapter with the right count.
        TestHost.idleUntil(() -> view.getAdapter() != null && view.getAdapter() != old
                && view.getAdapter().getItemCount() == count);
        return rows(view);
    }

    /**
     * Returns true so the call can sit in a && chain or an idleUntil condition. An interrupt fails
     * the test.
     */
    private static boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return true;
    }

    /** Waits, with the main looper stopped, until no worker thread runs the list fragment's code. */
    private static void awaitWorkers() {
        // Polls every 50 ms for at most 20 s and returns quietly on timeout. busy starts true so
        // that at least one scan runs.
        long end = System.currentTimeMillis() + 20000;
        boolean busy = true;
        while (busy && sleep(50) && System.currentTimeMillis() < end) {
            busy = false;
            // Any frame from a nested or anonymous class of YoutubeFragment (a name beginning
            // "YoutubeFragment$") on any thread counts as busy. The main looper is not run here,
            // so the results those workers post stay queued.
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
                for (StackTraceElement frame : stack) busy |= frame.getClassName().startsWith(YoutubeFragment.class.getName() + "$");
        }
    }

    /**
     * Binds a free port and closes it on leaving the try block, so the URL names a port with no
     * listener. Requests there fail with java.net.ConnectException, as the details test checks.
     */
    private static String closedUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    /**
     * Depth-first search that includes the view itself. It returns the first match in child order,
     * or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void youtubeTabListsFiltersAndSearches() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class);
        HomeActivity activity = openTab(controller);
        RecyclerView view = list(activity);
        // The first load gives 10 rows in 2 columns. With default settings no row has "Explicit"
        // in it.
        List<String> rows = awaitRows(view, null, 10);
        assertEquals(2, ((GridLayoutManager) view.getLayoutManager()).getSpanCount());
        assertTrue(rows.contains("Morning Piano on the Harbour|Harbour Lights Studio|4:13"));
        assertFalse(rows.toString().contains("Explicit"));

        shadowOf(activity).clickMenuItem(R.id.action_category);
        final DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout_youtube);
        // The drawer slides in as it is drawn: let the frames pass.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // Ten steps of 50 ms give 500 ms of animation, and each step draws a frame.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(canvas);
        }
        assertTrue(drawerLayout.isDrawerOpen(Gravity.END));
        final NavigationView drawer = (NavigationView) activity.findViewById(R.id.right_youtube_navigation);
        // The category menu fills in later. Its 4 items include "All" at position 0 and "Sports"
        // under item id 1.
        TestHost.idleUntil(() -> drawer.getMenu().size() == 4);
        assertEquals("All", drawer.getMenu().getItem(0).getTitle());
        assertEquals("Sports", drawer.getMenu().findItem(1).getTitle());
        // Choosing item id 1 reloads the list with 3 rows. Choosing id -1 afterwards brings back
        // the full 10.
        drawer.getMenu().performIdentifierAction(1, 0);
        rows = awaitRows(view, view.getAdapter(), 3);
        assertEquals("Top 10 Goals of the Season|Northfield Media|12:05", rows.get(0));
        drawer.getMenu().performIdentifierAction(-1, 0);
        awaitRows(view, view.getAdapter(), 10);

        // The activity is paused before the preferences change so that resume triggers a new load.
        // commit() writes them synchronously.
        controller.pause();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_safe_mode", false)
                .putString("pref_display_style", "1").commit();
        // With safe mode off there are 12 rows, including "Explicit" ones. Display style "1" gives
        // 1 column.
        controller.resume();
        assertTrue(awaitRows(view, view.getAdapter(), 12).toString().contains("Explicit"));
        assertEquals(1, ((GridLayoutManager) view.getLayoutManager()).getSpanCount());

        shadowOf(activity).clickMenuItem(R.id.action_search);
        EditText field = find(activity.findViewById(R.id.search_view), EditText.class);
        field.setText("lighthouse");
        // IME_ACTION_SEARCH is sent straight to the field, so no keyboard event is needed.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A layout pass once the search has ended, before its one row is shown, lays out the 12 old.
        awaitWorkers();
        // The measure and layout reuse the view's current size with EXACTLY specs while the search
        // result is still queued. awaitRows then lets the result in and expects its single row.
        view.requestLayout();
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        assertEquals("How a Lighthouse Lens Works|Harbour Lights Studio|15:00", awaitRows(view, view.getAdapter(), 1).get(0));

        // Pulled down, the list reloads the same query.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is SwipeRefreshLayout's private field holding the OnRefreshListener. Calling
        // the listener directly stands in for the drag gesture, and this depends on that field
        // name.
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(activity.findViewById(R.id.drawer_layout_youtube)
                .findViewById(R.id.swiperefresh))).onRefresh();
        // A new adapter with 1 row means the "lighthouse" query was repeated. The unfiltered list
        // would have 10 or 12 rows.
        awaitRows(view, view.getAdapter(), 1);
    }

    @Test
    public void tappedVideoPlaysWithDetailsShareAndAutoplay() {
        HomeActivity activity = openTab(Robolectric.buildActivity(HomeActivity.class));
        RecyclerView view = list(activity);
        awaitRows(view, null, 10);
        view.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title).performClick();

        final View panel = activity.findViewById(R.id.dragPanel);
        TestHost.idleUntil(() -> panel.findViewById(R.id.tvTitle) != null && text(panel, R.id.tvTitle).length() > 0
                && ((RecyclerView) panel.findViewById(R.id.recycler_view)).getAdapter() != null);
        // Twenty idles of 50 ms each, about 1 s, let any later related-list load land before the
        // list is read.
        for (int i = 0; i < 20; i++) TestHost.idleUntil(() -> sleep(50)); // no later list replaces it
        RecyclerView related = (RecyclerView) panel.findViewById(R.id.recycler_view);
        // Id 0 reads the player's label, which names the loaded video id.
        assertEquals("YouTube video yt-music-01 is playing", text(find(panel, PlaceholderPlayer.class), 0));
        assertEquals("Morning Piano on the Harbour", text(panel, R.id.tvTitle));
        // Counts appear in short form: 1M views, 21K likes, 312 dislikes.
        assertEquals("1M", text(panel, R.id.tvViewCount));
        assertEquals("21K", text(panel, R.id.tbtnLike));
        assertEquals("312", text(panel, R.id.tbtnDislike));
        assertEquals("A calm solo piano piece recorded at dawn by the harbour.", text(panel, R.id.tvDescription));
        List<String> rows = rows(related);
        // The 4 related rows leave out the video that is playing.
        assertEquals(4, rows.size());
        assertFalse(rows.toString().contains("Morning Piano"));
        assertTrue(rows.contains("How a Lighthouse Lens Works|Harbour Lights Studio|15:00"));

        panel.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The click starts a chooser. The share intent is inside it under EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://youtube.com/watch?v=yt-music-01"));

        // After autoplay is turned on, endVideo reports onVideoEnded. The panel should then move
        // to the first related row, whose title is taken from that row's first column.
        panel.findViewById(R.id.swtchAutoplay).performClick();
        find(panel, PlaceholderPlayer.class).endVideo();
        final String next = rows.get(0).split("\\|")[0];
        TestHost.idleUntil(() -> next.equals(((TextView) panel.findViewById(R.id.tvTitle)).getText().toString()));
        assertEquals("YouTube video yt-music-02 is playing", text(find(panel, PlaceholderPlayer.class), 0));
    }

    @Test
    public void failedOrEmptyDetailsShowTheErrorAndEndTheLoading() throws Exception {
        HomeActivity activity = openTab(Robolectric.buildActivity(HomeActivity.class));
        RecyclerView view = list(activity);
        awaitRows(view, null, 10);
        // The client is rebuilt after the list has loaded, so only the details request goes to the
        // closed port.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_youtube_url", closedUrl()).commit();
        resetClient();
        view.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title).performClick();
        final View panel = activity.findViewById(R.id.dragPanel);
        // imgHBalls going GONE marks the end of the loading state.
        TestHost.idleUntil(() -> panel.findViewById(R.id.imgHBalls) != null
                && panel.findViewById(R.id.imgHBalls).getVisibility() == View.GONE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.net.ConnectException"));

        // A video the server no longer has: no details, and the list of others still loads.
        resetClient();
        TestHost.startServer();
        // setUrl carries the video id. onItemSelected opens it as if a row had been tapped.
        HistoryEntry gone = new HistoryEntry();
        gone.setUrl("yt-gone");
        activity.onItemSelected(gone);
        TestHost.idleUntil(() -> ((RecyclerView) panel.findViewById(R.id.recycler_view)).getAdapter() != null);
        // The title stays empty, yet the related list still gets an adapter.
        assertEquals("", text(panel, R.id.tvTitle));
    }

    @Test
    public void recreatedActivityKeepsTheItemSpacing() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class);
        RecyclerView view = list(openTab(controller));
        awaitRows(view, null, 10);
        // An item decoration added a second time would double this value after recreation.
        int gap = view.getLayoutManager().getTopDecorationHeight(view.getChildAt(0));
        ((TabLayout) controller.recreate().get().findViewById(R.id.tabs)).getTabAt(1).select();
        awaitWorkers();
        TestHost.idleUntil(() -> view.getChildCount() > 0);
        assertEquals(gap, view.getLayoutManager().getTopDecorationHeight(view.getChildAt(0)));
    }

    @Test
    public void failedRequestShowsEmptyStateUntilNetworkReturns() throws Exception {
        // The client was cleared in setUp, so its first build here reads the closed URL.
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putString("pref_youtube_url", closedUrl()).commit();
        HomeActivity activity = openTab(Robolectric.buildActivity(HomeActivity.class));
        final View empty = activity.findViewById(R.id.drawer_layout_youtube).findViewById(R.id.imgEmpty);
        TestHost.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("Null Result!", ShadowToast.getTextOfLatestToast());

        resetClient();
        TestHost.startServer();
        // The connectivity broadcast, and not a user action, starts the reload, after which 10
        // rows appear and the empty image hides.
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        awaitRows(list(activity), null, 10);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void rules() {
        // Hours are followed by two-digit minutes and seconds ("1:02:03"). Under a minute gives
        // "58 Sec", and a zero duration gives "Live".
        assertEquals("4:13", YouTubeApi.formatDuration("PT4M13S"));
        assertEquals("1:02:03", YouTubeApi.formatDuration("PT1H2M3S"));
        assertEquals("15:00", YouTubeApi.formatDuration("PT15M"));
        assertEquals("2:00:00", YouTubeApi.formatDuration("PT2H"));
        assertEquals("58 Sec", YouTubeApi.formatDuration("PT58S"));
        assertEquals("Live", YouTubeApi.formatDuration("PT0S"));

        assertEquals("0", NumberFormatter.formatCount(null));
        // Counts are truncated, not rounded: 1999 gives "1K" and 2500000 gives "2M". Null gives
        // "0".
        assertEquals("999", NumberFormatter.formatCount(new BigInteger("999")));
        assertEquals("1K", NumberFormatter.formatCount(new BigInteger("1999")));
        assertEquals("999K", NumberFormatter.formatCount(new BigInteger("999999")));
        assertEquals("2M", NumberFormatter.formatCount(new BigInteger("2500000")));

        // A null (an ad row) follows every 16 videos.
        StringBuilder ids = new StringBuilder("yt-music-01");
        // Builds 33 ids: yt-music-01, then 1 + i % 3 for i = 1..32, cycling 02, 03, 01.
        for (int i = 1; i < 33; i++) ids.append(",yt-music-0").append(1 + i % 3);
        List<HistoryEntry> videos = YouTubeApi.fetchVideos(TestHost.app(), ids.toString());
        // 33 videos plus one null after each 16 gives nulls at positions 16 and 33. Position 34 is
        // the 33rd id, i = 32, so 1 + 32 % 3 = 3. Position 2 is yt-music-03, which lasts 1:02:03.
        assertEquals(35, videos.size());
        assertNull(videos.get(16));
        assertNull(videos.get(33));
        assertEquals("yt-music-03", videos.get(34).getUrl());
        assertEquals("1:02:03", videos.get(2).getDuration());
        // The list shows it as an ad row, which hides when no ad comes.
        VideoListAdapter adapter = new VideoListAdapter(TestHost.app(), R.layout.album_card_youtube, videos,
                (YoutubeDetailFragment.ItemSelectListener) null);
        // The holder's type is whatever the adapter reports for the null entry at position 16.
        RecyclerView.ViewHolder ad = adapter.createViewHolder(new FrameLayout(TestHost.app()), adapter.getItemViewType(16));
        adapter.bindViewHolder(ad, 16);
        // AdView posts its failure callback to the main looper, so the looper must run before the
        // ad view hides.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ad.itemView.findViewById(R.id.adView).getVisibility());
    }
}
