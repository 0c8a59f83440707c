/*
 * Robolectric tests that drive HomeActivity from the local video list into the draggable player
 * panel. They cover playback in the panel, autoplay after a video ends, the like and recent
 * caches, rotation to full screen, the order in which back presses unwind the screen, panel
 * deletion and next-first ordering. The play helper taps a card's thumbnail and waits until the
 * panel's own RecyclerView has an adapter. It then calls frames, which advances the main looper
 * and redraws so that panel animations and layout finish before a test asserts. Every test starts
 * from the shared reset in LocalVideosTest plus the sample videos, and reuses its card, list,
 * names and start helpers.
 */
package com.alvetix.dukiplayer.local;

import static com.alvetix.dukiplayer.local.LocalVideosTest.card;
import static com.alvetix.dukiplayer.local.LocalVideosTest.list;
import static com.alvetix.dukiplayer.local.LocalVideosTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import com.alvetix.dukiplayer.HomeActivity;
import com.alvetix.dukiplayer.R;
import com.alvetix.dukiplayer.TestHost;
import com.alvetix.dukiplayer.core.util.CacheUtils;
import com.github.selvolia.DraggablePanel;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocalPlaybackTest {

    @Before
    public void reset() throws Exception {
        // The shared reset runs first because it also sets LocalVideosTest.root, which later file
        // checks rely on; only then are the sample videos put in place.
        new LocalVideosTest().reset();
        TestHost.putSampleVideos();
    }

    /**
     * Runs 60 steps of 16 ms, about 960 ms of main-looper time, drawing the decor view after each
     * step. The bitmap is sized from the decor view, so the window must already be laid out,
     * because Bitmap.createBitmap throws on a zero width or height.
     */
    static void frames(HomeActivity a) {
        View decor = a.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /**
     * The card must be present in the main list, or card throws an AssertionError with its name.
     */
    static void play(HomeActivity a, String name) {
        card(list(a), name).findViewById(R.id.thumbnail).performClick();
        TestHost.idleUntil(() -> panelList(a) != null && panelList(a).getAdapter() != null);
        frames(a);
    }

    /**
     * Returns null while second_view has not been inflated, which lets the idleUntil conditions
     * poll safely before the panel exists.
     */
    static RecyclerView panelList(HomeActivity a) {
        View bottom = a.findViewById(R.id.second_view);
        return bottom == null ? null : (RecyclerView) bottom.findViewById(R.id.recycler_view);
    }

    static String title(HomeActivity a) {
        return ((TextView) a.findViewById(R.id.tvTitle)).getText().toString();
    }

    /**
     * The qualifier such as "+land" is applied to the current configuration, and
     * onConfigurationChanged is called directly, so the same activity instance handles the change
     * without being recreated.
     */
    static void rotate(HomeActivity a, String qualifier) {
        RuntimeEnvironment.setQualifiers(qualifier);
        a.onConfigurationChanged(a.getResources().getConfiguration());
    }

    @Test
    public void tapPlaysInPanelAndAutoplaysNext() throws Exception {
        // The autoplay preference is committed before the activity starts, so it is already set
        // when playback begins.
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putBoolean("pref_autoplay", true).commit();
        HomeActivity a = LocalVideosTest.start();
        play(a, "City lights.mp4");
        DraggablePanel panel = (DraggablePanel) a.findViewById(R.id.dragPanel);
        assertTrue(panel.isMaximized());
        assertEquals("City lights.mp4", title(a));
        assertEquals("MP4", ((TextView) a.findViewById(R.id.tvExt)).getText().toString());
        assertEquals("2.00 Kb", ((TextView) a.findViewById(R.id.tvSize)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.tvDescription)).getText().toString().contains("Movies"));
        // The panel lists the other videos of the playing video's Movies folder, with "Sunset
        // beach.mp4" first.
        TestHost.idleUntil(() -> names(panelList(a)).equals(java.util.Arrays.asList("Sunset beach.mp4", "City lights.mp4")));

        // The like button toggles: the first click adds one entry to the "liked" cache, and the
        // second click removes it again.
        a.findViewById(R.id.tbtnLike).performClick();
        assertEquals(1, CacheUtils.readCache("liked").length());
        a.findViewById(R.id.tbtnLike).performClick();
        assertEquals(0, CacheUtils.readCache("liked").length());

        VideoView video = (VideoView) a.findViewById(R.id.video_view);
        // Calls the VideoView's completion listener to stand for the end of playback; with
        // autoplay on, the panel then moves to "Sunset beach.mp4".
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        TestHost.idleUntil(() -> title(a).equals("Sunset beach.mp4"));
        // Both videos that have played are in the "recent" cache, and only one LocalPlayerFragment
        // exists, so autoplay replaced the player instead of stacking a new one.
        assertEquals(2, CacheUtils.readCache("recent").length());
        assertEquals(1, a.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof LocalPlayerFragment).count());

        // Landscape sets both the panel's full-screen state and the window's FLAG_FULLSCREEN bit,
        // and returning to portrait clears both.
        rotate(a, "+land");
        assertTrue(panel.isFullScreen());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        rotate(a, "+port");
        assertFalse(panel.isFullScreen());
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // frames runs after minimize and after closeToLeft so the panel animations complete before
        // its state is read; once the panel is closed, portrait orientation is requested.
        panel.minimize();
        frames(a);
        assertFalse(panel.isMaximized());
        panel.closeToLeft();
        frames(a);
        assertTrue(panel.isClosed());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
    }

    @Test
    public void backLeavesSelectionPanelFullScreenThenExits() throws Exception {
        HomeActivity a = LocalVideosTest.start();
        // A long click starts selection mode, and the first back press only leaves it without
        // finishing the activity.
        card(list(a), "Secret.mp4").findViewById(R.id.thumbnail).performLongClick();
        a.onBackPressed();
        assertFalse(a.isFinishing());
        play(a, "Secret.mp4");
        DraggablePanel panel = (DraggablePanel) a.findViewById(R.id.dragPanel);
        rotate(a, "+land");
        // In landscape, back requests portrait orientation rather than minimizing the panel.
        a.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        rotate(a, "+port");
        // In portrait, the back presses unwind in order: minimize, close, one press that does not
        // finish the activity, then the press that does.
        a.onBackPressed();
        frames(a);
        assertFalse(panel.isMaximized());
        a.onBackPressed();
        frames(a);
        assertTrue(panel.isClosed());
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void minimizedPlayerKeepsItsWidthForEachNewVideo() throws Exception {
        HomeActivity a = LocalVideosTest.start();
        DraggablePanel panel = (DraggablePanel) a.findViewById(R.id.dragPanel);
        play(a, "City lights.mp4");
        panel.minimize();
        frames(a);
        // The minimized drag view must be narrower than the panel and wider than zero; a second
        // video then reuses exactly that width.
        int width = a.findViewById(R.id.drag_view).getWidth();
        assertTrue(width > 0 && width < panel.getWidth());
        play(a, "Birthday.3gp");
        panel.minimize();
        frames(a);
        assertEquals(width, a.findViewById(R.id.drag_view).getWidth());
    }

    @Test
    public void recentWatchedListsAReplayedVideoOnceAsNewest() throws Exception {
        HomeActivity a = LocalVideosTest.start();
        play(a, "City lights.mp4");
        play(a, "Birthday.3gp");
        // Replaying "City lights.mp4" must move it to the front of Recent Watched without adding a
        // duplicate entry.
        play(a, "City lights.mp4");
        LocalVideosTest.drawer(a, "Recent Watched");
        LocalVideosTest.awaitNames(a, "City lights.mp4, Birthday.3gp");
    }

    @Test
    public void backExitsWhileTheLocalListHasNoAdapter() {
        // launchHome is called without the storage grant that start gives, so the local list never
        // gets an adapter; two back presses are still needed to finish.
        HomeActivity a = TestHost.launchHome();
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /**
     * Collects the names of the Movies entries in the order of the "data" cache, so tests can pick
     * videos by index without fixing their order in advance.
     */
    static java.util.List<String> movies() throws Exception {
        java.util.List<String> movies = new java.util.ArrayList<>();
        org.json.JSONArray data = CacheUtils.readCache("data");
        for (int i = 0; i < data.length(); i++) {
            if (data.getJSONObject(i).getString("dirName").equals("Movies")) movies.add(data.getJSONObject(i).getString("name"));
        }
        return movies;
    }

    @Test
    public void panelDeleteRemovesAdjacentSelectedVideosAndListsTheRestOfTheFolder() throws Exception {
        // Adding "Zoo.mp4" gives Movies three videos, so the panel list holds indexes 0, 1 and 2.
        TestHost.putVideo("Movies", "Zoo.mp4", 1000);
        HomeActivity a = LocalVideosTest.start();
        java.util.List<String> movies = movies();
        play(a, movies.get(2));
        TestHost.idleUntil(() -> names(panelList(a)).equals(movies));
        // A long click on index 0 starts selection, and a tap on index 1 adds it; the delete
        // button is looked up inside second_view, so the panel's button is used instead of the
        // main list's.
        card(panelList(a), movies.get(0)).findViewById(R.id.thumbnail).performLongClick();
        card(panelList(a), movies.get(1)).findViewById(R.id.thumbnail).performClick();
        a.findViewById(R.id.second_view).findViewById(R.id.fab_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After both files are deleted, the panel lists only index 2.
        TestHost.idleUntil(() -> names(panelList(a)).equals(movies.subList(2, 3)));
        assertFalse(new File(LocalVideosTest.root, "Movies/" + movies.get(0)).exists());
        assertFalse(new File(LocalVideosTest.root, "Movies/" + movies.get(1)).exists());
    }

    @Test
    public void nextFirstOrderSwapAndBackOrder() throws Exception {
        TestHost.putVideo("Movies", "Zoo.mp4", 1000);
        HomeActivity a = LocalVideosTest.start();
        // Waiting 2100 ms between the two back presses means the second press still does not
        // finish the activity.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        a.onBackPressed();
        assertFalse(a.isFinishing());

        java.util.List<String> movies = movies();
        play(a, movies.get(1));
        // Next-first order: playing index 1 lists the videos after it first, then those before it,
        // then the playing one, which gives 2, 0, 1.
        TestHost.idleUntil(() -> names(panelList(a)).equals(java.util.Arrays.asList(movies.get(2), movies.get(0), movies.get(1))));

        card(panelList(a), movies.get(0)).findViewById(R.id.thumbnail).performLongClick();
        // Back leaves the panel's selection mode while the panel stays maximized.
        a.onBackPressed();
        DraggablePanel panel = (DraggablePanel) a.findViewById(R.id.dragPanel);
        assertTrue(panel.isMaximized());
        card(panelList(a), movies.get(2)).findViewById(R.id.thumbnail).performClick();
        TestHost.idleUntil(() -> title(a).equals(movies.get(2)));
        // The fragment in drag_view carries the newly played video under the "item" argument.
        // There are exactly two player and detail fragments in total, so the swap did not leave
        // old ones behind.
        LocalPlayerFragment top = (LocalPlayerFragment) a.getSupportFragmentManager().findFragmentById(R.id.drag_view);
        assertEquals(movies.get(2), ((com.alvetix.dukiplayer.model.VideoFile) top.getArguments().getSerializable("item")).getName());
        assertEquals(2, a.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LocalPlayerFragment || f instanceof LocalDetailFragment).count());
    }
}
