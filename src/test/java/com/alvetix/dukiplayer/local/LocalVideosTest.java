package com.alvetix.dukiplayer.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvetix.dukiplayer.HomeActivity;
import com.alvetix.dukiplayer.R;
import com.alvetix.dukiplayer.TestHost;
import com.alvetix.dukiplayer.core.util.CacheUtils;
import com.alvetix.dukiplayer.dialog.ConfirmDialog;
import com.alvetix.dukiplayer.util.JsonArrayStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocalVideosTest {
    static File root;

    @Before
    public void reset() throws Exception {
        JsonArrayStore.cachedFeed = JsonArrayStore.cachedRank = JsonArrayStore.cachedTags = null;
        root = Environment.getExternalStorageDirectory();
        java.lang.reflect.Field dir = CacheUtils.class.getDeclaredField("cacheDir");
        dir.setAccessible(true);
        File[] cached = new File((String) dir.get(null)).listFiles();
        for (int i = 0; cached != null && i < cached.length; i++) cached[i].delete();
    }

    static HomeActivity start() throws Exception {
        TestHost.grantStorage();
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestHost.runStartedServices();
        TestHost.idleUntil(() -> list(a).getChildCount() > 0);
        return a;
    }

    static RecyclerView list(HomeActivity a) {
        return (RecyclerView) a.findViewById(R.id.drawer_layout_local).findViewById(R.id.recycler_view);
    }

    static List<String> names(RecyclerView rv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(i);
            View t = holder == null ? null : holder.itemView.findViewById(R.id.title);
            if (t != null) names.add(((TextView) t).getText().toString());
        }
        return names;
    }

    static View card(RecyclerView rv, String name) {
        TestHost.idleUntil(() -> !rv.hasPendingAdapterUpdates());
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = rv.findViewHolderForAdapterPosition(i).itemView;
            if (name.equals(((TextView) v.findViewById(R.id.title)).getText().toString())) return v;
        }
        throw new AssertionError(name + " not in " + names(rv));
    }

    static void awaitNames(HomeActivity a, String names) {
        try {
            TestHost.idleUntil(() -> names.equals(String.join(", ", names(list(a)))));
        } catch (AssertionError e) {
            StringBuilder b = new StringBuilder(names(list(a)).toString() + JsonArrayStore.cachedRank);
            for (int i = 0; i < list(a).getChildCount(); i++) b.append(" | " + list(a).getChildAdapterPosition(list(a).getChildAt(i)) + ((TextView) list(a).getChildAt(i).findViewById(R.id.title)).getText());
            throw new AssertionError(b.toString());
        }
    }

    /** Taps an entry of the card's overflow menu, as shown in its popup window. */
    static void menu(RecyclerView rv, String name, int position) {
        card(rv, name).findViewById(R.id.overflow).performClick();
        TestHost.idleUntil(() -> true);
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        ListView menu = find(views.get(views.size() - 1));
        menu.performItemClick(null, position, position);
        TestHost.idleUntil(() -> true);
    }

    static ListView find(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = find(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    static void pick(HomeActivity a, String title) {
        NavigationView nav = (NavigationView) a.findViewById(R.id.right_local_navigation);
        Menu menu = nav.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(title)) ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
        }
    }

    static String folders(HomeActivity a) {
        Menu menu = ((NavigationView) a.findViewById(R.id.right_local_navigation)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return String.join(", ", titles);
    }

    @Test
    public void job2_scanFillsListCacheAndFolderDrawer() throws Exception {
        TestHost.putSampleVideos();
        HomeActivity a = start();
        awaitNames(a, "Secret.mp4, City lights.mp4, Sunset beach.mp4, Birthday.3gp");
        assertEquals(4, CacheUtils.readCache("data").length());
        // The dot folder is left out of the drawer.
        TestHost.idleUntil(() -> folders(a).equals("All, Recent Watched, Liked, Camera, Movies"));
    }

    @Test
    public void job3_browseStyleDrawerSearchAndRefresh() throws Exception {
        TestHost.putSampleVideos();
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putString("pref_display_style", "1").commit();
        CacheUtils.writeCache("{\"filesArr\":[" + entry("Movies", "City lights.mp4") + "," + entry("Gone", "Lost.mp4") + ","
                + entry("Camera", "Birthday.3gp") + "]}", "recent");
        CacheUtils.writeCache("{\"filesArr\":[" + entry("Movies", "Sunset beach.mp4") + "," + entry("Camera", "Birthday.3gp") + "]}", "liked");
        HomeActivity a = start();
        awaitNames(a, "Secret.mp4, City lights.mp4, Sunset beach.mp4, Birthday.3gp");
        assertEquals(1, ((GridLayoutManager) list(a).getLayoutManager()).getSpanCount());
        TestHost.idleUntil(() -> folders(a).endsWith("Movies"));
        pick(a, "Movies");
        awaitNames(a, "City lights.mp4, Sunset beach.mp4");
        pick(a, "Recent Watched");
        awaitNames(a, "Birthday.3gp, City lights.mp4");
        pick(a, "Liked");
        awaitNames(a, "Birthday.3gp, Sunset beach.mp4");

        EditText field = (EditText) find((View) a.findViewById(R.id.search_view), EditText.class);
        field.setText("movies");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitNames(a, "City lights.mp4, Sunset beach.mp4");

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) a.findViewById(R.id.drawer_layout_local).findViewById(R.id.swiperefresh);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        JsonArrayStore.cachedRank = new JSONArray("[" + entry("Camera", "Birthday.3gp") + "]");
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        TestHost.idleUntil(() -> names(list(a)).isEmpty() && !refresh.isRefreshing());
    }

    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    static String entry(String folder, String name) {
        return "{\"videoId\":9,\"name\":\"" + name + "\",\"dirName\":\"" + folder + "\",\"duration\":\"0:1\",\"path\":\""
                + new File(root, folder + "/" + name).getAbsolutePath() + "\",\"ext\":\"mp4\"}";
    }

    @Test
    public void job4_cardMenuAndMultiSelect() throws Exception {
        TestHost.putSampleVideos();
        HomeActivity a = start();
        RecyclerView rv = list(a);
        awaitNames(a, "Secret.mp4, City lights.mp4, Sunset beach.mp4, Birthday.3gp");

        menu(rv, "Secret.mp4", 0);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        menu(rv, "Sunset beach.mp4", 1);
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText field = (EditText) rename.findViewById(R.id.et_dia);
        assertEquals("Sunset beach.mp4", field.getText().toString());
        field.setText("Beach");
        ((ConfirmDialog) rename).yesButton.performClick();
        awaitNames(a, "Secret.mp4, City lights.mp4, Beach.mp4, Birthday.3gp");
        assertTrue(new File(root, "Movies/Beach.mp4").exists());

        menu(rv, "City lights.mp4", 2);
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).yesButton.performClick();
        awaitNames(a, "Secret.mp4, Beach.mp4, Birthday.3gp");
        assertFalse(new File(root, "Movies/City lights.mp4").exists());
        assertEquals(3, CacheUtils.readCache("data").length());

        card(rv, "Beach.mp4").findViewById(R.id.thumbnail).performLongClick();
        card(rv, "Birthday.3gp").findViewById(R.id.thumbnail).performClick();
        a.findViewById(R.id.fab_delete).performClick();
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).yesButton.performClick();
        awaitNames(a, "Secret.mp4");
        assertFalse(new File(root, "Movies/Beach.mp4").exists());
        assertFalse(new File(root, "Camera/Birthday.3gp").exists());
        assertEquals(1, CacheUtils.readCache("data").length());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
