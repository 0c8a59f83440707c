/*
 * Hosts a WebView under an address field and keeps a visit history for it. Typed addresses, the
 * "url" extra and addresses picked in BrowserHistory all pass through openAddress, which
 * normalizes the address and loads it. Each finished page load updates the field and calls
 * recordVisit, which rewrites the whole "brsrhst" cache with one more entry. The history button
 * starts BrowserHistory for a result, and onActivityResult feeds the chosen address back into
 * openAddress. Back steps through the WebView's own pages before it leaves the activity.
 */
package com.alvetix.dukiplayer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.alvetix.dukiplayer.core.util.CacheUtils;
import com.alvetix.dukiplayer.core.util.ThemeUtils;
import com.alvetix.dukiplayer.model.HistoryEntry;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-app browser. Opens the "url" extra or a typed address, and records every finished page
 * in the "brsrhst" cache that BrowserHistory lists.
 */
public class DefaultBrowserActivity extends AppCompatActivity {

    /**
     * Request code for the history screen; onActivityResult acts only on results that carry it.
     */
    private static final int HISTORY_REQUEST = 1;
    private WebView webView;
    private EditText addressField;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before the layout is inflated, so the views below are built with the current
        // theme.
        ThemeUtils.applyCurrentTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        addressField = (EditText) findViewById(R.id.browser_address);
        webView = (WebView) findViewById(R.id.browser_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs for every finished load, including links followed inside the page, so the
                // field always shows the page actually loaded rather than what was typed.
                addressField.setText(url);
                recordVisit(view.getTitle(), url);
            }
        });

        addressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Go key opens the address; returning false for other actions leaves them
                // to the field's default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    openAddress(addressField.getText().toString());
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.browser_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddress(addressField.getText().toString());
            }
        });
        findViewById(R.id.browser_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(DefaultBrowserActivity.this, BrowserHistory.class), HISTORY_REQUEST);
            }
        });

        // Without the extra the WebView stays empty until an address is entered.
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            openAddress(url);
        }
    }

    private void openAddress(String address) {
        address = address.trim();
        // Empty or whitespace-only input loads nothing and leaves the field as it was.
        if (address.isEmpty()) {
            return;
        }
        if (!address.contains("://")) {
            address = "http://" + address;
        }
        addressField.setText(address);
        webView.loadUrl(address);
    }

    /**
     * Appends the page to the "brsrhst" cache, newest last; BrowserHistory lists it newest first.
     */
    private void recordVisit(String title, String url) {
        try {
            // A null result is treated as an empty history, so the first visit starts a new array.
            JSONArray history = CacheUtils.readCache("brsrhst");
            if (history == null) {
                history = new JSONArray();
            }
            // One Date feeds both formats, so the date and time of an entry always describe the
            // same instant, even across midnight.
            Date now = new Date();
            // A page without a title is listed by its address; BrowserHistory needs every field.
            HistoryEntry entry = new HistoryEntry(title != null ? title : url, url,
                    new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(now),
                    new SimpleDateFormat("HH:mm:ss", Locale.US).format(now));
            // Appended at the end, so the array's order is the order of visits, oldest first.
            history.put(CacheUtils.pageVisitToJson(this, entry));
            // The whole array is written back under "filesArr" each time, replacing the stored
            // file.
            JSONObject data = new JSONObject();
            data.put("filesArr", history);
            CacheUtils.writeCache(data.toString(), "brsrhst");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BrowserHistory answers with result code 200 and the chosen address.
        if (requestCode == HISTORY_REQUEST && resultCode == 200 && data != null
                && data.getStringExtra("HISTORY_ITEM_SELECTED") != null) {
            // Going through openAddress puts the address in the field as well as reloading it.
            openAddress(data.getStringExtra("HISTORY_ITEM_SELECTED"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's own page history; the activity closes only when there is
        // no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
