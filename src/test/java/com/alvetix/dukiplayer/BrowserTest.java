/*
 * Robolectric tests that drive the browser and its history screen together. The first follows a
 * user from the home menu into the browser, loads two addresses, opens the history and picks one,
 * then hands that result back to the browser. The second starts the browser from a "url" extra,
 * fires page-finished callbacks directly and checks the stored JSON fields, the newest-first
 * listing and clearing behind a confirmation dialog.
 */
package com.alvetix.dukiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvetix.dukiplayer.core.util.CacheUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The in-app browser and its history. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * Runs before each test; the exact history counts asserted below depend on each test starting
     * from this state.
     */
    @Before
    public void clearHistory() throws Exception {
        TestHost.reset();
        TestHost.grantStorage();
    }

    @Test
    public void browsesRecordsAndReopensFromHistory() throws Exception {
        // setup() drives the activity through create, start and resume, so its menu is ready to
        // click.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_browser);
        // The menu click only records the intent, so the browser is built separately from that
        // same intent.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(DefaultBrowserActivity.class.getName(), opened.getComponent().getClassName());
        DefaultBrowserActivity browser = Robolectric.buildActivity(DefaultBrowserActivity.class, opened).setup().get();
        WebView web = (WebView) browser.findViewById(R.id.browser_web);

        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        EditText address = (EditText) browser.findViewById(R.id.browser_address);
        address.setText("example.org/one");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        // The WebView does not fetch anything under Robolectric; the last loaded url shows what
        // loadUrl was given.
        assertEquals("http://example.org/one", shadowOf(web).getLastLoadedUrl());
        TestHost.idleUntil(() -> true);
        address.setText("http://example.org/two");
        browser.findViewById(R.id.browser_go).performClick();
        TestHost.idleUntil(() -> true);

        browser.findViewById(R.id.browser_history).performClick();
        Intent historyIntent = shadowOf(browser).getNextStartedActivityForResult().intent;
        BrowserHistory history = Robolectric.buildActivity(BrowserHistory.class, historyIntent).setup().get();
        ListView list = (ListView) history.findViewById(R.id.list_history);
        // Two entries, one for each address loaded above.
        assertEquals(2, list.getAdapter().getCount());
        // The list is newest first, so row 0 is ".../two" and row 1 is the older ".../one".
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // 200 is the result code that the browser's onActivityResult checks for.
        assertEquals(200, shadowOf(history).getResultCode());
        Intent picked = shadowOf(history).getResultIntent();
        assertEquals("http://example.org/one", picked.getStringExtra("HISTORY_ITEM_SELECTED"));

        // Delivering the result makes the browser reload the picked address.
        shadowOf(browser).receiveResult(historyIntent, 200, picked);
        assertEquals("http://example.org/one", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void visitsAreRecordedListedNewestFirstAndClearedAfterConfirmation() throws Exception {
        DefaultBrowserActivity browser = Robolectric.buildActivity(DefaultBrowserActivity.class,
                new Intent().putExtra("url", "http://example.org/a")).setup().get();
        WebView web = (WebView) browser.findViewById(R.id.browser_web);
        assertEquals("http://example.org/a", shadowOf(web).getLastLoadedUrl());
        // onPageFinished is called directly instead of loading anything, so each call adds exactly
        // one entry; two calls give two entries.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://example.org/a");
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://example.org/b");

        JSONArray stored = CacheUtils.readCache("brsrhst");
        assertEquals(2, stored.length());
        // Index 0 is the oldest visit, because entries are stored newest last.
        JSONObject visit = stored.getJSONObject(0);
        assertEquals("http://example.org/a", visit.getString("page_url"));
        // The title equals the address, which shows the fallback to the url when the WebView
        // reports no title.
        assertEquals("http://example.org/a", visit.getString("page_title"));
        // The patterns match the dd/MM/yyyy and HH:mm:ss formats used when a visit is recorded.
        assertTrue(visit.getString("visited_date").matches("\\d\\d/\\d\\d/\\d{4}"));
        assertTrue(visit.getString("visited_time").matches("\\d\\d:\\d\\d:\\d\\d"));

        BrowserHistory history = Robolectric.buildActivity(BrowserHistory.class).setup().get();
        ListView list = (ListView) history.findViewById(R.id.list_history);
        // Row 0 of the listing is the newest visit, ".../b".
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("http://example.org/b", ((TextView) row.findViewById(R.id.history_url)).getText().toString());

        button(history.getWindow().getDecorView(), history.getString(R.string.clear_history)).performClick();
        // Still two rows, because clearing waits for the confirmation dialog.
        assertEquals(2, list.getAdapter().getCount());
        // Confirming empties both the shown list and the stored cache.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, CacheUtils.readCache("brsrhst").length());
    }

    /**
     * Depth-first search for the first Button whose text equals the given text; returns null when
     * none matches.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
