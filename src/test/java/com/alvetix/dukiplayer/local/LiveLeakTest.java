/*
 * Checks the live video tab, its detail page and its in-app player panel against the local server
 * that TestHost starts. That server's request log shows what the app fetched. Each test begins
 * from a reset host and a freshly set-up HomeActivity, with the third tab selected and its first
 * feed loaded. The tests page through the feed, apply drawer filters and the safe-mode setting,
 * recreate the activity, call the feed parsers directly on a file, open a detail page with no
 * item, and play a video in the draggable panel. Waiting is done by idling the main looper until
 * the loading view is gone and an adapter is set.
 */
package com.alvetix.dukiplayer.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alvetix.dukiplayer.DefaultBrowserActivity;
import com.alvetix.dukiplayer.HomeActivity;
import com.alvetix.dukiplayer.R;
import com.alvetix.dukiplayer.TestHost;
import com.alvetix.dukiplayer.adapter.VideoAdapter;
import com.alvetix.dukiplayer.model.MediaItem;
import com.github.selvolia.DraggablePanel;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The LiveLeak tab and its player panel, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LiveLeakTest {
    /**
     * Kept so tests can pause, resume or recreate the same activity.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    /**
     * Base URL of the local server, with no trailing slash.
     */
    private String host;

    @Before
    public void openLiveTab() throws Exception {
        TestHost.reset();
        // reset has already started the server, so this call only returns its port and rewrites
        // the URL settings.
        host = "http://127.0.0.1:" + TestHost.startServer();
        TestHost.grantStorage();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // The tab strip is the TabLayout's first child; its child at index 2 is the live tab.
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(2).performClick();
        waitLoaded(fragment(LiveFragment.class));
    }

    @Test
    public void browsePagesToTheEndAndSearches() throws Exception {
        RecyclerView list = list(fragment(LiveFragment.class));
        // The first card shows the title, the creator in the count view and the publish date in
        // the duration view.
        View card = list.getChildAt(0);
        assertEquals("Breaking News: Harbour Bridge Closed After Storm", text(card, R.id.title));
        assertEquals("newsdesk_ll", text(card, R.id.count));
        assertTrue(text(card, R.id.duration).endsWith("GMT"));

        View loader = fragment(LiveFragment.class).getView().findViewById(R.id.pbListLoader);
        // Runs at most eight load-more rounds. Each round scrolls up one pixel and then far down,
        // so the list really moves and its end-of-list check runs, then waits for the footer
        // loader to hide. The loop stops once the last page has shown the toast.
        for (int i = 0; i < 8 && !"No More items".equals(ShadowToast.getTextOfLatestToast()); i++) {
            list.scrollBy(0, -1);
            list.scrollBy(0, 100000);
            TestHost.idleUntil(() -> loader.getVisibility() == View.GONE);
        }
        assertEquals("No More items", ShadowToast.getTextOfLatestToast());
        // Thirteen entries in the adapter once every page has loaded.
        assertEquals(13, list.getAdapter().getItemCount());
        // The last page fetched was page 3 of the q=new feed.
        assertTrue(lastRequest().endsWith("&q=new&page=3"));

        shadowOf(home).clickMenuItem(R.id.action_search);
        // Same child-position path to the search field as SearchBarTest.field.
        EditText field = (EditText) ((ViewGroup) ((ViewGroup) home.findViewById(R.id.search_view)).getChildAt(0)).getChildAt(0);
        field.setText("harbour bridge");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitLoaded(fragment(LiveFragment.class));
        // A search replaces the list with its results, here a single item.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Breaking News: Harbour Bridge Closed After Storm", titles(list).get(0));
    }

    @Test
    public void sortsAndSafeModeReachTheRequest() throws Exception {
        LiveFragment live = fragment(LiveFragment.class);
        NavigationView drawer = (NavigationView) live.getView().findViewById(R.id.right_live_navigation);
        // Filter strings in drawer menu order: the item with identifier i must produce filters[i].
        String[] filters = {"selection=all&", "selection=popular&", "rank_by=day&", "rank_by=week&",
                "rank_by=month&", "rank_by=all_time&", "upcoming=1&"};
        for (int i = 0; i < filters.length; i++) {
            shadowOf(home).clickMenuItem(R.id.action_category);
            // Fires menu item i as if it were tapped in the drawer opened just before.
            drawer.getMenu().performIdentifierAction(i, 0);
            waitLoaded(live);
            // Safe mode is on by default, and each filter starts a fresh request with an empty q.
            assertEquals("/rss/browse?" + filters[i] + "safe_mode=on&q=", lastRequest());
        }
        assertEquals("New Market Opens in the Old Town", titles(list(live)).get(0));

        android.preference.PreferenceManager.getDefaultSharedPreferences(home).edit()
                .putBoolean("pref_safe_mode", false).commit();
        // Pausing and resuming is enough for the tab to reload with the new setting, keeping the
        // last filter chosen.
        controller.pause().resume();
        waitLoaded(live);
        assertEquals("/rss/browse?upcoming=1&safe_mode=off&q=", lastRequest());
    }

    @Test
    public void recreatedActivityKeepsTheItemSpacing() {
        RecyclerView list = list(fragment(LiveFragment.class));
        // The spacing an item decoration adds above the first card.
        int gap = list.getLayoutManager().getTopDecorationHeight(list.getChildAt(0));
        // Recreating rebuilds the activity and its fragments, so the live tab has to be selected
        // and loaded again.
        home = controller.recreate().get();
        ((ViewGroup) ((TabLayout) home.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(2).performClick();
        waitLoaded(fragment(LiveFragment.class));
        TestHost.idleUntil(() -> list.getChildCount() > 0);
        assertEquals(gap, list.getLayoutManager().getTopDecorationHeight(list.getChildAt(0)));
    }

    @Test
    public void feedParserKeepsFieldsDropsItemsWithoutPlayerAndBreaksEvery16() throws Exception {
        // The first item has no media:player and must be dropped. The namespace URIs are arbitrary
        // short strings; only the prefixes appear in the tags.
        StringBuilder rss = new StringBuilder("<rss xmlns:media=\"m\" xmlns:dc=\"d\"><channel><title>Feed</title>"
                + "<item><title>No player</title><media:thumbnail url=\"t0\"/></item>");
        // Seventeen complete items, T1 to T17, each field tagged with the item's number.
        for (int i = 1; i <= 17; i++) {
            rss.append(String.format("<item><title>T%1$d</title><description>D%1$d</description><pubDate>P%1$d</pubDate>"
                    + "<dc:creator>C%1$d</dc:creator><media:thumbnail url=\"t%1$d\"></media:thumbnail><media:player url=\"p%1$d\"></media:player></item>", i));
        }
        File file = File.createTempFile("feed", ".xml");
        Files.write(file.toPath(), rss.append("</channel></rss>").toString().getBytes("UTF-8"));
        LiveFragment live = fragment(LiveFragment.class);
        // Resets the break counter so the first marker falls after the sixteenth kept item.
        live.itemsSinceBreak = 0;
        // parseFeed takes a URL, so the file is passed as a file: URI.
        ArrayList<MediaItem> items = live.new FeedLoadTask(false).parseFeed(file.toURI().toString());

        // 17 kept items plus one null break marker after the sixteenth make 18 entries, with the
        // marker at index 16 and T17 after it.
        assertEquals(18, items.size());
        MediaItem first = items.get(0);
        assertEquals("T1 D1 P1 C1 t1 p1", first.getTitle() + " " + first.getDescription() + " " + first.getPublishDate() + " "
                + first.getCreator() + " " + first.getThumbnailUrl() + " " + first.getPlayerUrl());
        assertNull(items.get(16));
        assertEquals("T17", items.get(17).getTitle());

        // The detail page's related feed reads the same tags, with a break every 10.
        VideoDetailFragment detail = detailWithoutItem();
        // Resets the related feed's counter, which breaks every ten items.
        detail.itemsSinceAd = 0;
        items = detail.new FeedLoadTask().parseFeed(file.toURI().toString());
        // 17 items and one null at index 10; a second break would need a twentieth item.
        assertEquals(18, items.size());
        assertEquals("t1 p1", items.get(0).getThumbnailUrl() + " " + items.get(0).getPlayerUrl());
        assertNull(items.get(10));
    }

    @Test
    public void detailWithoutItemShowsTheFeaturedFeedOnly() throws Exception {
        // Counts the earlier requests so only those made by opening the page are compared.
        int before = requests().size();
        RecyclerView related = (RecyclerView) detailWithoutItem().getView().findViewById(R.id.recycler_view);
        List<String> sent = requests();
        // Exactly one request is made, for the featured feed, and it yields six entries.
        assertEquals(Collections.singletonList("/rss?featured=1"), sent.subList(before, sent.size()));
        assertEquals(6, related.getAdapter().getItemCount());
    }

    @Test
    public void tapPlaysInThePanelWithDetailsRelatedAndShare() throws Exception {
        // Tapping the first card's title adds the player and detail fragments.
        list(fragment(LiveFragment.class)).getChildAt(0).findViewById(R.id.title).performClick();
        TestHost.idleUntil(() -> fragment(WebPlayerFragment.class) != null && fragment(VideoDetailFragment.class) != null);
        WebPlayerFragment player = fragment(WebPlayerFragment.class);
        VideoDetailFragment detail = fragment(VideoDetailFragment.class);
        WebView web = (WebView) player.getView().findViewById(R.id.web);
        // The player loads the embed path for the first item's id.
        assertEquals(host + "/e/ll-01", shadowOf(web).getLastLoadedUrl());
        String link = "https://twitter.com/share?url=x";
        // The older string form of the link callback sends an outside link to
        // DefaultBrowserActivity, with the URL in the "url" extra.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(DefaultBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(link, browser.getStringExtra("url"));
        // a tap, as Android 7+ reports it: the browser opens and the player keeps its page
        WebResourceRequest tap = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(link));
        // The proxy answers every call with the link's Uri, which serves getUrl. A result of true
        // means the WebView does not load the link itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, tap));
        assertEquals(link, shadowOf(home).getNextStartedActivity().getStringExtra("url"));
        // The player keeps its page.
        assertEquals(host + "/e/ll-01", shadowOf(web).getLastLoadedUrl());

        View page = detail.getView();
        assertEquals("Breaking News: Harbour Bridge Closed After Storm", text(page, R.id.tvTitle));
        assertEquals("City officials closed the bridge after new storm damage was found.", text(page, R.id.tvDescription));
        RecyclerView related = (RecyclerView) page.findViewById(R.id.recycler_view);
        // Related items load in the background, and every one of them has the creator of the
        // playing item.
        TestHost.idleUntil(() -> related.getAdapter() != null && related.getChildCount() > 0);
        for (Object item : ((VideoAdapter) related.getAdapter()).getItems()) {
            assertEquals("newsdesk_ll", ((MediaItem) item).getCreator());
        }
        // Share puts the view link for ll-01 first in the text, followed by a space.
        page.findViewById(R.id.btnShare).performClick();
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(host + "/view?i=ll-01 "));

        // Tapping a related item replaces both fragments with new instances, for ll-06.
        related.getChildAt(1).findViewById(R.id.title).performClick();
        TestHost.idleUntil(() -> fragment(WebPlayerFragment.class) != player && fragment(VideoDetailFragment.class) != detail
                && fragment(WebPlayerFragment.class) != null && fragment(VideoDetailFragment.class) != null);
        WebView next = (WebView) fragment(WebPlayerFragment.class).getView().findViewById(R.id.web);
        assertEquals(host + "/e/ll-06", shadowOf(next).getLastLoadedUrl());
        assertEquals("Morning Roundup", text(fragment(VideoDetailFragment.class).getView(), R.id.tvTitle));

        ((DraggablePanel) home.findViewById(R.id.dragPanel)).closeToLeft();
        // Closing the panel to the left blanks the player's page.
        assertEquals("about:blank", shadowOf(next).getLastLoadedUrl());
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        // Returns the first added fragment of the given type, or null if there is none.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** A detail page added with no item, once its first feed has loaded. */
    private VideoDetailFragment detailWithoutItem() {
        VideoDetailFragment detail = new VideoDetailFragment();
        // An empty Bundle means no item is passed. commitNow attaches the view at once so it can
        // be read straight after.
        detail.setArguments(new Bundle());
        home.getSupportFragmentManager().beginTransaction().add(R.id.frameHome, detail).commitNow();
        View page = detail.getView();
        TestHost.idleUntil(() -> ((RecyclerView) page.findViewById(R.id.recycler_view)).getAdapter() != null
                && page.findViewById(R.id.imgHBalls).getVisibility() == View.GONE);
        return detail;
    }

    private static RecyclerView list(LiveFragment live) {
        return (RecyclerView) live.getView().findViewById(R.id.recycler_view);
    }

    private static void waitLoaded(LiveFragment live) {
        // Loaded means the loading view is gone and the list has an adapter.
        View balls = live.getView().findViewById(R.id.imgHBalls);
        TestHost.idleUntil(() -> balls.getVisibility() == View.GONE && list(live).getAdapter() != null);
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads titles from the adapter's items rather than the visible rows, so items scrolled
        // off screen count too.
        for (Object item : ((VideoAdapter) list.getAdapter()).getItems()) titles.add(((MediaItem) item).getTitle());
        return titles;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String lastRequest() throws Exception {
        List<String> sent = requests();
        // Returns null when nothing has been requested yet.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    private static List<String> requests() throws Exception {
        List<String> sent = new ArrayList<>();
        // Each server log line that starts with "GET /rss" is a feed request. Dropping the four
        // characters of "GET " leaves the path and query, such as /rss?featured=1.
        for (String line : Files.readAllLines(new File("target/stand-in-server.log").toPath())) {
            if (line.startsWith("GET /rss")) sent.add(line.substring(4));
        }
        return sent;
    }
}
