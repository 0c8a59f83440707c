/*
 * Drives the home screen's search bar through Robolectric and checks where each query goes and how
 * the saved query list in the "lclsugg" cache changes. The helpers reach the text field and the
 * suggestion rows by their child position inside the search view. They read what is on screen by
 * flattening the text of every TextView into one string. The first test runs a typed search, a
 * voice search and a tapped suggestion against the local video list, then closes the bar with
 * Back. The second seeds fifty saved queries and checks matching, duplicate replacement and the
 * fifty-entry cap.
 */
package com.alvetix.dukiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.alvetix.dukiplayer.core.util.CacheUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cryse.widget.persistentsearch.SearchItem;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The search bar, and the rules of the saved suggestions (lclsugg). */
@RunWith(RobolectricTestRunner.class)
public class SearchBarTest {

    /**
     * Runs before each test so saved queries and cached lists left by an earlier test in the same
     * JVM are gone.
     */
    @Before
    public void reset() throws Exception {
        TestHost.reset();
    }

    static ViewGroup searchView(Activity activity) {
        return (ViewGroup) activity.findViewById(R.id.search_view);
    }

    static EditText field(Activity activity) {
        // The text field is the first child of the first child of the search view, so this lookup
        // breaks if that layout's child order changes.
        return (EditText) ((ViewGroup) searchView(activity).getChildAt(0)).getChildAt(0);
    }

    /**
     * Walks the tree depth first and appends each TextView's text followed by "|". A group whose
     * rows read city and sunset gives "city|sunset|". Views that are neither a TextView nor a
     * ViewGroup add nothing.
     */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    static void search(HomeActivity activity, String query) {
        // Opens the bar from the toolbar and submits through the keyboard's search action, the
        // same route a user takes.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        field(activity).setText(query);
        field(activity).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    static JSONArray saved() throws Exception {
        // The tests read this back as the saved queries, oldest first.
        return CacheUtils.readCache("lclsugg");
    }

    @Test
    public void searchBarSendsQueriesToTheOpenTabAndKeepsThem() throws Exception {
        TestHost.putSampleVideos();
        TestHost.grantStorage();
        final HomeActivity activity = TestHost.launchHome();
        final View list = activity.findViewById(R.id.drawer_layout_local);
        // Waits until the first scan has listed the sample videos, so the later checks see a
        // filter being applied and not an empty list.
        TestHost.idleUntil(() -> texts(list).contains("City lights.mp4"));

        search(activity, "sunset");
        TestHost.idleUntil(() -> texts(list).contains("Sunset beach.mp4") && !texts(list).contains("City lights.mp4"));
        // Submitting a query hides the bar again.
        assertEquals(View.GONE, searchView(activity).getVisibility());

        Intent voice = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("city", "pity")));
        // The voice result takes the same path as a typed query. Only the first of the two
        // results, city, is used, and it is put into the field.
        activity.onActivityResult(activity.voiceRequestCode, Activity.RESULT_OK, voice);
        assertEquals("city", field(activity).getText().toString());
        TestHost.idleUntil(() -> texts(list).contains("City lights.mp4") && !texts(list).contains("Sunset beach.mp4"));
        // Both queries are stored in the order they were run.
        assertEquals("[\"sunset\",\"city\"]", saved().toString());

        shadowOf(activity).clickMenuItem(R.id.action_search);
        ViewGroup rows = (ViewGroup) searchView(activity).getChildAt(1);
        // Reopened with an empty field, the rows list the saved queries newest first.
        assertEquals("city|sunset|", texts(rows));
        field(activity).setText("sun");
        // Typing narrows the rows to the matching queries, so "sun" leaves only sunset.
        assertEquals("sunset|", texts(rows));
        // Tapping a row runs that query again.
        rows.getChildAt(0).performClick();
        TestHost.idleUntil(() -> texts(list).contains("Sunset beach.mp4") && !texts(list).contains("City lights.mp4"));

        shadowOf(activity).clickMenuItem(R.id.action_search);
        // Moves the main looper clock on by 100 ms, so delayed work posted when the bar opens has
        // run before Back is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A full Back press, down then up, while the bar is open closes only the bar.
        // backPressedOnce stays false and the activity does not finish.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, searchView(activity).getVisibility());
        assertFalse(activity.backPressedOnce);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void savedQueriesReplaceDuplicatesKeepFiftyAndListNewestFirst() throws Exception {
        JSONArray queries = new JSONArray();
        // The fifty queries alternate cat and dog with their index, cat0, dog1 and so on up to
        // dog49, so the even ones match "cat" and the newest entry is dog49.
        for (int i = 0; i < 50; i++) queries.put((i % 2 == 0 ? "cat" : "dog") + i);
        // Stored as an object whose "filesArr" holds the array; readCache then gives the array
        // itself back.
        CacheUtils.writeCache(new JSONObject().put("filesArr", queries).toString(), "lclsugg");
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // the newest five matches, newest first
        List<String> found = new ArrayList<>();
        // Matching ignores case, takes from the newest end and stops at five, which gives cat48
        // down to cat40.
        for (SearchItem item : activity.findSuggestions("CAT")) found.add(item.getValue());
        assertEquals(Arrays.asList("cat48", "cat46", "cat44", "cat42", "cat40"), found);

        // CAT10 matches cat10 apart from case, so the old entry is removed and the new spelling is
        // appended. The count stays at fifty.
        search(activity, "CAT10");
        assertEquals(50, saved().length());
        assertEquals("CAT10", saved().getString(49));
        assertFalse(saved().toString().contains("\"cat10\""));

        // A new query makes fifty-one entries, so the oldest, cat0, is dropped and dog1 becomes
        // the first entry.
        search(activity, "new");
        assertEquals(50, saved().length());
        assertEquals("dog1", saved().getString(0));
        assertEquals("new", saved().getString(49));
        assertTrue(saved().toString().contains("CAT10"));
    }
}
