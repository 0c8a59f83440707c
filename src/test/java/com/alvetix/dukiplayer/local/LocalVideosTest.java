/*
 * Robolectric tests of HomeActivity's local video list. They cover the storage scan, the "data",
 * "liked" and "recent" caches, the folder drawer, display style, search, pull-to-refresh, the card
 * popup menu (share, rename, delete), multi-select delete, placeholder items, rename rules and
 * ConfirmDialog. The static helpers are shared with LocalPlaybackTest: start grants storage,
 * launches the activity and waits for list children; list, names and card read the main
 * RecyclerView; menu taps a popup entry by position; drawer reads and taps the navigation menu;
 * entry builds cache JSON. The static root is set in reset, and entry and every file check depend
 * on it, so reset has to run before them.
 */
package com.alvetix.dukiplayer.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.StrictMode;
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
import com.alvetix.dukiplayer.srvcs.FilesScannerLocal;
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
        TestHost.reset();
        // Holds the external storage directory as set for this run; entry paths and file-existence
        // assertions are built on it.
        root = Environment.getExternalStorageDirectory();
    }

    static HomeActivity start() throws Exception {
        TestHost.grantStorage();
        HomeActivity a = TestHost.launchHome();
        // Returns only after the list has at least one child view, so a run with no videos would
        // keep waiting here.
        TestHost.idleUntil(() -> list(a).getChildCount() > 0);
        return a;
    }

    static RecyclerView list(HomeActivity a) {
        // The lookup is scoped to drawer_layout_local because the panel also has a view with the
        // recycler_view id.
        return (RecyclerView) a.findViewById(R.id.drawer_layout_local).findViewById(R.id.recycler_view);
    }

    static List<String> names(RecyclerView rv) {
        List<String> names = new ArrayList<>();
        // Returns an empty list while there is no adapter. Positions with no bound holder, or a
        // holder without a title view, are skipped, so the result can be shorter than the item
        // count.
        for (int i = 0; rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            View t = h == null ? null : h.itemView.findViewById(R.id.title);
            if (t != null) names.add(((TextView) t).getText().toString());
        }
        return names;
    }

    static View card(RecyclerView rv, String name) {
        // Waiting for pending adapter updates keeps adapter positions in step with the bound
        // holders. Every position must have a bound holder, and an AssertionError naming the video
        // is thrown when none matches.
        TestHost.idleUntil(() -> !rv.hasPendingAdapterUpdates());
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = rv.findViewHolderForAdapterPosition(i).itemView;
            if (name.equals(((TextView) v.findViewById(R.id.title)).getText().toString())) return v;
        }
        throw new AssertionError(name);
    }

    static void awaitNames(HomeActivity a, String names) {
        // The expected value is the titles joined with ", ", for example "Secret.mp4, City
        // lights.mp4".
        TestHost.idleUntil(() -> names.equals(String.join(", ", names(list(a)))));
    }

    /** Taps an entry of the card's popup menu. */
    static void menu(RecyclerView rv, String name, int position) {
        card(rv, name).findViewById(R.id.overflow).performClick();
        TestHost.idleUntil(() -> true);
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        // The popup is taken to be the most recently added window, and its first ListView holds
        // the entries; in these tests position 0 shares, 1 renames and 2 deletes.
        ListView menu = (ListView) find(views.get(views.size() - 1), ListView.class);
        menu.performItemClick(null, position, position);
        TestHost.idleUntil(() -> true);
    }

    /** Taps the drawer entry titled pick (if any) and returns the drawer's titles. */
    static String drawer(HomeActivity a, String pick) {
        Menu menu = ((NavigationView) a.findViewById(R.id.right_local_navigation)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
            // Tapping happens inside the loop, so all titles are still collected; a null pick taps
            // nothing and only reads the titles.
            if (titles.get(i).equals(pick)) ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
        }
        return String.join(", ", titles);
    }

    @Test
    public void scanFillsListCacheAndFolderDrawer() throws Exception {
        TestHost.putSampleVideos();
        // The "Gone" entry has no file on disk, so after the scan only one liked entry remains,
        // both in memory and in the cache.
        CacheUtils.writeCache("{\"filesArr\":[" + entry("Movies", "City lights.mp4") + "," + entry("Gone", "Lost.mp4") + "]}", "liked");
        HomeActivity a = start();
        awaitNames(a, "Secret.mp4, City lights.mp4, Sunset beach.mp4, Birthday.3gp");
        // The sample "City lights.mp4" shows a duration of "1:01" on its card.
        assertEquals("1:01", ((TextView) card(list(a), "City lights.mp4").findViewById(R.id.duration)).getText().toString());
        assertEquals(4, CacheUtils.readCache("data").length());
        TestHost.idleUntil(() -> JsonArrayStore.cachedLiked != null && JsonArrayStore.cachedLiked.length() == 1);
        assertEquals(1, CacheUtils.readCache("liked").length());
        // The dot folder is left out of the drawer.
        TestHost.idleUntil(() -> drawer(a, null).equals("All, Recent Watched, Liked, Camera, Movies"));
    }

    @Test
    public void aLaterScanListsEachVideoOnce() throws Exception {
        TestHost.putSampleVideos();
        HomeActivity a = start();
        awaitNames(a, "Secret.mp4, City lights.mp4, Sunset beach.mp4, Birthday.3gp");
        TestHost.putVideo("Camera", "Party.mp4", 1000);
        // Starting FilesScannerLocal a second time after "Party.mp4" is added must give exactly
        // five items, not a second copy of the four already listed.
        TestHost.app().startService(new Intent(TestHost.app(), FilesScannerLocal.class));
        TestHost.runStartedServices();
        TestHost.idleUntil(() -> list(a).getAdapter().getItemCount() > 4);
        assertEquals(5, list(a).getAdapter().getItemCount());
    }

    @Test
    public void browseStyleDrawerSearchAndRefresh() throws Exception {
        TestHost.putSampleVideos();
        // A display style of "1" gives the grid a span count of 1.
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putString("pref_display_style", "1").commit();
        CacheUtils.writeCache("{\"filesArr\":[" + entry("Movies", "City lights.mp4") + "," + entry("Gone", "Lost.mp4") + ","
                + entry("Camera", "Birthday.3gp") + "]}", "recent");
        CacheUtils.writeCache("{\"filesArr\":[" + entry("Movies", "Sunset beach.mp4") + "," + entry("Camera", "Birthday.3gp") + "]}", "liked");
        HomeActivity a = start();
        awaitNames(a, "Secret.mp4, City lights.mp4, Sunset beach.mp4, Birthday.3gp");
        assertEquals(1, ((GridLayoutManager) list(a).getLayoutManager()).getSpanCount());
        TestHost.idleUntil(() -> drawer(a, null).endsWith("Movies"));
        drawer(a, "Movies");
        awaitNames(a, "City lights.mp4, Sunset beach.mp4");
        drawer(a, "Recent Watched");
        // Recent and Liked are listed in the reverse of their cache order, and the missing
        // "Lost.mp4" is left out.
        awaitNames(a, "Birthday.3gp, City lights.mp4");
        drawer(a, "Liked");
        awaitNames(a, "Birthday.3gp, Sunset beach.mp4");

        EditText field = (EditText) find((View) a.findViewById(R.id.search_view), EditText.class);
        // The query "movies" matches the folder name, so both Movies videos are shown.
        field.setText("movies");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitNames(a, "City lights.mp4, Sunset beach.mp4");

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) a.findViewById(R.id.drawer_layout_local).findViewById(R.id.swiperefresh);
        // The refresh listener is read by reflection and called directly, with cachedData replaced
        // by a single Camera entry first; the list must end empty, with refreshing stopped.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        JsonArrayStore.cachedData = new JSONArray("[" + entry("Camera", "Birthday.3gp") + "]");
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        TestHost.idleUntil(() -> names(list(a)).isEmpty() && !refresh.isRefreshing());
    }

    static View find(View v, Class<?> type) {
        // Depth-first search that returns the first match, which can be v itself; it returns null
        // when nothing matches.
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
        // Every entry has videoId 9, duration "0:1" and ext "mp4". The path is root/folder/name,
        // for example root/Movies/City lights.mp4.
        return "{\"videoId\":9,\"name\":\"" + name + "\",\"dirName\":\"" + folder + "\",\"duration\":\"0:1\",\"path\":\""
                + new File(root, folder + "/" + name).getAbsolutePath() + "\",\"ext\":\"mp4\"}";
    }

    @Test
    public void cardMenuAndMultiSelect() throws Exception {
        TestHost.putSampleVideos();
        HomeActivity a = start();
        RecyclerView rv = list(a);
        awaitNames(a, "Secret.mp4, City lights.mp4, Sunset beach.mp4, Birthday.3gp");

        // As the framework does at start for a target of 24 or more: a file:// Uri sent out throws.
        if (a.getApplicationInfo().targetSdkVersion >= 24) StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null);
        menu(rv, "Secret.mp4", 0);
        // Share starts a chooser whose wrapped intent is ACTION_SEND.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        menu(rv, "Sunset beach.mp4", 1);
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText field = (EditText) rename.findViewById(R.id.et_dia);
        assertEquals("Sunset beach.mp4", field.getText().toString());
        // Renaming to "Beach" keeps the old extension, so the file becomes Movies/Beach.mp4.
        field.setText("Beach");
        ((ConfirmDialog) rename).yesButton.performClick();
        awaitNames(a, "Secret.mp4, City lights.mp4, Beach.mp4, Birthday.3gp");
        assertTrue(new File(root, "Movies/Beach.mp4").exists());

        menu(rv, "City lights.mp4", 2);
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).yesButton.performClick();
        awaitNames(a, "Secret.mp4, Beach.mp4, Birthday.3gp");
        assertFalse(new File(root, "Movies/City lights.mp4").exists());

        // A long click on Beach.mp4 and a tap on Birthday.3gp select both, and one delete
        // confirmation removes both files and their cache entries. After the share chooser, no
        // further activity was started.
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

    @Test
    public void placeholderEvery20AndPermissionDialog() throws Exception {
        StringBuilder b = new StringBuilder();
        // Builds 45 entries, each in its own folder F0 to F44, as the "data" cache.
        for (int i = 0; i < 45; i++) b.append(i > 0 ? "," : "").append(entry("F" + i, i + ".mp4"));
        CacheUtils.writeCache("{\"filesArr\":[" + b + "]}", "data");
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Storage was not granted, so a ConfirmDialog is shown and no scanner service is started;
        // the list is filled from the cache alone.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        assertNull(shadowOf(TestHost.app()).getNextStartedService());
        RecyclerView rv = list(a);
        // Forty-five videos plus one placeholder after each full run of 20 gives 47 items.
        // Positions 0 to 19 are videos, 20 is a placeholder, 21 to 40 are videos, 41 is a
        // placeholder and 42 to 46 hold the last five videos.
        TestHost.idleUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 47);
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) rv.getLayoutManager()).getSpanSizeLookup();
        for (int i = 0; i < 47; i++) {
            boolean placeholder = i == 20 || i == 41;
            assertEquals(placeholder ? 0 : 1, rv.getAdapter().getItemViewType(i));
            // A placeholder has view type 0 and spans 2 columns; a video has type 1 and spans 1.
            assertEquals(placeholder ? 2 : 1, spans.getSpanSize(i));
        }
    }

    static void rename(RecyclerView rv, String name, String to) {
        // Popup position 1 is the rename entry.
        menu(rv, name, 1);
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dia)).setText(to);
        dialog.yesButton.performClick();
    }

    @Test
    public void renameKeepsExtensionAndCacheFollowsVideoIds() throws Exception {
        TestHost.putSampleVideos();
        HomeActivity a = start();
        RecyclerView rv = list(a);
        awaitNames(a, "Secret.mp4, City lights.mp4, Sunset beach.mp4, Birthday.3gp");
        menu(rv, "Secret.mp4", 2);
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).yesButton.performClick();
        TestHost.idleUntil(() -> drawer(a, null).endsWith("Movies"));
        drawer(a, "Movies");
        awaitNames(a, "City lights.mp4, Sunset beach.mp4");
        // A name that already has an extension, such as "Dusk.MP4", is kept as given, while
        // "Night" gets ".mp4" added.
        rename(rv, "Sunset beach.mp4", "Dusk.MP4");
        rename(rv, "City lights.mp4", "Night");
        awaitNames(a, "Night.mp4, Dusk.MP4");
        menu(rv, "Night.mp4", 2);
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).yesButton.performClick();
        // After Secret.mp4 and Night.mp4 are deleted, the "data" cache keeps Dusk.MP4 and
        // Birthday.3gp in that order, so the renamed entry was updated in place.
        JSONArray data = CacheUtils.readCache("data");
        assertEquals("Dusk.MP4 Birthday.3gp", data.getJSONObject(0).getString("name") + " " + data.getJSONObject(1).getString("name"));
        assertEquals(2, data.length());
    }

    @Test
    public void renameRefusesATakenNameAndTakesANameWithoutADot() throws Exception {
        TestHost.putSampleVideos();
        // "Clips.d" has a dot in its folder name, and "Intro" has no extension at all.
        TestHost.putVideo("Clips.d", "Intro", 1000);
        CacheUtils.writeCache("{\"filesArr\":[" + entry("Movies", "Sunset beach.mp4") + "," + entry("Movies", "City lights.mp4") + ","
                + entry("Clips.d", "Intro") + "]}", "data");
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        awaitNames(a, "Sunset beach.mp4, City lights.mp4, Intro");
        // "City lights" would become "City lights.mp4", which already exists, so the rename is
        // refused and the original file stays.
        rename(list(a), "Sunset beach.mp4", "City lights");
        assertTrue(new File(root, "Movies/Sunset beach.mp4").exists());
        // A video with no extension is renamed without any extension being added.
        rename(list(a), "Intro", "Opening");
        awaitNames(a, "Sunset beach.mp4, City lights.mp4, Opening");
        assertTrue(new File(root, "Clips.d/Opening").exists());
    }

    @Test
    public void deleteDialogMadeWithAnActivityReportsItsItem() {
        int[] deleted = {-1};
        // The dialog is built on a plain Activity with 5 as the item id; confirming must report 5
        // through onDelete.
        ConfirmDialog dialog = new ConfirmDialog(Robolectric.buildActivity(Activity.class).setup().get(), 5, 1);
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            public void onConfirm() {
            }

            public void onRename(int id, String name) {
            }

            public void onDelete(int id) {
                deleted[0] = id;
            }
        });
        dialog.show();
        dialog.yesButton.performClick();
        assertEquals(5, deleted[0]);
    }
}
